/*
 * Plain holder for tile ids, flags, heights, layers and colors stored as arrays.
 */
package bot;

public final class TileData {

    public short[] tileIds;
    public short[] tileFlags;
    public byte[] heights;
    public byte[] layers;
    public byte[] colors;
}
