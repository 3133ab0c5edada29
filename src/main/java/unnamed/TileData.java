/*
 * Plain holder of short coordinate arrays and byte arrays, without logic.
 */
package unnamed;

public final class TileData {
    public short[] xs;
    public short[] ys;
    public byte[] ids;
    public byte[] flags;
    public byte[] data;
}
