/*
 * Record store wrapper over "PendingDataStore", bound to the given record key.
 */
package unnamed;

public final class PendingDataRecord extends RecordStoreWrapper {
    public PendingDataRecord(String key) {
        super("PendingDataStore");

        setRecordKey(key);
    }
}
