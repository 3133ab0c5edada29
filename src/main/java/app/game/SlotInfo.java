/*
 * Plain holder of an id with byte level and quality.
 */
package app.game;

public final class SlotInfo
{
    public short id;
    public byte level;
    public byte quality;
}
