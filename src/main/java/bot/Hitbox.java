package bot;

public final class Hitbox {
    public int x,y;
    public int hitFlags = 0;
    public byte dirMask = 0;
    public int ticks;
    /**
     * Last monster with id 202 found in GameCanvas.monsters when a Hitbox was
     * created.
     */
    public static BuffState target;

    /**
     * True when the point lies inside the current view (with 30 px of slack
     * below it) and target is null or not in state 8.
     */
    public final boolean isNearPlayer() {
        if (x < GameCanvas.viewX) return false; // left of view
        if (x > GameCanvas.viewX + GameCanvas.viewWidth) return false; // right of view
        if (y < GameCanvas.viewY) return false; // above view
        // The 30 px of slack applies only below the view.
        if (y > GameCanvas.viewY + GameCanvas.viewHeight + 30) return false; // below view
        return target == null || target.state != 8;
    }

    /**
     * The static target is overwritten for every id 202 match, so the last match wins. If there is
     * none, the previous target is kept.
     */
    public Hitbox(int x, int y) {
        this.x = x;
        this.y = y;
        for (int i = 0; i < GameCanvas.monsters.size(); i++) {
            BuffState bs = (BuffState) GameCanvas.monsters.elementAt(i);
            if (bs.id == 202) {
                target = bs;
            }
        }
    }
}
