/*
 * Stand-in for JSR 135 javax.microedition.media.control.RecordControl (audio recording), which the emulator lacks.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    String getContentType();
}
