/*
 * Plays one animation from a shared FrameSet at a fixed point or on a player, kept in the shared
 * effects list. Each update advances one frame. An effect with an expiry time loops until that
 * time; otherwise it runs its loop count, then removes itself. draw offsets the current frame from
 * the anchor, which follows the target when there is one, and mirrors it by facing. Effects on
 * players who left the actor list are also dropped.
 */
package app.game;

public final class SpriteEffect extends EffectBase {
    private FrameSet frameSet;
    private int frameIndex;
    private int x;
    private int y;
    /**
     * 1 draws unflipped. Any other value draws the flipped image and multiplies the frame's x
     * offset, so -1 turns dx 6 into -6.
     */
    private int facing = 1;
    private PlayerState target;
    /**
     * Remaining passes; it is decremented after each pass and checked for at most 0, so both 0 and
     * 1 give a single pass.
     */
    private short loops = 0;
    /**
     * A nonzero value switches update to time-based removal.
     */
    private long expireTime = 0L;

    public SpriteEffect() {
    }

    public static void spawnAt(int frameSetIndex, int x, int y, int loops) {
        SpriteEffect effect = new SpriteEffect();
        effect.frameSet = ActorList.frameSets[frameSetIndex];
        effect.x = x;
        effect.y = y;
        effect.loops = (short)loops;
        EffectBase.effects.addElement(effect);
    }

    public static void spawnFacing(int frameSetIndex, int x, int y, int loops, byte facing) {
        SpriteEffect effect = new SpriteEffect();
        effect.frameSet = ActorList.frameSets[frameSetIndex];
        effect.x = x;
        effect.y = y;
        effect.loops = (short)loops;
        effect.facing = facing;
        EffectBase.effects.addElement(effect);
    }

    public static void spawnOnTarget(int frameSetIndex, PlayerState target, int loops) {
        SpriteEffect effect = new SpriteEffect();
        effect.frameSet = ActorList.frameSets[frameSetIndex];
        effect.target = target;
        effect.loops = (short)loops;
        EffectBase.effects.addElement(effect);
    }

    public static void spawnTimed(int frameSetIndex, PlayerState target, int durationSeconds) {
        SpriteEffect effect = new SpriteEffect();
        effect.frameSet = ActorList.frameSets[frameSetIndex];
        effect.target = target;
        // durationSeconds * 1000 is computed in int before being added to the long time.
        effect.expireTime = System.currentTimeMillis() + durationSeconds * 1000;
        EffectBase.effects.addElement(effect);
    }

    public final void draw(GraphicsCanvas g) {
        if (this.target != null) {
            this.x = this.target.x;
            this.y = this.target.y;
        }

        int drawX = this.x + this.frameSet.frames[this.frameIndex].dx * this.facing;
        int drawY = this.y + this.frameSet.frames[this.frameIndex].dy;
        // Frames landing where isPassable is false are skipped, but the animation still advances.
        if (GameCanvas.isPassable(drawX, drawY)) {
            ImageCache.draw(g, this.frameSet.frames[this.frameIndex].imageIndex, drawX, drawY, this.facing == 1 ? 0 : 2, 3);
        }
    }

    public final void update() {
        if (this.expireTime != 0L) {
            this.frameIndex++;
            if (this.frameIndex >= this.frameSet.frames.length) {
                this.frameIndex = 0;
            }

            // Removed on the first update past the expiry time; frames keep cycling until then.
            if (System.currentTimeMillis() - this.expireTime > 0L) {
                if (this.frameSet.kind == 120) {
                    GameCanvas.effectActive = false;
                }

                EffectBase.effects.removeElement(this);
            }
        } else {
            this.frameIndex++;
            if (this.frameIndex >= this.frameSet.frames.length) {
                this.loops--;
                if (this.loops <= 0) {
                    if (this.frameSet.kind == 120) {
                        GameCanvas.effectActive = false;
                    }

                    EffectBase.effects.removeElement(this);
                } else {
                    this.frameIndex = 0;
                }
            }
        }

        // Drop effects attached to actors that have left the scene
        if (GameCanvas.frame % 11 == 0 && this.target != null && this.target != PlayerState.current() && !ActorList.actors.contains(this.target)) {
            // Runs only on frames divisible by 11, and never removes an effect on the current
            // player.
            EffectBase.effects.removeElement(this);
        }
    }
}
