package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One named record store. Records written through an instance start with its key (a UTF string),
 * so several keys can share a store and getIds lists only the records of this key. The static
 * calls keep one unkeyed blob per store.
 */
public class RecordStoreWrapper {
    private String name;
    private String key = "";
    private RecordStore store;
    private final ListScreen.Lock lock = new ListScreen.Lock();

    public RecordStoreWrapper(String storeName) {
        name = storeName;
    }

    public static RecordStoreWrapper open(String storeName) {
        return new RecordStoreWrapper(storeName);
    }

    public final void setKey(String key) {
        this.key = StringUtil.safe(key);
    }

    public final void setRecordKey(String key) {
        setKey(key);
    }

    private RecordStore store() throws Exception {
        if (store == null)
            store = RecordStore.openRecordStore(name, true);
        return store;
    }

    private byte[] wrap(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeUTF(key);
        dos.write(data);
        return out.toByteArray();
    }

    /**
     * Returns false when the record is gone or cannot be rewritten in place.
     */
    public final boolean write(int recordId, byte[] data) throws RecordStoreFullException {
        if (recordId <= 0)
            return false;
        try {
            byte[] b = wrap(data);
            store().setRecord(recordId, b, 0, b.length);
            return true;
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    public final int append(byte[] data) throws RecordStoreFullException {
        try {
            byte[] b = wrap(data);
            return store().addRecord(b, 0, b.length);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Throws when the record is missing or belongs to another key.
     */
    public final byte[] read(int recordId) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store().getRecord(recordId)));
        if (!key.equals(in.readUTF()))
            throw new InvalidRecordIDException(name + " " + recordId);
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    public final boolean delete(int recordId) {
        try {
            store().deleteRecord(recordId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int[] getIds() {
        try {
            RecordEnumeration en = store().enumerateRecords(null, null, false);
            int[] ids = new int[en.numRecords()];
            int n = 0;
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                try {
                    read(id);
                    ids[n++] = id;
                } catch (Exception e) {
                    // another key's record
                }
            }
            en.destroy();
            int[] result = new int[n];
            System.arraycopy(ids, 0, result, 0, n);
            return result;
        } catch (Exception e) {
            return new int[0];
        }
    }

    public final int getFreeSpace() throws Exception {
        return store().getSizeAvailable();
    }

    /**
     * A reentrant lock: the owning thread may lock again, other threads wait.
     */
    public final void lock() {
        lock.lock();
    }

    public final void unlock() {
        lock.unlock();
    }

    /**
     * Deletes the whole store.
     */
    public final void delete() {
        try {
            if (store != null)
                store.closeRecordStore();
            store = null;
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the store's content with data.
     */
    public static void write(String storeName, byte[] data) {
        RecordStoreWrapper w = open(storeName);
        w.delete();
        try {
            w.store().addRecord(data, 0, data.length);
            w.store.closeRecordStore();
        } catch (Exception e) {
            MORANGE.instance.log.print("RecordStoreWrapper.write: " + storeName + " " + e);
        }
    }

    /**
     * Returns null when the store is missing or empty.
     */
    public static byte[] read(String storeName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            try {
                RecordEnumeration en = rs.enumerateRecords(null, null, false);
                return en.hasNextElement() ? en.nextRecord() : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
