/*
 * Holds a position together with baseY, the starting y, plus a step of 3 and a moving flag that
 * starts false.
 */
package app.ui;

public final class Timer {

    public int step;

    public int y;

    public int x;

    public int baseY;

    public boolean moving;

    public Timer(int x, int y) {
        this.step = 3;
        this.x = x;
        this.y = y;
        this.baseY = y;
        this.moving = false;
    }
}
