package app.auto;

/**
 * Vật chứa năm mảng song song, mỗi phần tử nói về một ô.
 */
public final class TileData {

    /**
     * Index i in every array refers to the same tile, so all five arrays must have equal length.
     */
    public short[] xs;
    public short[] ys;
    public byte[] flags;
    public byte[] types;
    public byte[] data;
}
