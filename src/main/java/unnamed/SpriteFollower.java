/*
 * Moves a point smoothly toward an actor's sprite, or else its linked object, aiming a quarter of
 * its height above the anchor. update eases the position a fraction of the remaining distance each
 * call, and snaps once within 4 pixels. Following ends through reset, which stops the actor and
 * clears all state, when the cooldown runs out, when the point enters a box around the target, or
 * when the actor has neither object. draw picks a frame and orientation from the angle still to
 * travel.
 */
package unnamed;

public final class SpriteFollower {
    private Actor target;
    public int posX;
    public int posY;
    private int targetX;
    private int targetY;
    private int velX;
    private int velY;
    private int fracX;
    private int fracY;
    public int cooldown;
    private SpriteSet sprites;
    private static byte[] frameSeq;
    private static int[] angleThresholds;
    private static int[] spriteIndexByAngle;

    static {
        SpriteFollower.frameSeq = new byte[] { 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0 };
        // Seventeen angle ranges; the last, 345 to 370, is treated as range 0 so it shares the
        // first range's entries.
        SpriteFollower.angleThresholds = new int[] { 0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370 };
        SpriteFollower.spriteIndexByAngle = new int[] { 0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1 };
    }

    public SpriteFollower(final Actor target, final SpriteSet sprites) {
        this.sprites = null;
        this.cooldown = 0;
        this.target = target;
        this.sprites = sprites;
    }

    public final void update() {
        if (this.target.sprite != null || this.target.linked != null) {
            if (this.target.sprite != null) {
                this.targetX = this.target.sprite.x;
                this.targetY = this.target.sprite.y - this.target.sprite.height / 4;
            } else if (this.target.linked != null) {
                this.targetX = this.target.linked.x;
                this.targetY = this.target.linked.y - this.target.linked.height / 4;
            }
            final int dx = this.targetX - this.posX;
            final int dy = this.targetY - this.posY;
            // fixed-point easing: a larger shift moves more slowly
            int shift = 4;
            // The shift is chosen from the distance before moving: shift 4 moves a quarter of the
            // gap per call and shift 3 half. For example, with dx 40, dy 30 and fracX 0, the sum
            // 70 gives shift 4, fracX becomes 160, posX grows by 10 and fracX keeps 160 & 15 = 0.
            if (dx + dy < 60) {
                shift = 3;
            } else if (dx + dy < 30) {
                shift = 2;
            }
            if (this.posX != this.targetX) {
                if (dx > 0 && dx < 5) {
                    this.posX = this.targetX;
                } else if (dx < 0 && dx > -5) {
                    this.posX = this.targetX;
                } else {
                    this.velX = this.targetX - this.posX << 2;
                    this.fracX += this.velX;
                    this.posX += this.fracX >> shift;
                    // Only the low four bits stay as the fraction, so remainders build up into
                    // whole pixels over later calls.
                    this.fracX &= 15;
                }
            }
            if (this.posY != this.targetY) {
                if (dy > 0 && dy < 5) {
                    this.posY = this.targetY;
                } else if (dy < 0 && dy > -5) {
                    this.posY = this.targetY;
                } else {
                    this.velY = this.targetY - this.posY << 2;
                    this.fracY += this.velY;
                    this.posY += this.fracY >> shift;
                    this.fracY &= 15;
                }
            }
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            if (this.target.sprite != null) {
                // The target box spans a quarter of the object's width and height on each side of
                // the target point.
                minX = this.targetX - this.target.sprite.width / 4;
                maxX = this.targetX + this.target.sprite.width / 4;
                minY = this.targetY - this.target.sprite.height / 4;
                maxY = this.targetY + this.target.sprite.height / 4;
            } else if (this.target.linked != null) {
                minX = this.targetX - this.target.linked.width / 4;
                maxX = this.targetX + this.target.linked.width / 4;
                minY = this.targetY - this.target.linked.height / 4;
                maxY = this.targetY + this.target.linked.height / 4;
            }
            // When the cooldown reaches 0 or the point is inside the box, the method falls through
            // to reset.
            if (this.cooldown > 0) {
                --this.cooldown;
            }
            // keep following while the cooldown runs and the target box is not reached
            if (this.cooldown != 0 && (this.posX < minX || this.posX > maxX || this.posY < minY || this.posY > maxY)) {
                return;
            }
        }
        this.reset();
    }

    private void reset() {
        this.target.pathTarget = null;
        this.fracY = 0;
        this.fracX = 0;
        this.velY = 0;
        this.velX = 0;
        this.targetY = 0;
        this.targetX = 0;
        this.posY = 0;
        this.posX = 0;
        // The position is zeroed before the actor is stopped, so following again starts easing
        // from the origin.
        this.target.stop();
        if (this.target.needsReset) {
            this.target.refresh();
        }
    }

    public final void draw(final Graphics g) {
        // The y difference is negated because screen y grows downward. Bounds are inclusive and
        // the first match wins, so an angle of 15 picks range 0; an angle of 100 picks range 4,
        // giving frame frameSeq[4] = 0 and spriteIndexByAngle[4] = 6.
        final int angle = MathUtil.angle(this.targetX - this.posX, -(this.targetY - this.posY));
        int n = 0;
        for (int i = 0; i < SpriteFollower.angleThresholds.length - 1; ++i) {
            if (angle >= SpriteFollower.angleThresholds[i] && angle <= SpriteFollower.angleThresholds[i + 1]) {
                n = ((i >= 16) ? 0 : i);
                break;
            }
        }
        // Any exception while drawing is caught and ignored, so that call simply draws nothing.
        try {
            SpriteDrawer.draw(g, this.sprites.frames[SpriteFollower.frameSeq[n]], this.posX, this.posY, SpriteFollower.spriteIndexByAngle[n], 3);
        } catch (Exception ex) {}
    }
}
