/*
 * Wraps a public Hashtable with get and put; equals compares the argument with that inner table.
 */
package app.ui;

import java.util.Hashtable;

public final class ObjectMap {
	public Hashtable table = new Hashtable();

	public final Object get(Object key) {
		return this.table.get(key);
	}

	public final boolean equals(Object obj) {
		return this.table.equals(obj);
	}

	public final void put(Object key, Object value) {
		this.table.put(key, value);
	}
}
