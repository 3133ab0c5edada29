/*
 * Hashtable subclass that adds String-keyed putEntry and getEntry and re-declares clear and
 * remove; each of these is synchronized and defers to the superclass.
 */
package app.auto;

import java.util.Hashtable;

public final class SyncHashtable extends Hashtable {
    public final synchronized Object putEntry(String key, Object value) {
        return super.put(key, value);
    }

    public final synchronized void clear() {
        super.clear();
    }

    public final synchronized Object remove(Object key) {
        return super.remove(key);
    }

    public final synchronized Object getEntry(String key) {
        return super.get(key);
    }
}
