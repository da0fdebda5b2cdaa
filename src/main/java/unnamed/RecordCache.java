package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Maps cache keys to "C_" record store names and tracks keys per group in two indexes. groupIndex
 * gets keys first stored by saveData; sessionIndex gets keys from addMapping and touchEntry.
 * keptStores holds the store names that clearStores must keep.
 */
public final class RecordCache {
    private static final Hashtable sessionIndex = new Hashtable();
    private static final Hashtable groupIndex = new Hashtable();
    public static final Hashtable keptStores = new Hashtable();
    public static final Hashtable storeNames = new Hashtable();

    /**
     * Deletes every "P_" store and every "C_" store not in keptStores; other names are skipped. A
     * null array does nothing. A failed deletion is logged and the loop moves on. With delay set,
     * each successful deletion is followed by a one second pause.
     */
    public static void clearStores(String[] names, boolean delay) {
        if (names == null) {
            return;
        }

        int count = names.length;
        MORANGE.instance.log.print(new StringBuffer().append("BC: ").append(count).toString());

        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            if (!StringUtil.isEmpty(name)) {
                // The empty branches choose what to delete; only names that fall through to the
                // try block are deleted.
                if (name.startsWith("P_")) {
                }
                // cached
                else if (name.startsWith("C_") && !keptStores.containsKey(name)) {
                } else continue;

                try {
                    RecordStore.deleteRecordStore(name);
                    // count starts at the array length and drops only on success, so "AC" logs the
                    // names left. For 5 names with 2 deleted, "BC: 5" then "AC: 3".
                    count--;

                    if (delay) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception e) {
                    MORANGE.instance.log.print(new StringBuffer().append("ClearCache: ").append(e).toString());
                }
            }
        }

        MORANGE.instance.log.print(new StringBuffer().append("AC: ").append(count).toString());
    }

    /**
     * Creates the group's vector on first use and ignores duplicate keys. Keys are appended, so
     * the first element is the oldest.
     */
    private static void addToIndex(Hashtable table, String group, String key) {
        if (!table.containsKey(group)) {
            table.put(group, new Vector());
        }

        Vector keys = (Vector) table.get(group);

        if (!keys.contains(key)) {
            keys.addElement(key);
        }
    }

    /**
     * A group with no vector is ignored.
     */
    private static void removeFromIndex(Hashtable table, String group, String key) {
        if (table.containsKey(group)) {
            Vector keys = (Vector) table.get(group);
            keys.removeElement(key);
        }
    }

    /**
     * Does nothing unless all three values are non-empty. The store name also goes into keptStores,
     * so clearStores keeps it. As in touchEntry, the key moves from groupIndex to sessionIndex, so
     * it is never in both.
     */
    public static synchronized void addMapping(String group, String key, String storeName) {
        if (!StringUtil.isEmpty(key) && !StringUtil.isEmpty(group) && !StringUtil.isEmpty(storeName)) {
            removeFromIndex(groupIndex, group, key);
            addToIndex(sessionIndex, group, key);
            storeNames.put(key, storeName);
            keptStores.put(storeName, storeName);
        }
    }

    public static synchronized String lookupStoreName(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        } else {
            return (String) storeNames.get(key);
        }
    }

    /**
     * Moves the key from groupIndex to sessionIndex and keeps the store through clearStores. Only
     * storeName is checked for emptiness.
     */
    public static synchronized void touchEntry(String group, String key, String storeName) {
        if (!StringUtil.isEmpty(storeName)) {
            keptStores.put(storeName, storeName);
            removeFromIndex(groupIndex, group, key);
            addToIndex(sessionIndex, group, key);
        }
    }

    // Keeps at most 150 entries, deleting the oldest stores first.
    private static synchronized void evictOldest(Vector keys) {
        if (keys == null) {
            return;
        }

        while (keys.size() > 150) {
            // Index 0 is the oldest key; with 153 keys the three oldest go.
            String oldKey = (String) keys.firstElement();
            // The store is dropped from the mapping, keptStores, the index and StoreRegistry
            // together, so no trace of it remains.
            String deletedStore = (String) storeNames.remove(oldKey);
            RecordStoreWrapper.open(deletedStore).delete();
            keptStores.remove(deletedStore);
            keys.removeElementAt(0);

            StoreRegistry.getInstance().remove(deletedStore);
        }
    }

    /**
     * Each index is trimmed to 150 on its own, so a group can keep up to 300 keys across both.
     */
    public static synchronized void evictForGroup(String group) {
        evictOldest((Vector) groupIndex.get(group));
        evictOldest((Vector) sessionIndex.get(group));
    }

    /**
     * Returns null and writes nothing for an empty key or null or empty data. A known key keeps
     * its store and is overwritten. A new key gets a fresh "C_" name in groupIndex but not in
     * keptStores, so clearStores deletes that store unless touchEntry or addMapping marks it first.
     */
    public static synchronized String saveData(String group, String key, byte[] data) {
        if (StringUtil.isEmpty(key) || (data == null) || (data.length == 0)) {
            return null;
        }

        String storeName = (String) storeNames.get(key);

        if (storeName == null) {
            storeName = new StringBuffer().append("C_").append(StreamUtil.nextId()).toString();
            addToIndex(groupIndex, group, key);
            storeNames.put(key, storeName);
        }

        RecordStoreWrapper.write(storeName, data);

        // Logs the group's index size, or -1 when the group has no index.
        MORANGE.instance.log.print(new StringBuffer().append("S: ").append(group).append(" ").append(groupIndex.get(group) == null ? -1 : ((Vector) groupIndex.get(group)).size()).append(" ").append(storeNames.size()).append(" ").append(key).append(" ").append(storeName).toString());

        return storeName;
    }

    /**
     * Checks only the key-to-store mapping; the store itself is not opened.
     */
    public static synchronized boolean hasData(String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        } else {
            String name = (String) storeNames.get(key);
            if (StringUtil.isEmpty(name)) {
                return false;
            } else {
                return true;
            }
        }
    }
    /**
     * When a mapped store cannot be read, the mapping and the store are removed and null is
     * returned. A later call then sees the key as absent.
     */
    public static synchronized byte[] loadData(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }

        String storeName = (String) storeNames.get(key);

        if (storeName == null) {
            return null;
        }

        byte[] data = RecordStoreWrapper.read(storeName);

        if (data == null) {
            MORANGE.instance.log.print(new StringBuffer().append("Invalid Cache. Deleted: ").append(key).append(" ").append(storeName).toString());
            removeData(key);
        }

        return data;
    }

    /**
     * Removes the key from groups "1" and "0" in both indexes only. This runs even when the key
     * had no store.
     */
    public static synchronized void removeData(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }

        String storeName = (String) storeNames.remove(key);

        if (storeName != null) {
            RecordStoreWrapper.open(storeName).delete();
            keptStores.remove(storeName);

            StoreRegistry.getInstance().remove(storeName);
        }

        removeFromIndex(groupIndex, "1", key);
        removeFromIndex(groupIndex, "0", key);
        removeFromIndex(sessionIndex, "1", key);
        removeFromIndex(sessionIndex, "0", key);
    }
}
