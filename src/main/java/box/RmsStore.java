/*
 * Stores byte payloads in a device record store through static methods. Each method opens the
 * store, does one add, read, enumerate or delete, and closes it again, so no handle lives between
 * calls. The save methods return the record id the store assigns. loadRecord, readRecordData and
 * deleteRecord take that id back, and loadRecordIds pairs every readable id with its item id.
 * Errors are caught inside each method and come back as -1, null or nothing, rather than as a
 * thrown exception.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All records go into one store. Each record is laid out as an int item id (the postcard or voice
 * card it holds), an int length, then the data bytes.
 */
public final class RmsStore {
    /**
     * Read on every call by each method, so reassigning it switches all later operations to
     * another store.
     */
    public static String storeName = "NewYear2009RMS";

    /**
     * Writes an 8-byte header ahead of the payload, so a 100-byte array becomes a 108-byte record.
     * Returns the new record id, or -1 when opening, writing or adding fails, including when data
     * is null.
     */
    public static int saveRecord(byte[] data, int itemId) {
        RecordStore store = null;
        try {
            store = openStore(storeName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(itemId);
            dos.writeInt(data.length);
            dos.write(data);
            int recordId = store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            closeStore(store);
            return recordId;
        } catch (Exception e) {
            e.printStackTrace();
            if (store != null)
                closeStore(store);
            return -1;
        }
    }

    /**
     * Skips the item id and returns only the payload. Returns null when the record is missing or the
     * store fails.
     */
    public static byte[] loadRecord(int recordId) {
        byte[] result = null;
        RecordStore store = null;
        try {
            store = openStore(storeName);
            store.enumerateRecords(null, null, true);
            try {
                // getRecord throws InvalidRecordIDException for an id that was deleted or never
                // used; that case is caught here and yields null.
                ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream dis = new DataInputStream(bis);
                dis.readInt();
                // The stored length, not the record size, decides how many bytes are returned.
                result = new byte[dis.readInt()];
                dis.read(result, 0, result.length);
            } catch (InvalidRecordIDException e) {
                result = null;
            }
            closeStore(store);
        } catch (Exception e) {
            result = null;
            if (store != null)
                closeStore(store);
        }
        return result;
    }

    /**
     * Fills two parallel vectors: element k of itemIds is the item id of the record whose id is
     * element k of recordIds. The item id is read before either add, so a failed read leaves both
     * vectors the same length.
     */
    public static void loadRecordIds(Vector itemIds, Vector recordIds) {
        RecordStore store = null;
        try {
            store = openStore(storeName);
            // Enumerates every record in the store, with no filter or ordering.
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            try {
                while (records.hasNextElement()) {
                    int recordId = records.nextRecordId();
                    ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream dis = new DataInputStream(bis);
                    // Only the first four bytes, the item id, are read; the payload is skipped.
                    itemIds.addElement(new Integer(dis.readInt()));
                    recordIds.addElement(new Integer(recordId));
                }
            } catch (InvalidRecordIDException e) {
            }
            closeStore(store);
        } catch (Exception e) {
            if (store != null)
                closeStore(store);
        }
    }

    /**
     * Reads the payload the same way as loadRecord. Its outer catch does not reset data, so a
     * failure after the array is allocated returns that array rather than null.
     */
    public static byte[] readRecordData(int recordId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            (store = openStore(storeName)).enumerateRecords(null, null, true);
            try {
                ByteArrayInputStream array = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream stream = new DataInputStream(array);
                stream.readInt();
                data = new byte[stream.readInt()];
                stream.read(data);
            } catch (InvalidRecordIDException ex) {
            }
            closeStore(store);
        } catch (Exception ex) {
            if (store != null)
                closeStore(store);
        }
        return data;
    }

    /**
     * Removes the record with the given id. An invalid id or any store failure is ignored, so the
     * caller gets no signal either way.
     */
    public static void deleteRecord(int recordId) {
        try {
            RecordStore store;
            (store = openStore(storeName)).enumerateRecords(null, null, true);
            try {
                store.deleteRecord(recordId);
            } catch (InvalidRecordIDException ex) {
            }
            closeStore(store);
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the store by name, creating it when absent. Returns null on failure; callers then fail
     * on their first use of the handle and land in their own catch blocks.
     */
    private static RecordStore openStore(String storeName) {
        try {
            return RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Close errors are swallowed, so a failed close never changes a caller's return value.
     */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Like saveRecord, but the header stores the caller's length instead of data.length. Loaders
     * size their array from that header, so for 200 data bytes with length 150 they return only
     * the first 150.
     */
    public static int saveRecordWithSize(byte[] data, int itemId, int length) {
        RecordStore store = null;
        try {
            store = openStore(storeName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(itemId);
            dos.writeInt(length);
            dos.write(data);
            int recordId = store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            closeStore(store);
            return recordId;
        } catch (Exception e) {
            if (store != null)
                closeStore(store);
            return -1;
        }
    }
}
