package game.core;

// Một đối tượng đang được dịch chuyển/vẽ trên màn hình.
public final class ActorMove {
    public int id;

    public BuffRef frameSet;

    public TimedImage anim;

    // x ban đầu (khi dịch chuyển).
    public int startX;
    // y ban đầu (khi dịch chuyển).
    public int startY;

    // x đích (khi dịch chuyển).
    public int targetX;
    // y đích (khi dịch chuyển).
    public int targetY;

    // Mỗi tick cần tăng bao nhiêu (tốc độ dịch chuyển).
    public int dx;
    public int dy;

    // Chế độ dịch chuyển.
    public byte mode;

    public boolean done = false;

    public long startTime = 0L;

    /**
     * Start y comes from y, and the target comes from startX and startY. dx is a quarter of startX
     * - x via shift, e.g. 100 - 20 gives 20. mode stays 0.
     */
    public ActorMove(short id, short itemKey, int x, int y, int startX, int startY) {
        this.id = id;
        this.frameSet = ItemTable.lookup(itemKey);
        this.startX = startX;
        this.startY = y;
        this.targetX = startX;
        this.targetY = startY;
        this.dx = startX - x >> 2;
        this.dy = 5;
    }

    /**
     * Stationary at (x, y): mode is 1, and dx and dy stay 0.
     */
    public ActorMove(short id, short itemKey, int x, int y) {
        this.id = id;
        this.frameSet = ItemTable.lookup(itemKey);
        this.targetX = targetX = x;
        this.startX = x;
        this.targetY = targetY = y;
        this.startY = y;
        this.mode = 1;
    }

    /**
     * The step is a quarter of the distance from the start, rounding down, e.g. -10 >> 2 gives -3.
     */
    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.dx = x - this.startX >> 2;
        this.dy = y - this.startY >> 2;
        this.mode = 2;
    }
}
