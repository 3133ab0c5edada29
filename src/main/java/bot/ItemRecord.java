/*
 * Holds three short values and two byte fields; the constructor casts its int arguments to short,
 * so values outside the short range wrap.
 */
package bot;

public final class ItemRecord {
    public short lastValue;
    public short firstValue;
    public short secondValue;
    public byte flags;
    public byte mode = 0;

    public ItemRecord(int first, int second, int last) {
        this.lastValue = (short) last;
        this.firstValue = (short) first;
        this.secondValue = (short) second;
    }
}
