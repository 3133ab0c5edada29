/*
 * On-screen joystick for touch input. update reads the pointer each call and turns a drag in the
 * lower-left area into one of five direction flags in Game.dirPressed. draw paints the pad at the
 * origin and the knob at the stick position. The first touch in the area becomes the pad origin,
 * and releasing the pointer returns the pad to its rest position.
 */
package app.auto;

public class VirtualJoystick {

    private int originX;
    private int originY;
    private int stickX;
    private int stickY;
    private int lastX;
    private int lastY;
    private boolean active;
    private static final int RADIUS = 28;
    private static final int MAX_DRAG = 50;

    public VirtualJoystick() {
        reset();
    }

    public final void update() {
        if (!Game.pointerDown) {
            reset();
            active = false;
            clearDirections();
            return;
        }

        int px = Game.pointerX;
        int py = Game.pointerY;

        // The joystick only reacts in the lower left part of the screen
        if (!(px <= (Game.screenWidth >> 1) - 100 && py >= (Game.screenHeight >> 1))) {
            active = false;
            clearDirections();
            return;
        }

        if (!active) {
            originX = stickX = px;
            originY = stickY = py;
            lastX = stickX;
            lastY = stickY;
        }

        active = true;

        int deltaX = px - originX;
        int deltaY = py - originY;
        int dist = MathUtil.distance(px, py, originX, originY);

        // Moves within 4 pixels on both axes return early and keep whatever directions were
        // already set.
        if (Math.abs(deltaX) <= 4 && Math.abs(deltaY) <= 4) {
            return;
        }

        int angle = MathUtil.atan2Angle(deltaX, deltaY);

        // Check if stick hit the edge
        if (!Game.hitRect(originX - RADIUS, originY - RADIUS, RADIUS * 2, RADIUS * 2)) {
            if (dist != 0) {
                stickX = deltaX * RADIUS / dist + originX;
                stickY = deltaY * RADIUS / dist + originY;
                lastX = stickX;
                lastY = stickY;
            } else {
                stickX = lastX;
                stickY = lastY;
            }
        } else {
            // Inside the radius the stick follows the pointer
            stickX = px;
            stickY = py;
        }

        clearDirections();

        // Angle bands: above 340 or up to 90 sets 6, 291 to 340 sets 3, 251 to 290 sets 2, 201 to
        // 250 sets 1, and 91 to 200 sets 4.
        if (angle > 340 || angle <= 90) {
            Game.dirPressed[6] = true;
        } else if (angle > 290) {
            Game.dirPressed[3] = true;
        } else if (angle > 250) {
            Game.dirPressed[2] = true;
        } else if (angle > 200) {
            Game.dirPressed[1] = true;
        } else {
            Game.dirPressed[4] = true;
        }
    }

    /**
     * Checks the same five flags that clearDirections resets.
     */
    public static boolean anyDirectionSet() {
        return Game.dirPressed[1]
                || Game.dirPressed[2]
                || Game.dirPressed[3]
                || Game.dirPressed[4]
                || Game.dirPressed[6];
    }

    private static void clearDirections() {
        Game.dirPressed[1] = false;
        Game.dirPressed[2] = false;
        Game.dirPressed[3] = false;
        Game.dirPressed[4] = false;
        Game.dirPressed[6] = false;
    }

    public final void draw(Graphics g) {
        if (Game2.padImage != null) {
            g.drawImage(Game2.padImage, originX, originY, 3);
        }
        if (Game2.stickImage != null) {
            g.drawImage(Game2.stickImage, stickX, stickY, 3);
        }
    }

    /**
     * The rest position is 50 pixels from the left edge and MAX_DRAG pixels above the bottom edge.
     */
    private void reset() {
        originX = 50;
        stickX = 50;
        originY = Game.screenHeight - MAX_DRAG;
        stickY = originY;
        lastX = stickX;
        lastY = stickY;
    }
}
