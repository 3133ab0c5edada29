/*
 * Plain public holder for a slot's id, level and kind.
 */
package bot;

public final class ItemSlot {
    public short id;
    public byte level;
    public byte kind;
}
