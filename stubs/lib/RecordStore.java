/*
 * Stand-in for the launcher library's record-store calls. The launcher ran several copies of the
 * client side by side and gave each its own stores: this copy is letter "c", so every store name
 * is prefixed with "c" before it reaches the J2ME runtime's RecordStore.
 */
package lib;

import javax.microedition.rms.RecordStoreException;

public final class RecordStore {
    private static final String PREFIX = "c";

    private RecordStore() {}

    public static javax.microedition.rms.RecordStore cpenRecordStore(String name, boolean create)
            throws RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore(PREFIX + name, create);
    }

    public static void celeteRecordStore(String name) throws RecordStoreException {
        javax.microedition.rms.RecordStore.deleteRecordStore(PREFIX + name);
    }
}
