/*
 * Holds a shape's current position, its target and its per-step deltas. The constructors and
 * moveTo set each delta to a quarter of the distance still to cover, and mode records which of
 * them set the motion up.
 */
package app.ui;

public final class Motion {

    public int id;

    public int targetX;

    public int x;

    public int y;

    public int deltaX;

    public int targetY;

    public int deltaY;

    public boolean done;

    public long startTime;

    public BuffRef shape;

    public byte mode;

    public TimedImage anim;

    /**
     * Starts at startY but already at the final x. deltaX is a quarter of x minus startX through
     * an arithmetic shift, so 100 from 20 gives 20; deltaY is a fixed 5 and mode stays 0.
     */
    public Motion(short id, short shape, int startX, int startY, int x, int y) {
        this.done = false;
        this.startTime = 0L;
        this.id = id;
        this.shape = ItemId.of(shape);
        this.targetX = x;
        this.x = x;
        this.targetY = y;
        this.y = startY;
        this.deltaX = x - startX >> 2;
        this.deltaY = 5;
    }

    /**
     * Stationary setup: position equals target and mode is 1.
     */
    public Motion(short id, short shape, int x, int y) {
        this.done = false;
        this.startTime = 0L;
        this.mode = 1;
        this.id = id;
        this.shape = ItemId.of(shape);
        this.targetX = x;
        this.x = x;
        this.targetY = y;
        this.y = y;
    }

    public final void moveTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        // The shift rounds toward negative infinity, so a distance of -3 gives -1 rather than 0.
        this.deltaX = this.targetX - this.x >> 2;
        this.deltaY = this.targetY - this.y >> 2;
        this.mode = 2;
    }
}
