// Stand-in for JSR 75 javax.microedition.pim.Contact: a contact of the file-backed ContactList.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds each field's values as value and attribute pairs, and hands commit to the owning
 * ContactList.
 */
public class Contact implements PIMItem {
    public static final int EMAIL = 103;
    public static final int NAME = 106;
    public static final int TEL = 115;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_WORK = 512;

    private final ContactList list;
    /** field -> Vector of Object[] { String or String[] value, Integer attributes } */
    private final Hashtable values = new Hashtable();

    Contact(ContactList list) {
        this.list = list;
    }

    /**
     * Any field number gets an empty list, unlike JSR 75, which throws UnsupportedFieldException
     * for unsupported fields.
     */
    private Vector get(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        if (v == null)
            values.put(new Integer(field), v = new Vector());
        return v;
    }

    private Object[] value(int field, int index) {
        return (Object[]) get(field).elementAt(index);
    }

    public int countValues(int field) {
        return get(field).size();
    }

    public String getString(int field, int index) {
        return (String) value(field, index)[0];
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) value(field, index)[0];
    }

    public int getAttributes(int field, int index) {
        return ((Integer) value(field, index)[1]).intValue();
    }

    public void addString(int field, int attributes, String value) {
        get(field).addElement(new Object[] { value, new Integer(attributes) });
    }

    public void addStringArray(int field, int attributes, String[] value) {
        get(field).addElement(new Object[] { value, new Integer(attributes) });
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    /** The first value of a TEL attribute, or of the field when attribute is 0. */
    String first(int field, int attribute) {
        for (int i = 0; i < countValues(field); i++) {
            if (attribute == 0 || (getAttributes(field, i) & attribute) != 0)
                return getString(field, i);
        }
        return "";
    }
}
