/*
 * Vector whose element add, read, insert and remove methods are synchronized on the list instance.
 * Callers that lock the list can therefore block these operations during multi-step work. Methods
 * not overridden here, such as size, are inherited unchanged.
 */
package game.core;

import java.util.Vector;

public final class ObjectList extends Vector {
    public final synchronized void addElement(Object element) {
        super.addElement(element);
    }

    public final synchronized Object elementAt(int n) {
        return super.elementAt(n);
    }

    public final synchronized void removeAllElements() {
        super.removeAllElements();
    }

    public final synchronized boolean removeElement(Object element) {
        return super.removeElement(element);
    }

    public final synchronized void insertElementAt(Object element, int index) {
        super.insertElementAt(element, index);
    }

    public final synchronized void removeElementAt(int index) {
        super.removeElementAt(index);
    }
}
