/*
 * Manages short animated effects kept in the inherited effects list. The static spawners build an
 * Effect at a fixed point, at a point with a facing, or following a Player, and then append it.
 * Each tick, update advances the frame and removes the effect once its loop count runs out or its
 * expiry time passes. draw places the current frame at the effect's position, mirrored when
 * direction is not 1.
 */
package bot;

public final class Effect extends EffectHost {

    private EffectAnimation animation;
    private int frameIndex;
    private int x;
    private int y;
    private int direction = 1;
    private Player target;
    /**
     * Counts remaining full passes through the frames; it is used only while expiresAt is 0.
     */
    private short loops = 0;
    /**
     * Zero means the effect ends by loop count; any other value is a wall-clock deadline in
     * milliseconds that replaces the loop count.
     */
    private long expiresAt = 0L;

    public static void spawnEffect(int id, int x, int y, int loops) {
        Effect effect = new Effect();
        effect.animation = GameCanvas.animations[id];
        effect.x = x;
        effect.y = y;
        effect.loops = (short) loops;
        effects.addElement(effect);
    }

    public static void spawnEffectDirected(int id, int x, int y, int loops, byte direction) {
        Effect effect = new Effect();
        effect.animation = GameCanvas.animations[id];
        effect.x = x;
        effect.y = y;
        effect.loops = (short) loops;
        effect.direction = direction;
        effects.addElement(effect);
    }

    public static void spawnEffectOnActor(int id, Player target, int i) {
        Effect effect = new Effect();
        effect.animation = GameCanvas.animations[id];
        effect.target = target;
        effect.loops = (short) i;
        effects.addElement(effect);
    }

    public static void spawnTimedEffect(int id, Player target, int seconds) {
        Effect effect = new Effect();
        effect.animation = GameCanvas.animations[id];
        effect.target = target;
        // Computed in int arithmetic, so for example 3 seconds gives a deadline 3000 ms after now.
        effect.expiresAt = System.currentTimeMillis() + seconds * 1000;
        effects.addElement(effect);
    }

    public final void draw(GameGraphics g) {
        if (target != null) {
            x = target.x;
            y = target.y;
        }
        // The frame's dx is multiplied by direction, so with direction -1 an offset of 4 lands 4
        // pixels to the left of x.
        int px = x + animation.frames[frameIndex].dx * direction;
        int py = y + animation.frames[frameIndex].dy;
        if (!GameState.isVisible(px, py)) {
            return;
        }
        // Draw mode 0 is used for direction 1 and mode 2 for any other direction.
        Painter.drawFrame(g, animation.frames[frameIndex].spriteId, px, py, direction == 1 ? 0 : 2, 3);
    }

    public final void update() {
        if (expiresAt != 0L) {
            frameIndex += 1;
            if (frameIndex >= animation.frames.length) {
                frameIndex = 0;
            }
            if (System.currentTimeMillis() - expiresAt > 0L) {
                // An effect of animation type 120 clears GameState.skillActive when it ends.
                if (animation.type == 120) {
                    GameState.skillActive = false;
                }
                effects.removeElement(this);
            }
        } else {
            frameIndex += 1;
            if (frameIndex >= animation.frames.length) {
                // With loops 2 the frames play twice; with 0 or less they still play once, because
                // loops drops to -1 and the effect is removed.
                loops -= 1;
                if (loops <= 0) {
                    if (animation.type == 120) {
                        GameState.skillActive = false;
                    }
                    effects.removeElement(this);
                } else {
                    frameIndex = 0;
                }
            }
        }
        // On every 11th frame, an effect attached to a player who is neither the current player
        // nor in GameCanvas.players is dropped.
        if (GameState.frameCounter % 11 == 0
                && !(target == null || target == Player.current() || GameCanvas.players.contains(target))) {
            effects.removeElement(this);
        }
    }
}
