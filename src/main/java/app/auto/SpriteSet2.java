/*
 * Data holder for a sprite set's metadata, pixel and mask bytes, images, frames and animations.
 * The constructor sets header to four bytes and paletteData to four empty slots.
 */
package app.auto;

import javax.microedition.lcdui.Image;

public final class SpriteSet2
{
	public String title;

	public byte[] extraData;

	public byte type;
	public byte subtype;
	public byte direction;
	public byte state;

	public short frameCount;

	public byte[] header;

	public byte[] pixels;
	public byte[][] masks;

	public int dataSize;

	public Image[] images;
	public TileData[] frames;
	public Rect[] animations;

	public byte[][] paletteData;

	public SpriteSet2()
	{
		state = 0;
		paletteData = new byte[4][];
		header = new byte[4];
	}
}
