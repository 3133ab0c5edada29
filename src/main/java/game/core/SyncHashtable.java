/*
 * Hashtable with synchronized put, get, remove and clear. Put and get go through the String-keyed
 * putSynced and getSynced methods.
 */
package game.core;

import java.util.Hashtable;

public final class SyncHashtable extends Hashtable {
    public final synchronized Object putSynced(String key, Object value) {
        return super.put(key, value);
    }

    public final synchronized void clear() {
        super.clear();
    }

    public final synchronized Object remove(Object key) {
        return super.remove(key);
    }

    public final synchronized Object getSynced(String key) {
        return super.get(key);
    }
}
