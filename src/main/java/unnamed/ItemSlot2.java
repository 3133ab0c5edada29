/*
 * Tracks an item sprite's movement with a start point, a current point and per-step deltas of a
 * quarter of the distance, computed by arithmetic shift, which rounds toward negative infinity.
 */
package unnamed;

public final class ItemSlot2 {

	public int startX;

	public int startY;

	public int curX;
	public int curY;
	public int deltaX;
	public int deltaY;
	public int itemId;
	public Sprite sprite;

	public byte state;

	public ImageCacheEntry effect;
	public boolean finished = false;
	public long startTime = 0L;

	/**
	 * deltaX is a quarter of x - fromX; x 100 and fromX 20 give 20. curY starts at targetY while
	 * startY keeps y.
	 */
	public ItemSlot2(short itemId, short spriteId, int fromX, int y, int x, int targetY) {
		this.itemId = itemId;
		this.sprite = ItemDatabase.get(spriteId);
		this.startX = x;
		this.startY = y;
		this.curX = x;
		this.curY = targetY;
		this.deltaX = x - fromX >> 2;
		this.deltaY = 5;
	}

	public ItemSlot2(short itemId, short spriteId, int x, int y) {
		this.itemId = itemId;
		this.sprite = ItemDatabase.get(spriteId);
		this.curX = x;
		this.startX = x;
		this.curY = y;
		this.startY = y;
		this.state = 1;
	}

	/**
	 * Sets state 2 and recomputes the deltas from the start point; an offset of -5 gives a delta
	 * of -2.
	 */
	public final void moveTo(int x, int y) {
		this.curX = x;
		this.curY = y;
		this.deltaX = this.curX - this.startX >> 2;
		this.deltaY = this.curY - this.startY >> 2;
		this.state = 2;
	}
}
