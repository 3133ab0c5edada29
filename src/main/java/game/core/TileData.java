package game.core;

/**
 * Holds five public arrays of offsets, types, heights and colors, with no behavior.
 */
public final class TileData {
    public short[] xOffsets;
    public short[] yOffsets;
    public byte[] types;
    public byte[] heights;
    public byte[] colors;
}
