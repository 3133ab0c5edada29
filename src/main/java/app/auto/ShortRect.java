/*
 * Mutable rectangle whose position and size are stored as 16-bit shorts.
 */
package app.auto;

public final class ShortRect
{
	public short x, y, w, h;

	public ShortRect(short x, short y, short w, short h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
