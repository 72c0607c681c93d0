package machinegun;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one string value as the only record of an RMS store.
 */
public final class RecordStorage {

    /**
     * Writes value as the store's record, adding it on the first save. Each save closes the store
     * again, so last needs no further step.
     */
    public static void saveRecords(String store, String value, boolean last) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = value.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the store's record, or null when there is none.
     */
    public static String loadRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            String value = rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
            rs.closeRecordStore();
            return value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
