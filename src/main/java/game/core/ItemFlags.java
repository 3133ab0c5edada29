/*
 * Plain holder of an item's visible and locked flags and its slot index.
 */
package game.core;

public final class ItemFlags {
    public boolean visible;
    /**
     * -1 until a slot is assigned.
     */
    public int slotIndex = -1;
    public boolean locked = false;

    public ItemFlags() {
    }

}
