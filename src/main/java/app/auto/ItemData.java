/*
 * Holds an item's amount, id and index as shorts; the constructor narrows ints, so values outside
 * the short range wrap.
 */
package app.auto;

public final class ItemData {
    public short amount;
    public short itemId;
    public short index;
    public byte extra;
    public byte flags = 0;

    public ItemData(int itemId, int index, int amount) {
        this.amount = (short)amount;
        this.itemId = (short)itemId;
        this.index = (short)index;
    }
}
