/*
 * Plays audio streams through one shared player, records five seconds of microphone audio on a
 * background thread, and takes camera snapshots. Before creating a new player, play closes the one
 * it started last. Failures in play and record are logged, not thrown. Both capture paths get
 * their player from open, which falls back to a connection when the manager returns no player.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The PlayerFactory that MediaSupport loads once javax.microedition.media is present.
 */
public final class MediaPlayerFactory implements PlayerFactory {

    /** Recording length in milliseconds. */
    private static final int RECORD_TIME = 5000;

    /**
     * Static, so it is shared by all instances: it holds the player from the last play call, which
     * the next play closes.
     */
    private static Player current;

    public final void play(InputStream in, String contentType, Object display) {
        try {
            if (current != null) {
                current.close();
            }
            current = Manager.createPlayer(in, contentType);
            current.realize();
            VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
            if (vc != null) {
                // The volume level comes from SettingsApplier.volume and is applied only when the
                // player offers a volume control.
                vc.setLevel(SettingsApplier.volume);
            }
            current.start();
        } catch (Exception e) {
            MORANGE.instance.log.print("Play: " + e);
        }
    }

    public final void record(final BrowserCallback callback) {
        new Thread() {
            public void run() {
                byte[] data = null;
                String type = null;
                try {
                    Player p = open("capture://audio");
                    p.realize();
                    RecordControl rc = (RecordControl) p.getControl("RecordControl");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    rc.setRecordStream(out);
                    rc.startRecord();
                    p.start();
                    // The recording lasts RECORD_TIME, 5000 ms, while this thread sleeps.
                    // stopRecord and commit then finish writing the data into out before the
                    // content type is read.
                    Thread.sleep(RECORD_TIME);
                    rc.stopRecord();
                    rc.commit();
                    type = rc.getContentType();
                    p.close();
                    data = out.toByteArray();
                } catch (Exception e) {
                    MORANGE.instance.log.print("Record: " + e);
                }
                // This call also runs after a failure. It then gets null data, and a null type
                // unless the failure came after getContentType.
                callback.onData(data, type);
            }
        }.start();
    }

    /** Takes one picture with the camera. */
    static byte[] snapshot() throws Exception {
        Player p = open("capture://video");
        try {
            p.realize();
            VideoControl vc = (VideoControl) p.getControl("VideoControl");
            return vc.getSnapshot(null);
        } finally {
            p.close();
        }
    }

    /**
     * A phone without a capture player answers null here; the locator is then opened as a connection,
     * which a device may answer with its capture player.
     */
    private static Player open(String locator) throws Exception {
        Player p = Manager.createPlayer(locator);
        return p != null ? p : (Player) Connector.open(locator);
    }
}
