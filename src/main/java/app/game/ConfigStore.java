package app.game;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value settings kept in the phone's record stores, one store per key named "k_" + key
 * (lib.RecordStore adds this copy's prefix). Values are byte arrays; ints are 4 bytes big-endian,
 * strings UTF-8. Values read or written are also kept in memory, and so is the fact that a key
 * has no value, so repeated reads cost no store access.
 */
public final class ConfigStore {
    private static final String STORE_PREFIX = "k_";
    /**
     * This marker records a key known to have no value. A Hashtable cannot hold null.
     */
    private static final Object ABSENT = new Object();
    private static final Hashtable cache = new Hashtable();

    private ConfigStore() {}

    /** The bytes stored under key, or null. */
    public static synchronized byte[] get(String key) {
        Object cached = cache.get(key);
        if (cached == ABSENT) {
            return null;
        }
        if (cached != null) {
            // The cached array itself is returned, so a caller that changes it changes the cached
            // value too.
            return (byte[]) cached;
        }
        byte[] data = load(key);
        cache.put(key, data == null ? ABSENT : data);
        return data;
    }

    public static synchronized void write(String key, byte[] data) {
        // A null write is ignored and the old value stays.
        if (data == null) {
            return;
        }
        cache.put(key, data);
        store(key, data);
    }

    /** The int stored under key, or -1 when there is none. */
    public static synchronized int readInt(String key) {
        byte[] data = get(key);
        // A value shorter than 4 bytes reads as -1, and so does a stored -1, so the two cannot be
        // told apart.
        if (data == null || data.length < 4) {
            return -1;
        }
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static synchronized void writeInt(String key, int value) {
        // For example, 300 is written as 00 00 01 2C.
        write(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    /** Stores a text value as UTF-8 bytes (read back with new String(get(key), "UTF-8")). */
    public static synchronized void save(String key, String value) {
        try {
            write(key, value.getBytes("UTF-8"));
        } catch (Exception e) {
            // A null value fails in getBytes and only reaches this log.
            DebugLog.logError("ConfigStore.save " + key, e);
        }
    }

    /** Writes every value held in memory back to its store. */
    public static synchronized void save() {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object value = cache.get(key);
            // Keys known to be empty have no bytes to write and are skipped.
            if (value != ABSENT) {
                store(key, (byte[]) value);
            }
        }
    }

    /** Deletes every value this class stored. */
    public static synchronized void clear() {
        // The memory copy is dropped first, so later reads go back to the stores.
        cache.clear();
        String[] names = RecordStore.listRecordStores();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            // Full names carry lib.RecordStore's one-letter prefix before "k_".
            if (names[i].length() > 1 && names[i].substring(1).startsWith(STORE_PREFIX)) {
                try {
                    lib.RecordStore.celeteRecordStore(names[i].substring(1));
                } catch (Exception e) {
                    DebugLog.logError("ConfigStore.clear " + names[i], e);
                }
            }
        }
    }

    private static byte[] load(String key) {
        RecordStore rs = null;
        try {
            rs = lib.RecordStore.cpenRecordStore(STORE_PREFIX + key, false);
            // Each store holds one record, and only the first one found is read.
            if (rs.getNumRecords() == 0) {
                return null;
            }
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            int id = records.nextRecordId();
            records.destroy();
            return rs.getRecord(id);
        } catch (Exception e) {
            // No store yet for this key.
            return null;
        } finally {
            close(rs);
        }
    }

    private static void store(String key, byte[] data) {
        RecordStore rs = null;
        try {
            rs = lib.RecordStore.cpenRecordStore(STORE_PREFIX + key, true);
            // The first write adds the record and later writes overwrite it, so a store never
            // holds more than one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                RecordEnumeration records = rs.enumerateRecords(null, null, false);
                int id = records.nextRecordId();
                records.destroy();
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            DebugLog.logError("ConfigStore.store " + key, e);
        } finally {
            // The store is closed on every path, including errors.
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
