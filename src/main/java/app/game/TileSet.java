package app.game;

import javax.microedition.lcdui.Image;

public final class TileSet {

    // frame pixel buffer
    public byte[] pixels;

    // pixel offsets per layer
    public byte[] offsets = new byte[4];

    // row pixel-index table
    public byte[][] rows;

    // index reference table
    public byte[] indices;

    // bit-value buffers
    public byte[][] parts = new byte[4][];

    // sub-frame rect array and tile information
    public Rect[] frames;
    public TileData[] animations;

    // frame images
    public Image[] images;

    // compression / logic mode
    public byte mode = 0;

    // frame width / height
    public byte width;
    /**
     * Frame width and height are signed bytes, so each is at most 127.
     */
    public byte height;

    // bit layers per pixel
    public byte layers;

    public int size;               // total byte count from header
    public String title;
    public short tileCount;            // number of frames in this tile set

}
