/*
 * Plain data holder for a sprite: images, frame rectangles, raw byte data and parts. Only buffers
 * and offsets are allocated up front, four entries each.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class SpriteSet {

    public byte padding = 0;

    public byte state;

    public byte frameCount;

    public byte[][] pixels;

    public Image[] images;

    public String name;

    public short width;

    public Rect[] frames;

    public byte[] data;

    public byte[][] buffers = new byte[4][];

    public byte[] offsets = new byte[4];

    public int size;

    public SpriteData[] parts;

    public byte[] extra;

    public byte layer;
}
