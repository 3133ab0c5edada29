/*
 * Thin wrapper that forwards get, put and equals to a public Hashtable; callers may also use the
 * table directly.
 */
package bot;

import java.util.Hashtable;

// Bao boc Hashtable don gian
public final class KeyedStore {

    public Hashtable map = new Hashtable();

    public final Object get(Object key) {
        return map.get(key);
    }

    public final boolean equals(Object other) {
        return map.equals(other);
    }

    public final void put(Object key, Object value) {
        map.put(key, value);
    }
}
