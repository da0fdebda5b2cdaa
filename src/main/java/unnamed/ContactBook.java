/*
 * Reads the phone's contacts through a ContactReader into a ContactRequest and, for uploads,
 * serialises them for a browser callback. Both public calls return at once and do their work on a
 * new thread. read is the shared step, and it always ends by notifying the request's monitor so
 * that a waiting caller wakes.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The ContactInterface service: reads the phone's contacts through ContactReader and uploads them.
 */
public final class ContactBook implements ContactInterface {

    public void readContacts(final ContactRequest request) {
        new Thread() {
            public void run() {
                read(request);
            }
        }.start();
    }

    /**
     * The request is notified however the read ends.
     */
    static void read(ContactRequest request) {
        request.contacts = new Vector();
        ContactCallback reader = new ContactReader();
        // The request serves both as the sink for each contact and as the lock the reader uses.
        reader.init(request, request);
        try {
            if (reader.openContactList())
                reader.run();
            else
                MORANGE.instance.log.print("ContactBook: state " + reader.getState());
        } finally {
            // This sits inside finally, so waiters wake even if opening or running the reader
            // throws.
            synchronized (request) {
                request.notifyAll();
            }
        }
    }

    /**
     * Sends the phone's contacts (int count, then the records) to the callback's URL.
     */
    public void uploadContacts(final BrowserCallback callback, final boolean canImport) {
        new Thread() {
            public void run() {
                ContactRequest request = new ContactRequest();
                read(request);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(out);
                    // Body layout is an int count, then each record's five UTF strings; two
                    // contacts give a 4-byte 2 followed by ten strings.
                    dos.writeInt(request.contacts.size());
                    for (int i = 0; i < request.contacts.size(); i++)
                        ((ContactRecord) request.contacts.elementAt(i)).write(dos);
                    callback.onData(out.toByteArray(), canImport ? "application/mocontacts;import=1" : "application/mocontacts");
                } catch (Exception e) {
                    MORANGE.instance.log.print("uploadContacts: " + e);
                    callback.onData(null, "application/mocontacts");
                }
            }
        }.start();
    }
}
