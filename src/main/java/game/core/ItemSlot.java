/*
 * Holds the amount, kind and level of one slot as plain public fields.
 */
package game.core;

public final class ItemSlot {
   public short amount;
   public byte kind;
   public byte level;
}
