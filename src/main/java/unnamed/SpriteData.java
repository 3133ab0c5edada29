/*
 * Plain container for one sprite's images, rectangles, frames and raw byte data, with four layer
 * slots preallocated and loadState starting at 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteData {

	public byte kind;
	
	public Image []images;
	public Rect []rects;
	public short id;
	public byte mode;
	public TileData []frames;
	public byte[] rawData;
	public byte[] extraData;
	public byte[][] frameData;
	public byte[][] layerData = new byte[4][];
	public byte[] layerFlags = new byte[4];
	public byte loadState = 0;
	public int size;
	public byte frameCount;
	public String name;
}
