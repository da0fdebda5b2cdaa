/*
 * Keeps the persistent page-cache index in the record store "CacheIndex". Loading it re-registers
 * each entry with RecordCache.addMapping. Every change rewrites the whole store through save, in
 * the same format the constructor reads: an int count, then group, key and store name as UTF
 * strings.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The persistent page-cache entries, kept in the record store "CacheIndex". Loading it hands every
 * entry back to RecordCache, so the stores survive RecordCache.clearStores at the next start.
 */
public final class CacheIndex {
    private static final String STORE = "CacheIndex";
    private static CacheIndex instance;
    private Vector entries = new Vector();

    private CacheIndex() {
        // With no stored data, the index starts empty.
        byte[] b = RecordStoreWrapper.read(STORE);
        if (b == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            for (int n = in.readInt(); n > 0; n--) {
                CacheEntry e = new CacheEntry(in.readUTF(), in.readUTF(), in.readUTF());
                entries.addElement(e);
                RecordCache.addMapping(e.group, e.key, e.storeName);
            }
        } catch (Exception e) {
            MORANGE.instance.log.print("CacheIndex: " + e);
        }
    }

    public static synchronized CacheIndex getInstance() {
        if (instance == null)
            instance = new CacheIndex();
        return instance;
    }

    /**
     * An entry for a key already listed replaces it. Entries without a store are not kept.
     */
    public synchronized void add(CacheEntry entry) {
        // An entry with an empty store name is ignored and nothing is saved.
        if (StringUtil.isEmpty(entry.storeName))
            return;
        // Walking backwards keeps indices valid while removing. Any entry with the same group and
        // key is dropped, and the new one goes last.
        for (int i = entries.size() - 1; i >= 0; i--) {
            CacheEntry e = (CacheEntry) entries.elementAt(i);
            if (e.key.equals(entry.key) && e.group.equals(entry.group))
                entries.removeElementAt(i);
        }
        entries.addElement(entry);
        save();
    }

    /**
     * Drops every entry held in the named store, and writes the index only if something was
     * removed.
     */
    synchronized void removeStore(String storeName) {
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (((CacheEntry) entries.elementAt(i)).storeName.equals(storeName)) {
                entries.removeElementAt(i);
                changed = true;
            }
        }
        if (changed)
            save();
    }

    private void save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                CacheEntry e = (CacheEntry) entries.elementAt(i);
                dos.writeUTF(e.group);
                dos.writeUTF(e.key);
                dos.writeUTF(e.storeName);
            }
            // The index is serialised in full on each save, so its cost grows with the number of
            // entries.
            RecordStoreWrapper.write(STORE, out.toByteArray());
        } catch (Exception e) {
            MORANGE.instance.log.print("CacheIndex.save: " + e);
        }
    }
}
