/*
 * Holds an item id together with a byte count and a byte level.
 */
package app.ui;

public final class ItemSlot {
   public short itemId;
   public byte count;
   public byte level;
}
