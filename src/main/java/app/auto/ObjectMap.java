/*
 * Thin wrapper over a public Hashtable; equals compares the wrapped table with the argument
 * itself, not with another ObjectMap's table.
 */
package app.auto;

import java.util.Hashtable;

public final class ObjectMap {
    public Hashtable map;

    public ObjectMap() {
        this.map = new Hashtable();
    }

    public final Object get(Object key) {
        return this.map.get(key);
    }

    public final boolean equals(Object obj) {
        return this.map.equals(obj);
    }

    public final void put(Object key, Object value) {
        this.map.put(key, value);
    }
}
