package unnamed;

import java.util.Vector;

/**
 * Chat lines waiting to be saved into the chat records (ChatRecordList.appendLine / saveBuffer).
 */
public final class ChatBuffer {
    public Vector pending = new Vector();
    public ChatInfo room;

    public ChatBuffer(ChatInfo room) {
        this.room = room;
    }
}
