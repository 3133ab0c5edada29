/*
 * The constructor fixes only header at 4 bytes and tileRows at 4 rows, with alpha at 0. The rows
 * of tileRows and every other array field start null until they are assigned.
 */
package bot;

import javax.microedition.lcdui.Image;

// sprite data model, public fields only
public final class SpriteData {
    public byte[] header;
    public Rect[] frames;
    public String title;
    public TileData[] animations;
    public Image[] images;
    public byte alpha;
    public byte[] extra;
    public byte frameCount;
    public byte[] palette;
    public short width;
    public byte[][] pixelRows;
    public int size;
    public byte[][] tileRows;
    public byte flipMode;
    public byte layer;
    
    public SpriteData() {
        header = new byte[4];
        alpha = 0;
        tileRows = new byte[4][];
    }
}
