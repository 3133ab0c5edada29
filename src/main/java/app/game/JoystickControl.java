/*
 * Turns a finger held in the lower left part of the screen into one of five direction flags in
 * GameCanvas.directions, and keeps the positions of a base and a stick image for draw. The base
 * appears where the drag starts, the stick follows the finger within 28 px of it, and the finger's
 * angle from the base picks the flag. update reads the pointer state on each call. A release puts
 * the base back at its rest spot, and a release or a touch outside the zone clears the flags.
 */
package app.game;

public class JoystickControl {

    public JoystickControl() {
        this.reset();
    }

    /**
     * Rest position is 50 px from the left and 50 px above the bottom edge, with the stick centred
     * on the base.
     */
    private void reset() {
        this.originX = 50;
        this.posX = 50;
        this.posY = this.originY = GameCanvas.screenHeight - 50;
        this.targetX = this.posX;
        this.targetY = this.posY;
    }

    public final void update() {
        if (!GameCanvas.pointerHeld) {
            this.reset();
            this.dragging = false;
            JoystickControl.clearDirections();
            return;
        }
        int touchX = GameCanvas.pointerX;
        int touchY = GameCanvas.pointerY;
        // only the lower left part of the screen steers
        if (touchX > (GameCanvas.screenWidth >> 1) - 100 || touchY < GameCanvas.screenHeight >> 1) {
            this.dragging = false;
            JoystickControl.clearDirections();
            return;
        }
        // The first touch in the zone moves the base there, so the stick starts centred under the
        // finger.
        if (!this.dragging) {
            this.posX = touchX;
            this.originX = touchX;
            this.posY = touchY;
            this.originY = touchY;
            this.targetX = this.posX;
            this.targetY = this.posY;
        }
        this.dragging = true;
        int dx = touchX - this.originX;
        int dy = touchY - this.originY;
        int distance = TrigMath.distance(touchX, touchY, this.originX, this.originY);
        // Within 4 px on both axes nothing changes, so the flags from the last update stay set.
        if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
            return;
        }
        int angle = TrigMath.atan2Degrees(dx, dy);
        // Outside the 56 px square, the stick is pulled onto a 28 px circle around the base.
        // Example: dx 60, dy 80 and distance 100 give an offset of (16, 22) after integer
        // division. Inside the square, the stick follows the finger.
        if (!GameCanvas.pointerIn(this.originX - 28, this.originY - 28, 56, 56)) {
            if (distance != 0) {
                this.posX = 28 * dx / distance + this.originX;
                this.posY = 28 * dy / distance + this.originY;
                this.targetX = this.posX;
                this.targetY = this.posY;
            } else {
                this.posX = this.targetX;
                this.posY = this.targetY;
            }
        } else {
            this.posX = touchX;
            this.posY = touchY;
        }
        JoystickControl.clearDirections();
        // One flag is set per update by angle sector: above 340 or up to 90 gives 6, 291 to 340
        // gives 3, 251 to 290 gives 2, 201 to 250 gives 1, and 91 to 200 gives 4.
        if (angle > 340 || angle <= 90) {
            GameCanvas.directions[6] = true;
        } else if (angle > 290) {
            GameCanvas.directions[3] = true;
        } else if (angle > 250) {
            GameCanvas.directions[2] = true;
        } else if (angle > 200) {
            GameCanvas.directions[1] = true;
        } else {
            GameCanvas.directions[4] = true;
        }
    }

    public static boolean isSteering() {
        // True while any of the five flags that update sets is on.
        return GameCanvas.directions[1] || GameCanvas.directions[2] || GameCanvas.directions[3] || GameCanvas.directions[4] || GameCanvas.directions[6];
    }

    private static void clearDirections() {
        GameCanvas.directions[1] = false;
        GameCanvas.directions[2] = false;
        GameCanvas.directions[3] = false;
        GameCanvas.directions[4] = false;
        GameCanvas.directions[6] = false;
    }

    public final void draw(GraphicsCanvas g) {
        if (ActorList.baseImage != null) {
            // Anchor 3 centres each image on its point.
            g.drawImage(ActorList.baseImage, originX, originY, 3);
        }
        if (ActorList.stickImage != null) {
            g.drawImage(ActorList.stickImage, posX, posY, 3);
        }
    }
    private int originX;
    private int originY;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private boolean dragging;
}
