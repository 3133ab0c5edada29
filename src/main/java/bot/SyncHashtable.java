/*
 * Hashtable subclass whose clear, remove, putSynced and getSynced each lock the table and delegate
 * to the inherited methods.
 */
package bot;

// Hashtable voi cac thao tac khoa dong bo
public final class SyncHashtable extends java.util.Hashtable {

    public synchronized final Object putSynced(String key, Object value) {
        return super.put(key, value);
    }

    public synchronized final void clear() {
        super.clear();
    }

    public synchronized final Object remove(Object key) {
        return super.remove(key);
    }

    public synchronized final Object getSynced(String key) {
        return super.get(key);
    }
}
