/*
 * Hashtable subclass whose String-keyed putEntry and getEntry, plus clear and remove, run under
 * the instance lock and forward to Hashtable.
 */
package app.ui;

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
