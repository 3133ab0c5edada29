/*
 * A plain holder of per-tile id, flag, layer and attribute arrays.
 */
package app.game;

public final class TileData {
    public short[] tileIds;
    public short[] tileFlags;
    public byte[] layerA;
    public byte[] layerB;
    public byte[] attributes;

    public TileData() {
    }
}
