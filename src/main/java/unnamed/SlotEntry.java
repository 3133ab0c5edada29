/*
 * Plain holder of a short id and two byte values, all zero until assigned.
 */
package unnamed;

public final class SlotEntry {
    public short id;
    public byte kind;
    public byte level;
}
