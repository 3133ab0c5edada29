/*
 * Holds a sprite's movement: start point, current point, per-step deltas and a mode. The
 * four-argument constructor places it at a fixed point with mode 1; setTarget moves it to a new
 * point with steps of a quarter of the distance and mode 2.
 */
package app.auto;

public final class Movement
{
	public int type;
	public BuffRef sprite;

	public boolean done;

	public int startX;
	public int startY;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public byte mode;
	public TimedImage owner;
	public long startTime;

	public Movement(short ref, short imageId, int id, int y, int x, int y2)
	{
		done = false;
		this.startTime = 0;
		this.type = ref;
		this.sprite = ItemId.find(imageId);
		this.startX = x;
		this.startY = y;
		this.x = this.startX;
		this.y = y2;
		// Subtraction binds tighter than >>, so the step is a quarter of (startX - id): startX 100
		// and id 20 give 20.
		this.dx = this.startX - id >> 2;

		this.dy = 5;
	}

	public Movement(short ref, short imageId, int x, int y)
	{
		done = false;
		this.startTime = 0;
		this.type = ref;
		this.sprite = ItemId.find(imageId);
		this.x = x;
		this.startX = this.x;
		this.y = y;
		this.startY = this.y;
		mode = 1;
	}

	public final void setTarget(int x, int y)
	{
		this.x = x;
		this.y = y;
		// An arithmetic shift rounds toward negative infinity: a distance of 10 gives 2, and -10
		// gives -3.
		dx = this.x - startX >> 2;
		dy = this.y - startY >> 2;
		mode = 2;
	}
}
