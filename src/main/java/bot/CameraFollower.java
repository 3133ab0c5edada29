/*
 * Moves a tracking point (curX, curY) toward the player's current mob or player target and draws
 * it with a sprite picked by direction. follow() runs once per call: it refreshes the aim point,
 * eases the point toward it, and calls reset() once there is no target, the cooldown runs out or
 * the point enters the target's box. draw() reads the same fields.
 */
package bot;

public final class CameraFollower {
    /**
     * Decremented on each follow() call before it is tested. While it is 0, its initial value,
     * follow() resets at once. With cooldown 3 the point moves on three calls, and the third call
     * also resets.
     */
    public int cooldown;

    public int curX = 0;

    public int curY = 0;

    private int targetX;

    private int targetY;

    private int velocityX;

    private int velocityY;

    /**
     * Carries the fractional remainder between steps; masking with 0xF after each step keeps it in
     * 0..15.
     */
    private int accumX;

    private int accumY;

    private Player target;

    private TileMap map;

    /**
     * Indexed by draw()'s direction frame (0..15) to choose an entry of map.frames.
     */
    private static byte[] bounceOffsets = {
            0,
            1,
            2,
            1,
            0,
            1,
            2,
            1,
            0,
            1,
            2,
            1,
            0,
            1,
            2,
            1,
            0,
            1,
            2,
            1,
            0,
            1,
            2,
            1,
            0
    };

    /**
     * Consecutive pairs bound 17 intervals searched by draw(); the last one (345..370) folds back
     * onto frame 0.
     */
    private static int[] angleBounds = {
            0,
            15,
            37,
            52,
            75,
            105,
            127,
            142,
            165,
            195,
            217,
            232,
            255,
            285,
            307,
            322,
            345,
            370
    };

    /**
     * Indexed by the same direction frame; its value is passed to Painter.draw with the chosen
     * image.
     */
    private static int[] frameIndexMap = {
            0,
            0,
            0,
            7,
            6,
            6,
            6,
            2,
            2,
            3,
            3,
            4,
            5,
            5,
            5,
            1
    };

    {
        this.map = null;
        this.cooldown = 0;
    }

    public CameraFollower(Player target, TileMap map) {
        this.target = target;
        this.map = map;
    }

    public final void follow() {
        if (this.target.mobTarget != null || this.target.playerTarget != null) {
            if (this.target.mobTarget != null) {
                this.targetX = this.target.mobTarget.x;
                this.targetY = this.target.mobTarget.y - this.target.mobTarget.height / 4;
            } else if (this.target.playerTarget != null) {
                this.targetX = this.target.playerTarget.x;
                this.targetY = this.target.playerTarget.y - this.target.playerTarget.height / 4;
            }

            // calculate distance to target
            int dx = this.targetX - this.curX;
            int dy = this.targetY - this.curY;
            // A sum under 60 lowers the shift to 3, halving the divisor so each step covers more
            // of the remaining gap.
            int shift = 4;
            if (dx + dy < 60) {
                shift = 3;
            } else if (dx + dy < 30) {
                shift = 2;
            }

            if (this.curX != this.targetX) {
                // Gaps of 1 to 4 pixels snap straight onto the target instead of easing.
                if (dx > 0 && dx < 5) {
                    this.curX = this.targetX;
                } else if (dx < 0 && dx > -5) {
                    this.curX = this.targetX;
                } else {
                    // Step = (gap * 4 + carry) >> shift. With gap 10, shift 3 and carry 0, this
                    // gives 40 >> 3 = 5 pixels and keeps 40 & 15 = 8 as carry.
                    this.velocityX = this.targetX - this.curX << 2;
                    this.accumX += this.velocityX;
                    this.curX += this.accumX >> shift;
                    this.accumX &= 0xF;
                }
            }

            if (this.curY != this.targetY) {
                if (dy > 0 && dy < 5) {
                    this.curY = this.targetY;
                } else if (dy < 0 && dy > -5) {
                    this.curY = this.targetY;
                } else {
                    this.velocityY = this.targetY - this.curY << 2;
                    this.accumY += this.velocityY;
                    this.curY += this.accumY >> shift;
                    this.accumY &= 0xF;
                }
            }

            // bounding box
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            if (this.target.mobTarget != null) {
                minX = this.targetX - this.target.mobTarget.width / 4;
                maxX = this.targetX + this.target.mobTarget.width / 4;
                minY = this.targetY - this.target.mobTarget.height / 4;
                maxY = this.targetY + this.target.mobTarget.height / 4;
            } else if (this.target.playerTarget != null) {
                minX = this.targetX - this.target.playerTarget.width / 4;
                maxX = this.targetX + this.target.playerTarget.width / 4;
                minY = this.targetY - this.target.playerTarget.height / 4;
                maxY = this.targetY + this.target.playerTarget.height / 4;
            }

            // Because the decrement comes first, a cooldown reaching 0 on this call ends following
            // right away.
            if (this.cooldown > 0) {
                this.cooldown--;
            }

            // keep following while the cooldown runs and the box is not reached
            if (this.cooldown != 0 && (this.curX < minX || this.curX > maxX || this.curY < minY || this.curY > maxY)) {
                return;
            }
        }

        this.reset();
    }

    /**
     * Clears moveTarget, zeroes all tracking state including the drawn point, stops the player
     * and, if followEnabled is set, calls followTarget().
     */
    private void reset() {
        this.target.moveTarget = null;
        this.accumY = 0;
        this.accumX = 0;
        this.velocityY = 0;
        this.velocityX = 0;
        this.targetY = 0;
        this.targetX = 0;
        this.curY = 0;
        this.curX = 0;
        this.target.stopMoving();
        if (this.target.followEnabled) {
            this.target.followTarget();
        }
    }

    public final void draw(Graphics k) {
        int angle = TrigMath.atan2Angle(this.targetX - this.curX, -(this.targetY - this.curY));
        int frame = 0;

        for (int i = 0; i < angleBounds.length - 1; i++) {
            if (angle >= angleBounds[i] && angle <= angleBounds[i + 1]) {
                // A value on a shared bound takes the lower interval; an angle outside every
                // interval leaves frame 0.
                frame = i >= 16 ? 0 : i;
                break;
            }
        }

        // Any exception while drawing is swallowed, so a failed draw only skips this frame.
        try {
            Painter.draw(k, this.map.frames[bounceOffsets[frame]], this.curX, this.curY, frameIndexMap[frame], 3);
        } catch (Exception ex) {
        }
    }
}
