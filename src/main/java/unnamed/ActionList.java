package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A chat-room peer: user id, nick and the actions offered for it. Peers match on the user id.
 */
public final class ActionList extends ListEntry {
    private String userId;
    private String nick;
    public Vector actions = new Vector();

    public ActionList(String userId, String nick) {
        super(RefreshScreen.getInstance());
        this.userId = userId;
        this.nick = nick;
    }

    /**
     * Reads UTF user id, UTF nick, a byte count and that many (UTF label, UTF data) actions.
     */
    public ActionList(InputStream stream) throws IOException {
        this(null, null);
        DataInputStream in = new DataInputStream(stream);
        userId = in.readUTF();
        nick = in.readUTF();
        for (int n = in.readUnsignedByte(), i = 0; i < n; i++)
            actions.addElement(new ActionCommand(0, in.readUTF(), Command.SCREEN, i + 1, in.readUTF()));
    }

    public String getValue(byte index) {
        return userId;
    }

    public String getLabel(byte index) {
        return userId;
    }

    public String getName() {
        return nick;
    }

    public String getText(int col) {
        return (col == 0) ? nick : "";
    }

    public boolean matches(ScreenItem item) {
        return (item instanceof ActionList) && StringUtil.equal(userId, ((ActionList) item).userId);
    }
}
