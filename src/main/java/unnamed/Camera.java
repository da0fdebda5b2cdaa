/*
 * Takes a snapshot for a page action and passes its bytes to the callback as image/png, or only
 * shows an alert when media is unsupported.
 */
package unnamed;

import Main.MORANGE;

/** Takes a picture for the page action "snapshot". */
public final class Camera {

    public static void capture(final BrowserCallback callback) {
        if (!MediaSupport.isAvailable()) {
            MainCanvas.screens.current.showAlert(Strings.get("Camera not supported by phone."), 1);
            return;
        }
        new Thread() {
            public void run() {
                byte[] data = null;
                try {
                    data = MediaPlayerFactory.snapshot();
                } catch (Exception e) {
                    MORANGE.instance.log.print("Snapshot: " + e);
                }
                // Called even when the snapshot failed, and then with null data.
                callback.onData(data, "image/png");
            }
        }.start();
    }
}
