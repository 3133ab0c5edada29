/*
 * Tracks a virtual thumb stick from the pointer. Each frame, update anchors the base where a drag
 * begins, in the lower-left part of the screen. It moves the knob with the pointer, limited to 28
 * px from the base, then sets one of the shared gesture flags in Game from the value of
 * Geometry.length(dx, dy). draw renders the base and knob images at the stored positions, and
 * isSwiping reports whether any of the five flags is set.
 */
package unnamed;

public class SwipeGesture {
    private int startX;
    private int startY;
    private int curX;
    private int curY;
    private int lastX;
    private int lastY;
    private boolean dragging;

    public SwipeGesture() {
        reset();
    }

    private void reset() {
        // Parks both the base and the knob 50 px from the left and bottom edges.
        startX = 50;
        curX = 50;
        curY = startY = Game.screenHeight - 50;
        lastX = curX;
        lastY = curY;
    }

    public final void update() {
        if (!Game.pointerActive) {
            reset();
            dragging = false;
            clearFlags();
            return;
        }
        int pointerX = Game.pointerX;
        int pointerY = Game.pointerY;
        // only the lower-left area of the screen acts as the virtual stick
        if (pointerX > (Game.screenWidth >> 1) - 100 || pointerY < Game.screenHeight >> 1) {
            dragging = false;
            clearFlags();
            return;
        }
        // The first frame of a drag anchors the base and knob under the pointer.
        if (!dragging) {
            curX = pointerX;
            startX = pointerX;
            curY = pointerY;
            startY = pointerY;
            lastX = curX;
            lastY = curY;
        }
        dragging = true;
        int dx = pointerX - startX;
        int dy = pointerY - startY;
        int dist = Geometry.distance(pointerX, pointerY, startX, startY);
        // In the 4 px dead zone the method returns early, so flags from the previous frame stay
        // set.
        if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            return;
        }

        int mag = Geometry.length(dx, dy);
        // Outside the 56x56 box around the base, the knob is pushed 28 px along the pointer
        // direction: dx 60, dy 0, dist 60 gives curX = startX + 28. The zero check guards the
        // division.
        if (!Game.isPointerIn(startX - 28, startY - 28, 56, 56)) {
            if (dist != 0) {
                curX = startX + (dx * 28) / dist;
                curY = startY + (dy * 28) / dist;
                lastX = curX;
                lastY = curY;
            } else {
                curX = lastX;
                curY = lastY;
            }
        } else {
            curX = pointerX;
            curY = pointerY;
        }
        clearFlags();
        // Values above 340 or at most 90 set flag 6. Within that range, the bands are 290-340 for
        // flag 3, 250-290 for flag 2, 200-250 for flag 1 and 90-200 for flag 4, so exactly one
        // flag is set.
        if (mag > 340 || mag <= 90) {
            Game.gestureFlags[6] = true;
            return;
        }
        if (mag > 290)
            Game.gestureFlags[3] = true;
        else if (mag > 250)
            Game.gestureFlags[2] = true;
        else if (mag > 200)
            Game.gestureFlags[1] = true;
        else
            Game.gestureFlags[4] = true;
    }

    public static boolean isSwiping() {
        return Game.gestureFlags[1] || Game.gestureFlags[2] || Game.gestureFlags[3] || Game.gestureFlags[4] || Game.gestureFlags[6];
    }

    private static void clearFlags() {
        Game.gestureFlags[1] = false;
        Game.gestureFlags[2] = false;
        Game.gestureFlags[3] = false;
        Game.gestureFlags[4] = false;
        Game.gestureFlags[6] = false;
    }

    public final void draw(Graphics g) {
        if (AnimationTable.startImage != null)
            g.drawImage(AnimationTable.startImage, startX, startY, 3);
        if (AnimationTable.cursorImage != null)
            g.drawImage(AnimationTable.cursorImage, curX, curY, 3);
    }
}
