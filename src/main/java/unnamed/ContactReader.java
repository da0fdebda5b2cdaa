/*
 * Reads the device's PIM contact list on a worker thread and passes each contact's name, e-mail
 * and three phone numbers to a ContactSink. Calls must come in order: init stores the sink and
 * lock and clears the stop flag, openContactList opens the list read-only and takes its
 * enumeration, and startWorker runs run on a new thread. run walks the enumeration until it is
 * used up or cancel sets the stop flag, then closes the list, records the outcome in state and
 * wakes threads waiting on the lock. getState lets callers poll that outcome.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

public class ContactReader
implements ContactCallback,
Runnable {
    /**
     * Outcome code read through getState: 1 from the start and while reading, 2 after an
     * Exception, 3 after an Error, 4 when cancel ended the read early, and 0 when the enumeration
     * was used up.
     */
    private byte state = 1;
    /**
     * Monitor supplied through init; run clears worker and calls notifyAll on it after it
     * finishes.
     */
    private Object lock;
    private ContactSink sink;
    /**
     * Volatile so a cancel made on another thread is seen by the loop in readContacts before it
     * takes the next contact.
     */
    private volatile boolean stopRequested;
    private ContactList contactList;
    private Enumeration items;
    private Thread worker;

    public final void init(ContactSink contactSink, Object threadLock) {
        this.lock = threadLock;
        this.sink = contactSink;
        this.stopRequested = false;
    }

    /**
     * With targetAttribute -1, returns the first value of the field that is not empty. Otherwise
     * it returns the first value whose attribute bits include the target, even if empty, but only
     * if the list supports that attribute. It returns an empty string when nothing matches.
     * Example: TEL values [work, mobile] with ATTR_MOBILE skip index 0 and return index 1.
     */
    private static String getAttributeValue(ContactList contactList, PIMItem item, int fieldId, int targetAttribute) {
        int valueCount = item.countValues(fieldId);
        if (targetAttribute == -1) {
            for (int i = 0; i < valueCount; ++i) {
                String value = item.getString(fieldId, i);
                if (StringUtil.isEmpty(value)) continue;
                return value;
            }
        } else if (contactList.isSupportedAttribute(fieldId, targetAttribute)) {
            for (int i = 0; i < valueCount; ++i) {
                if ((item.getAttributes(fieldId, i) & targetAttribute) == 0) continue;
                return item.getString(fieldId, i);
            }
        }
        return "";
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * The stop flag is read before each contact. Joining while state is 1 makes cancel return only
     * after the worker thread has ended.
     */
    public final void cancel() {
        this.stopRequested = true;
        if (this.state == 1) {
            try {
                this.worker.join();
            } catch (Exception exception) {
            }
        }
    }

    public final void startWorker() {
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final boolean openContactList() {
        PIM pim = PIM.getInstance();
        try {
            this.contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        } catch (Exception e) {
            this.state = 2;
            return false;
        } catch (Error e) {
            this.state = 3;
            return false;
        }
        // The old enumeration reference is dropped before gc, so it can be collected before
        // items() builds a new one.
        this.items = null;
        System.gc();
        try {
            this.items = this.contactList.items();
            return true;
        } catch (Exception e) {
            this.state = 2;
        } catch (Error e) {
            this.state = 3;
        }
        // Reached only when items() failed; the list is closed so the method never returns false
        // with it still open.
        try {
            this.contactList.close();
        } catch (Exception e) {
        }
        return false;
    }

    private void readContacts(ContactList contactList, Enumeration contactEnumeration) {
        while (!this.stopRequested && contactEnumeration.hasMoreElements()) {
            Contact contact = (Contact)contactEnumeration.nextElement();
            String fullName = null;
            String email = null;
            String mobile = null;
            String workPhone = null;
            String homePhone = null;
            // The NAME array is read with index 0 as the family name and index 1 as the given
            // name. It is joined as "given family", so {"Smith","Ann"} gives "Ann Smith", and an
            // empty family name leaves just the given name.
            if (contactList.isSupportedField(Contact.NAME)) {
                try {
                    String[] nameParts = contact.getStringArray(Contact.NAME, 0);
                    String familyName = StreamUtil.arrayItem(nameParts, 0);
                    String givenName = StreamUtil.arrayItem(nameParts, 1);
                    fullName = StringUtil.safe(givenName) + (StringUtil.isEmpty(familyName) ? "" : " " + StringUtil.safe(familyName));
                } catch (Exception e) {
                    fullName = "";
                }
            }
            if (contactList.isSupportedField(Contact.EMAIL)) {
                email = ContactReader.getAttributeValue(contactList, contact, Contact.EMAIL, -1);
            }
            // Mobile falls back to the first non-empty TEL of any kind when no value carries
            // ATTR_MOBILE. Work and home have no fallback.
            if (contactList.isSupportedField(Contact.TEL)) {
                mobile = ContactReader.getAttributeValue(contactList, contact, Contact.TEL, Contact.ATTR_MOBILE);
                if (StringUtil.isEmpty(mobile)) {
                    mobile = ContactReader.getAttributeValue(contactList, contact, Contact.TEL, -1);
                }
                workPhone = ContactReader.getAttributeValue(contactList, contact, Contact.TEL, Contact.ATTR_WORK);
                homePhone = ContactReader.getAttributeValue(contactList, contact, Contact.TEL, Contact.ATTR_HOME);
            }
            // Fields the list does not support reach the sink as null. A name that failed to read
            // arrives as an empty string.
            this.sink.accept(fullName, email, mobile, workPhone, homePhone);
        }
    }

    @Override
	public void run() {
        // Set again here because a reader may be run more than once, and each run restarts at 1.
        this.state = 1;
        System.gc();
        try {
            // An Error leaves state at 3 and returns at once, skipping the close and the notify
            // that follow.
            this.readContacts(this.contactList, this.items);
        } catch (Error e) {
            this.state = 3;
            return;
        }
        try {
            this.contactList.close();
        } catch (Exception e) {
        }
        // Set after the close, so a caller that sees 0 or 4 knows the list has already been
        // closed.
        this.state = (byte)(this.stopRequested ? 4 : 0);
        synchronized (this.lock) {
            this.worker = null;
            this.lock.notifyAll();
        }
    }
}
