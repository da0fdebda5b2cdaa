/*
 * Stand-in for the phone's camera and microphone: the JSR 135 "capture://video" and "capture://audio" players,
 * which the emulator does not provide (its Manager.createPlayer(String) answers null). It is reached as the emulator's
 * "capture://" protocol of Connector.open, whose connection is the player.
 * The camera sees the picture file of system property capture.image (default ${user.home}/camera.png);
 * the microphone hears the WAV file of capture.audio (default ${user.home}/microphone.wav).
 */
package org.microemu.cldc.capture;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public class Connection implements org.microemu.cldc.ClosedConnection, javax.microedition.io.Connection, Player, VideoControl,
        RecordControl {

    private int state = UNREALIZED;
    private OutputStream recordStream;

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    private static byte[] read(String property, String name) throws IOException {
        InputStream in = new FileInputStream(System.getProperty(property, System.getProperty("user.home") + "/" + name));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return read("capture.image", "camera.png");
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
    }

    public void startRecord() {
    }

    public void stopRecord() {
    }

    /** Writes what the microphone heard to the record stream. */
    public void commit() throws IOException {
        recordStream.write(read("capture.audio", "microphone.wav"));
        recordStream.flush();
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public Control getControl(String type) {
        return ("VideoControl".equals(type) || "RecordControl".equals(type)) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
