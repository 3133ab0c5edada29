/*
 * Holds one item entry; the constructor narrows its int arguments to short and always starts state
 * at zero.
 */
package app.game;

public final class ItemRecord
{
    public short kind;
    public short slotIndex;
    public short count;
    public byte flags;
    public byte state;

    public ItemRecord(final int slotIndex, final int count, final int kind) {
        this.state = 0;
        this.kind = (short)kind;
        this.slotIndex = (short)slotIndex;
        this.count = (short)count;
    }
}
