/*
 * Vector subclass whose add, insert, read and remove methods are synchronized overrides that
 * forward to Vector; GameUtil.splitString collects its parts in one. Inherited methods such as
 * size are not overridden.
 */
package app.ui;

import java.util.Vector;

public final class SyncVector extends Vector {
	public final synchronized void addElement(Object objectValue) {
		super.addElement(objectValue);
	}

	public final synchronized Object elementAt(int index) {
		return super.elementAt(index);
	}

	public final synchronized void removeAllElements() {
		super.removeAllElements();
	}

	public final synchronized boolean removeElement(Object objectValue) {
		return super.removeElement(objectValue);
	}

	public final synchronized void insertElementAt(Object objectValue, int index) {
		super.insertElementAt(objectValue, index);
	}

	public final synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
	}
}
