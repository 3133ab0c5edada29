package app.game;

// controls how the sprite moves toward its target position
public final class Tween {

    public int startX;         // start position X
    public int startY;         // start position Y
    public int targetX;        // target position X
    public int targetY;        // target position Y
    public int stepX;          // per-step movement X
    public int stepY;          // per-step movement Y
    public int id;             // tween ID
    public byte mode;          // movement mode
    public boolean finished;   // whether movement is complete
    public ImageCacheEntry owner;   // sprite being moved
    public BuffRef sprite;      // reference position
    public long startTime;     // animation start time

    /**
     * constructor for an effect that starts at (x, startY)
     *
     * @param id      effect ID
     * @param type    animation type
     * @param originX X used to compute the horizontal step
     * @param startY  starting Y
     * @param x       starting and target X
     * @param targetY target Y
     */
    public Tween(short id, short type, int originX, int startY, int x, int targetY) {
        // mode stays 0 here, while the other constructor sets 1 and setTarget sets 2.
        finished = false;
        startTime = 0L;
        this.id = id;
        sprite = ItemId.fromId(type);
        startX = x;
        this.startY = startY;
        targetX = x;
        this.targetY = targetY;
        // step: distance from origin divided by 4
        stepX = (x - originX) >> 2;
        // stepY is fixed at 5 whatever the distance to targetY.
        stepY = 5; // vertical animation speed (constant)
    }

    /**
     * constructor used when an effect starts directly at the destination position
     *
     * @param id    effect ID
     * @param type  animation type
     * @param x     final X position of effect
     * @param y     final Y position of effect
     */
    public Tween(short id, short type, int x, int y) {
        // stepX and stepY stay 0, since start and target are the same point.
        finished = false;
        startTime = 0L;
        this.id = id;
        sprite = ItemId.fromId(type); // get info from ItemId
        // start and target positions identical (already at destination)
        targetX = x;
        startX = x;
        targetY = y;
        startY = y;
        mode = 1; // mode 1: already positioned
    }

    /**
     * set new target position for this effect
     *
     * @param newX new target X position
     * @param newY new target Y position
     */
    public final void setTarget(int newX, int newY) {
        targetX = newX;
        targetY = newY;
        // compute step: distance divided by 4 (speed control)
        stepX = (targetX - startX) >> 2;
        stepY = (targetY - startY) >> 2;
        mode = 2; // mode 2: moving toward new target
    }

}
