package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A command that carries a code and an object. The constructor sets action = type and
 * data = payload.
 */
public class ActionCommand extends Command {
    public static final Command copyLinkCommand = new ActionCommand(6, Strings.get("Copy link"), Command.SCREEN, 1, null);

    public int type, action;
    public Object payload, data;

    public ActionCommand(int type, String label, int commandType, int priority, Object payload) {
        super(label, commandType, priority);
        this.type = this.action = type;
        this.payload = this.data = payload;
    }

    /**
     * Reads a page's commands (property 12): until the end, int type, str label, str payload. The
     * priorities count up from base.
     */
    public static void loadCommands(ItemListScreen screen, InputStream in, Vector out, int base) throws IOException {
        while (in.available() > 0) {
            int type = StreamUtil.readInt(in);
            String label = StringUtil.fromBytes(StreamUtil.readString(in));
            String payload = StringUtil.fromBytes(StreamUtil.readString(in));
            out.addElement(new ActionCommand(type, label, Command.SCREEN, base + out.size(), payload));
        }
    }
}
