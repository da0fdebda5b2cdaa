package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat windows. The instance made at start is the ChatInterface service; each openChat makes a
 * window for a room (context RequestInfo) or a friend (context Contact), which is the handle. Lines
 * are kept for the chat records and saved when the window is left or closed.
 */
public final class ChatView extends ItemListScreen implements ChatInterface, ChatInfo {
    private static Command writeCommand = new Command(Strings.get("Write"), Command.SCREEN, 2);
    private static Command closeCommand = new Command(Strings.get("Close"), Command.SCREEN, 3);
    private Object context;
    private String nick;
    private boolean closed;
    private ChatBuffer buffer;
    private TextBox input;

    public ChatView() {
    }

    private ChatView(String title, Object context) {
        super(title, null, true);
        this.context = context;
        nick = MORANGE.instance.userId;
        buffer = new ChatBuffer(this);
    }

    public Object openChat(String title, Object context) {
        return new ChatView(title, context);
    }

    public void show(Object handle) {
        ((ChatView) handle).show();
    }

    public void addText(Object handle, String text, int color) {
        ((ChatView) handle).addLine(". " + text, text, color);
    }

    public void addMessage(Object handle, String nick, String text) {
        ((ChatView) handle).addLine(TextFormatter.PREFIX_TITLE + nick + ": " + text, nick + ": " + text, 0x3366FF);
    }

    /**
     * announce puts a line with the window's title before the image.
     */
    public void addImage(Object handle, Image image, byte[] data, boolean announce) {
        ChatView v = (ChatView) handle;
        if (announce)
            v.addLine(TextFormatter.PREFIX_TITLE + v.title + ":", v.title + ":", 0x3366FF);
        if (image != null)
            v.addItem(new IconItem(v, "", image, 0, null, false, 0, 0, image.getWidth(), image.getHeight()));
    }

    public void setNick(Object handle, String nick) {
        ((ChatView) handle).nick = nick;
    }

    /**
     * The room details become a line and the room's status text.
     */
    public void updateRoom(Object handle, Vector fields) {
        ChatView v = (ChatView) handle;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.elementAt(i) instanceof String)
                sb.append(sb.length() == 0 ? "" : ", ").append(fields.elementAt(i));
        }
        if (v.context instanceof RequestInfo)
            ((RequestInfo) v.context).statusText = sb.toString();
        addText(v, sb.toString(), 8224125);
    }

    /**
     * Saves the lines and ends the chat: a room is left, a friend's window is dropped so that the
     * next message opens a new one. Closed by the user, the window is left too.
     */
    public void close(Object handle, boolean byServer) {
        ChatView v = (ChatView) handle;
        v.save();
        v.closed = true;
        if (v.context instanceof RequestInfo)
            ChatRoomManager.getInstance().leaveRoom((RequestInfo) v.context);
        else if (v.context instanceof Contact)
            ((Contact) v.context).view = null;
        if (byServer)
            v.addLine(null, Strings.get("Chat closed"), 8224125);
        else
            v.exitWithoutReset();
    }

    public boolean isClosed() {
        return closed;
    }

    public String getTitle(byte index) {
        return title;
    }

    private void addLine(String record, String text, int color) {
        TextFormatter.addFormatted(this, "", text, color, color);
        if (record != null)
            ChatRecordList.appendLine(buffer, record);
        scrollToBottom();
    }

    private void save() {
        ChatRecordList.getInstance().saveBuffer(buffer);
    }

    public void onHidden() {
        save();
        super.onHidden();
    }

    public void onExit() {
        save();
        exitWithoutReset();
    }

    public void onCommandsBuilt(Vector commands) {
        if (!closed)
            addCommand(commands, writeCommand);
        addCommand(commands, closeCommand);
    }

    public boolean handleCommand(Command c) {
        if (c == writeCommand) {
            input = new TextBox(Strings.get("Write"), "", 1000, TextField.ANY);
            input.addCommand(okCommand);
            input.addCommand(cancelCommand);
            input.setCommandListener(this);
            Display.getDisplay(MORANGE.instance).setCurrent(input);
            return true;
        }
        if (c == closeCommand) {
            close(this, false);
            return true;
        }
        return false;
    }

    /**
     * Typed text goes to the room (ChatCallback.onData, type 0) or to the friend (type 1 packet).
     */
    public void commandAction(Command c, Displayable d) {
        if (d != input) {
            super.commandAction(c, d);
            return;
        }
        String text = input.getString();
        input = null;
        Display.getDisplay(MORANGE.instance).setCurrent(MainCanvas.screens);
        if (c != okCommand || StringUtil.isEmpty(text) || closed)
            return;
        byte[] data = StringUtil.toBytes(text);
        if (context instanceof RequestInfo) {
            ChatRoomManager.getInstance().onData(context, (byte) 0, data);
        } else if (context instanceof Contact) {
            Vector args = new Vector();
            args.addElement(new Integer(((Contact) context).jid));
            args.addElement(new Byte((byte) 0));
            args.addElement(data);
            FriendManager.sendFriendMessage((byte) 1, args, StreamUtil.nextId(), 0);
        }
        addLine(TextFormatter.PREFIX_PLAIN + nick + ": " + text, nick + ": " + text, 0);
    }
}
