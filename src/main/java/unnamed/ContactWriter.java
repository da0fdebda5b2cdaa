/*
 * Opens the phone's contact list through the JSR 75 PIM API on each call and closes it afterwards.
 * write turns each ContactRecord into a PIM contact, splitting the name at its last space. remove
 * walks every phone contact, rebuilds the same name and mobile key that ContactRecord.getKey
 * gives, and deletes each one that matches. Both methods are synchronized, so calls on the shared
 * instance run one at a time.
 */
package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Writes contacts to the phone's address book (JSR 75 PIM) and removes them. Result codes index
 * ContactMessages.texts: 0 done, 1 the list cannot be opened, 2 a contact cannot be written.
 */
public final class ContactWriter {
    private static ContactWriter instance;

    /**
     * Catching Throwable covers a missing PIM class, so phones without the API get false.
     */
    public static boolean isSupported() {
        try {
            Class.forName("javax.microedition.pim.PIM");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static synchronized ContactWriter getInstance() {
        if (instance == null)
            instance = new ContactWriter();
        return instance;
    }

    private static ContactList open() {
        try {
            // Mode 3 opens the list for reading and writing. Any failure is logged and gives null,
            // which callers turn into result 1 or false.
            return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, 3);
        } catch (Throwable t) {
            MORANGE.instance.log.print("ContactWriter: " + t);
            return null;
        }
    }

    /**
     * Writes every ContactRecord of the vector; null slots are skipped.
     */
    public synchronized byte write(Vector contacts) {
        ContactList list = open();
        if (list == null)
            return 1;
        byte result = 0;
        try {
            for (int i = 0; i < contacts.size(); i++) {
                ContactRecord r = (ContactRecord) contacts.elementAt(i);
                if (r == null)
                    continue;
                String name = r.getField((byte) 0);
                // Ann Lee Smith gives the family name Smith and the given name Ann Lee; a name
                // without a space becomes all given name with an empty family name.
                int space = name.lastIndexOf(' ');
                Contact c = list.createContact();
                // NAME holds family (0) and given (1) name
                c.addStringArray(Contact.NAME, 0, new String[] { space < 0 ? "" : name.substring(space + 1), space < 0 ? name : name.substring(0, space) });
                add(c, Contact.EMAIL, 0, r.getField((byte) 1));
                add(c, Contact.TEL, Contact.ATTR_MOBILE, r.getField((byte) 3));
                add(c, Contact.TEL, Contact.ATTR_WORK, r.getField((byte) 5));
                add(c, Contact.TEL, Contact.ATTR_HOME, r.getField((byte) 4));
                // An exception ends the loop with result 2, and the contacts committed before it
                // stay on the phone.
                c.commit();
            }
        } catch (Exception e) {
            MORANGE.instance.log.print("ContactWriter.write: " + e);
            result = 2;
        }
        close(list);
        return result;
    }

    private static void add(Contact c, int field, int attributes, String value) {
        // Values that StringUtil.isEmpty rejects are not added to the contact.
        if (!StringUtil.isEmpty(value))
            c.addString(field, attributes, value);
    }

    /**
     * Removes the phone's contacts that have the record's name and mobile number.
     */
    public synchronized boolean remove(ContactRecord record) {
        ContactList list = open();
        if (list == null)
            return false;
        boolean removed = false;
        try {
            for (Enumeration en = list.items(); en.hasMoreElements();) {
                Contact c = (Contact) en.nextElement();
                String[] name = c.getStringArray(Contact.NAME, 0);
                // the mobile number as ContactReader takes it: the first marked mobile, else the first
                String mobile = "";
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    if ((c.getAttributes(Contact.TEL, i) & Contact.ATTR_MOBILE) != 0) {
                        mobile = c.getString(Contact.TEL, i);
                        break;
                    }
                    if (mobile.length() == 0)
                        mobile = c.getString(Contact.TEL, i);
                }
                // Builds the given name, then a space and the family name if there is one,
                // reversing the split in write: Ann Lee plus Smith gives Ann Lee Smith.
                String full = StringUtil.safe(StreamUtil.arrayItem(name, 1)) + (StringUtil.isEmpty(StreamUtil.arrayItem(name, 0)) ? "" : " " + StreamUtil.arrayItem(name, 0));
                if (record.getKey().equals(full + "\n" + mobile)) {
                    // Every match is removed, not just the first.
                    list.removeContact(c);
                    removed = true;
                }
            }
        } catch (Exception e) {
            MORANGE.instance.log.print("ContactWriter.remove: " + e);
        }
        close(list);
        return removed;
    }

    private static void close(ContactList list) {
        // Close errors are ignored because the result is already decided.
        try {
            list.close();
        } catch (Exception e) {
        }
    }
}
