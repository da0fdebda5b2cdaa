// Stand-in for JSR 75 javax.microedition.pim.PIM: only the contact list, backed by a plain file
// (see ContactList).
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public ContactList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST)
            throw new PIMException("list type " + pimListType + " not supported");
        return new ContactList(mode);
    }
}
