/*
 * Hashtable subclass adding String-keyed putValue and getValue and overriding clear and remove.
 * Each method is synchronized and simply delegates to the already synchronized Hashtable methods.
 */
package app.game;

import java.util.Hashtable;

public final class SyncHashtable extends Hashtable {
    public final synchronized Object putValue(String key, Object value) {
        return super.put(key, value);
    }

    public final synchronized void clear() {
        super.clear();
    }

    @Override
    public final synchronized Object remove(Object key) {
        return super.remove(key);
    }

    public final synchronized Object getValue(String key) {
        return super.get(key);
    }
}
