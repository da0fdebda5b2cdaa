/*
 * Stand-in for JSR 135 javax.microedition.media.control.VideoControl (camera snapshot), which the emulator lacks.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    byte[] getSnapshot(String imageType) throws MediaException;
}
