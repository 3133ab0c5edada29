/*
 * Plain holder of a short id plus kind and level bytes.
 */
package app.auto;

public final class SlotData {
    public short id;
    public byte kind;
    public byte level;
}
