// Stand-in for JSR 75 javax.microedition.pim.ContactList: the phone's address book as a plain
// UTF-8 file, path from the system property "pim.contacts" (default ~/pim-contacts.txt).
// One contact per line: family TAB given TAB email TAB mobile TAB work TAB home; '#' lines are
// comments. Opening reads the file; commit and removeContact rewrite it.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads every non-comment line of the contacts file into a Contact when opened, keeps the contacts
 * in memory, and rewrites the whole file from that list after each commit or removal.
 */
public class ContactList {
    private final File file = new File(System.getProperty("pim.contacts",
            System.getProperty("user.home") + File.separator + "pim-contacts.txt"));
    private final int mode;
    private final Vector contacts = new Vector();

    ContactList(int mode) throws PIMException {
        this.mode = mode;
        if (!file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                String[] f = (line + "\t\t\t\t\t\t").split("\t", -1);
                Contact c = new Contact(this);
                c.addStringArray(Contact.NAME, 0, new String[] { f[0], f[1] });
                add(c, Contact.EMAIL, 0, f[2]);
                add(c, Contact.TEL, Contact.ATTR_MOBILE, f[3]);
                add(c, Contact.TEL, Contact.ATTR_WORK, f[4]);
                add(c, Contact.TEL, Contact.ATTR_HOME, f[5]);
                contacts.addElement(c);
            }
        } catch (IOException e) {
            throw new PIMException(file + ": " + e);
        }
    }

    private static void add(Contact c, int field, int attribute, String value) {
        if (value.length() > 0)
            c.addString(field, attribute, value);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.NAME || field == Contact.EMAIL || field == Contact.TEL;
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return field == Contact.TEL && (attribute == Contact.ATTR_MOBILE || attribute == Contact.ATTR_WORK
                || attribute == Contact.ATTR_HOME);
    }

    public Enumeration items() throws PIMException {
        return ((Vector) contacts.clone()).elements();
    }

    public Contact createContact() {
        return new Contact(this);
    }

    public void removeContact(Contact contact) throws PIMException {
        checkWrite();
        contacts.removeElement(contact);
        save();
    }

    void commit(Contact contact) throws PIMException {
        checkWrite();
        if (!contacts.contains(contact))
            contacts.addElement(contact);
        save();
    }

    /**
     * Does nothing, so the list stays usable after closing, whereas JSR 75 makes calls on a closed
     * list throw PIMException.
     */
    public void close() throws PIMException {
    }

    private void checkWrite() throws PIMException {
        if (mode == PIM.READ_ONLY)
            throw new SecurityException("contact list opened read-only");
    }

    private void save() throws PIMException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                String[] name = c.countValues(Contact.NAME) > 0 ? c.getStringArray(Contact.NAME, 0) : new String[] { "", "" };
                out.write(name[0] + "\t" + name[1] + "\t" + c.first(Contact.EMAIL, 0) + "\t"
                        + c.first(Contact.TEL, Contact.ATTR_MOBILE) + "\t" + c.first(Contact.TEL, Contact.ATTR_WORK) + "\t"
                        + c.first(Contact.TEL, Contact.ATTR_HOME) + "\n");
            }
        } catch (IOException e) {
            throw new PIMException(file + ": " + e);
        }
    }
}
