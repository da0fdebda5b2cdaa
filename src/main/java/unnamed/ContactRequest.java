package unnamed;

import java.util.Vector;

/**
 * A read of the phone's contacts; its monitor is notified when the read ends.
 */
public final class ContactRequest implements ContactSink {
    public Vector contacts;

    public void accept(String fullName, String email, String mobile, String workPhone, String homePhone) {
        contacts.addElement(new ContactRecord(fullName, email, mobile, workPhone, homePhone));
    }
}
