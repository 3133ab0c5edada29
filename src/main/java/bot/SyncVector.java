/*
 * Vector subclass that re-declares six element methods as synchronized and final, each delegating
 * to Vector on the same instance lock. MiscUtil.splitString collects its pieces in one.
 */
package bot;

// Vector voi cac thao tac khoa dong bo
public final class SyncVector extends java.util.Vector {

    public synchronized final void addElement(Object value) {
        super.addElement(value);
    }

    public synchronized final Object elementAt(int index) {
        return super.elementAt(index);
    }

    public synchronized final void removeAllElements() {
        super.removeAllElements();
    }

    public synchronized final boolean removeElement(Object value) {
        return super.removeElement(value);
    }

    public synchronized final void insertElementAt(Object value, int index) {
        super.insertElementAt(value, index);
    }

    public synchronized final void removeElementAt(int index) {
        super.removeElementAt(index);
    }
}
