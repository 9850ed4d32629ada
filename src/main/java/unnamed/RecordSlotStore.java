package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps byte arrays in the numbered records ("slots") of one RMS record store. A caller that
 * passes a slot overwrites that record; slot -1 adds a new record while the store holds fewer
 * than max records. The record id returned is the slot to remember; -1 means nothing was stored.
 */
public final class RecordSlotStore {

    public static final int store(String storeName, int max, int slot, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (slot > 0) {
                store.setRecord(slot, data, 0, data.length);
                return slot;
            }
            if (store.getNumRecords() >= max) {
                return -1;
            }
            return store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return -1;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the bytes of one slot, or null when the store or the record does not exist.
     */
    public static final byte[] load(String storeName, int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            return store.getRecord(slot);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
