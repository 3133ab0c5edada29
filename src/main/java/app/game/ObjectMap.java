/*
 * Thin wrapper exposing a public Hashtable through get and put, with equals delegated to the table
 * using the argument as given.
 */
package app.game;

import java.util.Hashtable;

public final class ObjectMap {
    public Hashtable table = new Hashtable();

    public final Object get(Object key) {
        return table.get(key);
    }

    public final boolean equals(Object other) {
        return table.equals(other);
    }

    public final void put(Object key, Object value) {
        table.put(key, value);
    }
}
