/*
 * Vector whose add, read, insert and remove methods are overridden as synchronized final methods
 * that delegate straight to Vector, so each call holds the vector's own monitor and subclasses
 * cannot change them.
 */
package unnamed;

import java.util.Vector;

/** Vector with synchronized add/get/insert/remove/clear operations. */
public final class SyncVector extends Vector {
	public final synchronized void addElement(Object obj) {
		super.addElement(obj);
	}

	public final synchronized Object elementAt(int index) {
		return super.elementAt(index);
	}

	public final synchronized void removeAllElements() {
		super.removeAllElements();
	}

	public final synchronized boolean removeElement(Object obj) {
		return super.removeElement(obj);
	}

	public final synchronized void insertElementAt(Object obj, int index) {
		super.insertElementAt(obj, index);
	}

	public final synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
	}
}
