package game.core;

import javax.microedition.lcdui.Image;

/**
 * Data holder for sprite images, frame rectangles and parts with raw byte data. buffers starts
 * with four empty slots and bytes with four zeros, for callers to fill.
 */
public final class SpriteData2 {
    public int size;
    public Image[] images;
    public Rect[] frames;
    public TileData[] parts;

    public byte[] data;

    public byte[][] dataSets;

    public byte kind;

    public byte[][] buffers = new byte[4][];

    public byte flagA;
    public byte flagB;
    public byte flagC = 0;

    public byte[] bytes = new byte[4];

    public short code;

    public String title;

    public byte[] buffer;
}
