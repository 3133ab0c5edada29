package bot;

/**
 * Virtual joystick drag controller.
 *
 * Touch inside the bottom-left area of the screen.
 * The base anchor is placed at the touch point.
 * The cursor follows within a 28px radius and steers the player.
 */
public class DragController {

    private int anchorX;     // base position X
    private int anchorY;     // base position Y
    private int targetX;     // cursor position X
    private int targetY;     // cursor position Y
    private int lastTargetX;
    private int lastTargetY;
    private boolean dragging; // whether we're in drag mode

    public DragController() {
        resetPosition();
    }

    private void resetPosition() {
        anchorX = 50;
        targetX = 50;
        // The rest position is 50 px from the left edge and 50 px above the bottom.
        targetY = anchorY = GameState.screenHeight - 50;
        lastTargetX = targetX;
        lastTargetY = targetY;
    }

    /**
     * Update drag state from touch input.
     */
    public final void update() {
        if (!GameState.pointerHeld) {
            // Pointer released — reset everything
            resetPosition();
            dragging = false;
            clearSteerFlags();
            return;
        }

        int ptrX = GameState.pointerX;
        int ptrY = GameState.pointerY;

        // Touch outside the bottom-left area → not our area
        if (ptrX > (GameState.screenWidth >> 1) - 100 || ptrY < GameState.screenHeight >> 1) {
            dragging = false;
            clearSteerFlags();
            return;
        }

        // First touch → anchor at this point
        if (!dragging) {
            targetX = ptrX;
            anchorX = ptrX;
            targetY = ptrY;
            anchorY = ptrY;
            lastTargetX = targetX;
            lastTargetY = targetY;
        }
        dragging = true;

        // Delta from anchor to current pointer
        int deltaX = ptrX - anchorX;
        int deltaY = ptrY - anchorY;

        // Distance and angle
        int distance = TrigMath.distance(ptrX, ptrY, anchorX, anchorY);
        // Inside the 4 px deadzone the cursor and the previous steering flags are left unchanged.
        if (Math.abs(deltaX) <= 4 && Math.abs(deltaY) <= 4) {
            return; // deadzone
        }
        int angle = TrigMath.atan2Angle(deltaX, deltaY);

        // Clamp cursor within 28px radius
        if (GameState.pointerIn(anchorX - 28, anchorY - 28, 56, 56)) {
            // Inside radius — cursor follows pointer directly
            targetX = ptrX;
            targetY = ptrY;
        } else {
            // Outside radius — clamp to 28px
            if (distance != 0) {
                // The delta is scaled to 28 px along the same direction, truncating. For example,
                // (60, 80) at distance 100 gives (16, 22).
                targetX = deltaX * 28 / distance + anchorX;
                targetY = deltaY * 28 / distance + anchorY;
                lastTargetX = targetX;
                lastTargetY = targetY;
            } else {
                targetX = lastTargetX;
                targetY = lastTargetY;
            }
        }

        // Steer based on angle
        clearSteerFlags();
        // The bands are: above 340 or up to 90 gives 6, 291-340 gives 3, 251-290 gives 2, 201-250
        // gives 1, and 91-200 gives 4.
        if (angle > 340 || angle <= 90) {
            GameState.steer[6] = true;
        } else if (angle > 290) {
            GameState.steer[3] = true;
        } else if (angle > 250) {
            GameState.steer[2] = true;
        } else if (angle > 200) {
            GameState.steer[1] = true;
        } else {
            GameState.steer[4] = true;
        }
    }

    /**
     * These are the only steer indices this class writes.
     */
    public static boolean isSteering() {
        return GameState.steer[1] || GameState.steer[2]
                || GameState.steer[3] || GameState.steer[4]
                || GameState.steer[6];
    }

    private static void clearSteerFlags() {
        GameState.steer[1] = false;
        GameState.steer[2] = false;
        GameState.steer[3] = false;
        GameState.steer[4] = false;
        GameState.steer[6] = false;
    }

    public final void paint(Graphics k) {
        if (GameCanvas.cursorImage != null) {
            k.drawImage(GameCanvas.cursorImage, anchorX, anchorY, 3);
        }
        if (GameCanvas.targetImage != null) {
            k.drawImage(GameCanvas.targetImage, targetX, targetY, 3);
        }
    }
}
