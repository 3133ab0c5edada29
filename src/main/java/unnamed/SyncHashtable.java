/*
 * Hashtable whose clear and remove, plus String-keyed putEntry and getEntry delegating to put and
 * get, are synchronized final methods, so each call locks the table itself.
 */
package unnamed;

import java.util.Hashtable;

/** Hashtable with synchronized put/get/remove/clear operations. */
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
