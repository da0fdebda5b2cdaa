/*
 * Holds one contact's five strings in a six-slot array and gives the list screen its icon, columns
 * and identity. set and write use the same order as the stream constructor, so a written record
 * reads back into the same slots. getKey drives both matches and ContactWriter.remove.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A contact: field 0 name, 1 email, 3 mobile, 4 home, 5 office (2 is not used). The stream form is
 * UTF name, email, mobile, office, home.
 */
public final class ContactRecord extends ScreenItem {
    /**
     * Slot 2 is never set, so getField((byte) 2) returns null.
     */
    private String[] fields = new String[6];

    public ContactRecord(String name, String email, String mobile, String office, String home) {
        super(null);
        set(name, email, mobile, office, home);
    }

    public ContactRecord(InputStream stream) throws IOException {
        super(null);
        DataInputStream in = new DataInputStream(stream);
        set(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
    }

    void set(String name, String email, String mobile, String office, String home) {
        fields[0] = StringUtil.safe(name);
        fields[1] = StringUtil.safe(email);
        fields[3] = StringUtil.safe(mobile);
        fields[5] = StringUtil.safe(office);
        fields[4] = StringUtil.safe(home);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(fields[0]);
        out.writeUTF(fields[1]);
        out.writeUTF(fields[3]);
        out.writeUTF(fields[5]);
        out.writeUTF(fields[4]);
    }

    public String getField(byte index) {
        return fields[index];
    }

    /**
     * Contacts with the same name and mobile number are the same contact.
     */
    public Object getKey() {
        // For the name Ann Lee and the mobile 555, the key is Ann Lee, a newline, then 555; the
        // email and the other numbers do not count.
        return fields[0] + "\n" + fields[3];
    }

    public Image getIcon() {
        return Icons.get(Icons.PHONE);
    }

    public String getText(int col) {
        // Column 0 shows the name, and every other column shows the mobile number.
        return (col == 0) ? fields[0] : fields[3];
    }

    public boolean matches(ScreenItem item) {
        return (item instanceof ContactRecord) && getKey().equals(((ContactRecord) item).getKey());
    }
}
