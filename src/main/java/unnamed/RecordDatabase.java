/*
 * Keeps each DataRecord in two record stores that share one key: its header in namespace+"hdr" and
 * its body in namespace+"dat". A record's header must be rebuilt whenever its data id changes, so
 * header writes always follow data writes. Adds append the data first and then the header. When a
 * store is full, the add code deletes one record from a caller-supplied list of freeable records
 * and retries until it succeeds or nothing more can be freed. Public mutators are synchronized on
 * this object, and single reads and header writes are bracketed by the wrapper lock and unlock.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

public final class RecordDatabase {
	 private RecordStoreWrapper headerStore;
	    private RecordStoreWrapper dataStore;

	    public RecordDatabase(String namespace, String key) {
	        headerStore = new RecordStoreWrapper(namespace + "hdr");
	        dataStore = new RecordStoreWrapper(namespace + "dat");
	        headerStore.setKey(key);
	        dataStore.setKey(key);
	    }

	    /**
	     * Rewrites only the header, in place under its existing id. Failures are logged and
	     * reported as false instead of thrown.
	     */
	    public final synchronized boolean updateRecordHeader(DataRecord record) {
	        boolean success = false;
	        lockHeader();
	        try {
	            byte[] header = record.getHeader();
	            headerStore.write(record.getHeaderId(), header);
	            success = true;
	        } catch (Exception e) {
	            MORANGE.instance.log.print("updateRecordHeader: " + e);
	        }
	        unlockHeader();
	        return success;
	    }

	    /**
	     * A header id of 0 or less means the record was never stored, so it is added instead. The
	     * header id is returned, or -1 if even the retry could not find space.
	     */
	    public final synchronized int updateRecord(DataRecord record, Vector freeableRecords) {
	        if (record.getHeaderId() <= 0) return addRecord(record, freeableRecords);

	        byte[] header = record.getHeader();
	        byte[] data = record.getData();

	        try {
	            // Data that no longer fits in place is appended as a new record
	            if (!dataStore.write(record.getDataId(), data)) {
	                record.setDataId(dataStore.append(data));
	                // The header is rebuilt because it is taken after setDataId, which has just
	                // changed.
	                header = record.getHeader();
	            }
	            headerStore.write(record.getHeaderId(), header);
	        } catch (RecordStoreFullException e) {
	            MORANGE.instance.log.print("updateRecord: " + e + " (" + data.length + " bytes)");
	            // On a full store the old copy is removed first, so its space can be reused when
	            // the record is stored again as new.
	            deleteRecord(record);
	            return addRecordWithRetry(record, header, data, freeableRecords);
	        }

	        return record.getHeaderId();
	    }

	    public final synchronized int[] getRecordIds() {
	        return headerStore.getIds();
	    }

	    /**
	     * Picks a victim from the end of the list, skipping nulls and the record being saved, and
	     * returns true only after deleting and removing one. Each success shrinks the list, so the
	     * retry loops in the add methods always end.
	     */
	    private boolean freeUpSpace(Vector freeableRecords, DataRecord currentRecord) {
	        if (freeableRecords == null || freeableRecords.isEmpty()) return false;
	        if (freeableRecords.size() == 1 && freeableRecords.elementAt(0) == currentRecord) return false;

	        int index = freeableRecords.size() - 1;
	        DataRecord toDelete = null;

	        // Walks index down until it finds an entry that is neither null nor the current
	        // record, or index reaches 0. Example: [A, cur] starts at index 1 (cur), steps to 0,
	        // and stops on A.
	        do {
	            toDelete = (DataRecord) freeableRecords.elementAt(index);
	        } while ((toDelete == null || toDelete == currentRecord) && index-- != 0);

	        if (toDelete != null && toDelete != currentRecord) {
	            try {
	                MORANGE.instance.log.print("freeUpSpace before: " + dataStore.getFreeSpace());
	            } catch (Exception e) {}

	            deleteRecord(toDelete);

	            try {
	                MORANGE.instance.log.print("freeUpSpace after: " + dataStore.getFreeSpace());
	            } catch (Exception e) {}

	            freeableRecords.removeElementAt(index);
	            MORANGE.instance.log.print("Deleted record at " + toDelete.getHeaderId() + " to free up space.");
	            return true;
	        }
	        return false;
	    }

	    /**
	     * Works like addRecord, but also resets the current screen before the alert. It returns -1
	     * when no space could be freed.
	     */
	    private int addRecordWithRetry(DataRecord record, byte[] header, byte[] data, Vector freeableRecords) {
	        record.setDataId(-1);
	        record.setHeaderId(-1);

	        while (true) {
	            try {
	                record.setDataId(dataStore.append(data));
	                record.setHeaderId(headerStore.append(record.getHeader()));
	                break;
	            } catch (RecordStoreFullException e) {
	                MORANGE.instance.log.print("addRecord: " + e + " (" + data.length + " bytes)");
	                // Data that was appended before the header append failed is deleted, so no
	                // data record is left without a header.
	                if (record.getDataId() > 0) dataStore.delete(record.getDataId());
	                record.setDataId(-1);
	                if (freeUpSpace(freeableRecords, record)) continue;

	                MainCanvas.screens.current.reset();
	                MainCanvas.screens.current.showAlert(Strings.get("No more storage space. Please delete some old data."), 1);
	                break;
	            }
	        }
	        return record.getHeaderId();
	    }

	    /**
	     * Returns the new header id. If the store stays full, the alert is shown and -1 is
	     * returned, because both ids were reset before the loop.
	     */
	    public final synchronized int addRecord(DataRecord record, Vector freeableRecords) {
	        byte[] data = record.getData();
	        record.setDataId(-1);
	        record.setHeaderId(-1);

	        while (true) {
	            try {
	                record.setDataId(dataStore.append(data));
	                record.setHeaderId(headerStore.append(record.getHeader()));
	                break;
	            } catch (RecordStoreFullException e) {
	                MORANGE.instance.log.print("addRecord: " + e + " (" + data.length + " bytes)");
	                if (record.getDataId() > 0) dataStore.delete(record.getDataId());
	                record.setDataId(-1);
	                if (freeUpSpace(freeableRecords, record)) continue;

	                MainCanvas.screens.current.showAlert(Strings.get("No more storage space. Please delete some old data."), 1);
	                break;
	            }
	        }
	        return record.getHeaderId();
	    }

	    public final synchronized boolean loadRecordHeader(DataRecord record) {
	        boolean success = false;
	        // Ids of 0 or less mean the record was never stored, so nothing is read.
	        if (record.getHeaderId() <= 0) return success;

	        lockHeader();
	        try {
	            byte[] header = headerStore.read(record.getHeaderId());
	            record.setHeader(header);
	            success = true;
	        } catch (Exception e) {
	            MORANGE.instance.log.print("DataRecordStore.loadRecordHeader: " + e);
	        }
	        unlockHeader();
	        return success;
	    }

	    public final synchronized boolean loadRecordData(DataRecord record) {
	        boolean success = false;
	        if (record.getDataId() <= 0) return success;

	        lockData();
	        try {
	            byte[] data = dataStore.read(record.getDataId());
	            record.setData(data);
	            success = true;
	        } catch (Exception e) {
	            MORANGE.instance.log.print("DataRecordStore.loadRecordData: " + e);
	        }
	        unlockData();
	        return success;
	    }

	    /**
	     * The && short-circuits, so the data record is deleted only when the header delete
	     * succeeded. The result is true only if every delete that was attempted succeeded.
	     */
	    public final synchronized boolean deleteRecord(DataRecord record) {
	        boolean success = false;
	        if (record.getHeaderId() > 0) success = headerStore.delete(record.getHeaderId());
	        if (record.getDataId() > 0) success = success && dataStore.delete(record.getDataId());
	        return success;
	    }

	    public final void unlockHeader() {
	        headerStore.unlock();
	    }

	    public final void lockHeader() {
	        headerStore.lock();
	    }

	    private void lockData() {
	        dataStore.lock();
	    }

	    private void unlockData() {
	        dataStore.unlock();
	    }

	    /**
	     * Locks in the order header, then data, and unlockAll releases them in that same order.
	     */
	    public final synchronized void lockAll() {
	        lockHeader();
	        lockData();
	    }

	    public final synchronized void unlockAll() {
	        unlockHeader();
	        unlockData();
	    }
}
