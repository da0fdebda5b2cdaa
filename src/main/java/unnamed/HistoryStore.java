/*
 * Keeps up to 50 history records in memory and in the record store. The constructor loads them
 * once, and add reorders, trims and rewrites the whole list on every call. The stored bytes are a
 * record count followed by each record in the layout HistoryRecord.write uses.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The stored browsing history, newest first, kept in the record store "History".
 */
public final class HistoryStore {
    private static final String STORE = "History";
    private static final int MAX_RECORDS = 50;
    private Vector records = new Vector();

    public HistoryStore() {
        byte[] b = RecordStoreWrapper.read(STORE);
        if (b == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            for (int n = in.readInt(); n > 0; n--)
                records.addElement(new HistoryRecord(in));
        } catch (Exception e) {
            // Records read before the failure stay in the list; the rest are lost.
            MORANGE.instance.log.print("HistoryStore: " + e);
        }
    }

    /**
     * Puts the record first, drops an older record of the same URL and the oldest beyond
     * MAX_RECORDS, and stores the list.
     */
    public static synchronized void add(HistoryStore store, HistoryRecord record) {
        Vector v = store.records;
        // Scanning from the end means a removal never skips the element that shifts into the
        // removed slot, so every earlier record with the same URL goes.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (StringUtil.equal(((HistoryRecord) v.elementAt(i)).url, record.url))
                v.removeElementAt(i);
        }
        v.insertElementAt(record, 0);
        // Example: a full list of 50 plus a new URL reaches 51 here, so the oldest record, now at
        // index 50, is dropped.
        if (v.size() > MAX_RECORDS)
            v.setSize(MAX_RECORDS);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(v.size());
            for (int i = 0; i < v.size(); i++)
                ((HistoryRecord) v.elementAt(i)).write(dos);
            RecordStoreWrapper.write(STORE, out.toByteArray());
        } catch (Exception e) {
            MORANGE.instance.log.print("HistoryStore.add: " + e);
        }
    }
}
