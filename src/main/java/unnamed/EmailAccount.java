package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An email account in the accounts list. Flag 0 is the kind, flag 1 is set when the server drops
 * the account. Accounts match on the address.
 */
public final class EmailAccount extends ScreenItem {
    public String address = "";
    public String name = "";
    private byte[] flags = new byte[2];

    public EmailAccount(int kind) {
        super(EmailAccountsScreen.getInstance());
        flags[0] = (byte) kind;
    }

    /**
     * Reads UTF address, UTF name and the removed byte.
     */
    public EmailAccount(InputStream stream) throws IOException {
        this(0);
        DataInputStream in = new DataInputStream(stream);
        address = in.readUTF();
        name = in.readUTF();
        flags[1] = in.readByte();
    }

    public void copyFrom(EmailAccount a) {
        address = a.address;
        name = a.name;
        flags[0] = a.flags[0];
        flags[1] = a.flags[1];
    }

    public byte getFlag(byte index) {
        return flags[index];
    }

    public boolean matches(ScreenItem item) {
        return (item instanceof EmailAccount) && StringUtil.equalsText(address, ((EmailAccount) item).address, true);
    }

    public String getText(int col) {
        return (col == 0) ? name : address;
    }

    public Image getIcon() {
        return Icons.get(Icons.EMAIL);
    }
}
