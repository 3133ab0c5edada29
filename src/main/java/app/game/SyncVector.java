/*
 * Vector subclass that overrides six element methods as final synchronized calls straight to
 * Vector. Since Vector's own methods are already synchronized, the locking is unchanged. Other
 * Vector methods, such as size, are inherited as they are.
 */
package app.game;

import java.util.Vector;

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
