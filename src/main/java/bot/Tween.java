package bot;

// position tween: moves from start towards current in steps of a quarter of the distance
public final class Tween {
    public int startValue;
    public int startY;
    public int currentValue;
    public int currentY;
    public int stepX;
    public int stepY;
    public int speed;
    public BuffRef curve; // resolved from the short id via ItemLookup.lookup
    public byte mode; // 1 = simple constructor, 2 = after setTarget
    public TimedImage owner;
    public boolean finished = false;
    public long startTime = 0l;

    public Tween(short speed, short curveId, int prevValue, int startY, int startValue, int currentY) {
        this.speed = speed;
        this.curve = ItemLookup.lookup(curveId);
        this.startValue = startValue;
        this.startY = startY;
        this.currentValue = startValue;
        this.currentY = currentY;
        // The shift applies after the subtraction and rounds down: a difference of -5 gives -2.
        // stepY is fixed at 5 and mode stays 0.
        this.stepX = startValue - prevValue >> 2;
        this.stepY = 5;
    }

    // holds position: start and current are the same
    public Tween(short speed, short curveId, int value, int currentY) {
        this.speed = speed;
        this.curve = ItemLookup.lookup(curveId);
        this.currentValue = value;
        this.startValue = value;
        this.currentY = currentY;
        this.startY = currentY;
        this.mode = 1;
    }

    // setTarget - sets a new target and recomputes the steps from the start position
    public final void setTarget(int targetX, int targetY) {
        this.currentValue = targetX;
        this.currentY = targetY;
        // Steps are measured from startValue and startY, not from the previous target. For
        // startValue 0 and targetX 10 the step is 2.
        this.stepX = targetX - this.startValue >> 2;
        this.stepY = targetY - this.startY >> 2;
        this.mode = 2;
    }
}
