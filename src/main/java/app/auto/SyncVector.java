/*
 * Vector subclass whose add, read, insert and remove overrides are synchronized and call the
 * superclass versions, so results and index exceptions are Vector's. Members it does not override,
 * such as size, come straight from Vector.
 */
package app.auto;

import java.util.Vector;

public final class SyncVector extends Vector {
    public final synchronized void addElement(Object value) {
        super.addElement(value);
    }

    public final synchronized Object elementAt(int index) {
        return super.elementAt(index);
    }

    public final synchronized void removeAllElements() {
        super.removeAllElements();
    }

    public final synchronized boolean removeElement(Object value) {
        return super.removeElement(value);
    }

    public final synchronized void insertElementAt(Object value, int index) {
        super.insertElementAt(value, index);
    }

    public final synchronized void removeElementAt(int index) {
        super.removeElementAt(index);
    }
}
