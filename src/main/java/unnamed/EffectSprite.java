/*
 * Short-lived animated effects drawn over the scene. Four static factories build a sprite from
 * AnimationTable.animationSets and append it to the shared DisplayObject.effects list; a sprite is
 * either fixed at x/y (optionally mirrored by direction) or pinned to an Actor. render copies the
 * target's position and draws the current frame only where Game.isPassable allows. update advances
 * the frame and removes the sprite from effects when its loop count or expiry time runs out, or
 * when its target leaves view.
 */
package unnamed;

public final class EffectSprite extends DisplayObject {
    private Actor target;

    private Animation animation;
    private int frameIndex;
    private int x;
    private int y;
    private int direction = 1;
    private short loops = 0;
    private long expireTime = 0;

    public static void addEffect(int animationId, int x, int y, int loops) {
        EffectSprite sprite = new EffectSprite();
        sprite.animation = AnimationTable.animationSets[animationId];
        sprite.x = x;
        sprite.y = y;
        sprite.loops = (short) loops;
        DisplayObject.effects.addElement(sprite);
    }

    public static void addDirectedEffect(int animationId, int x, int y, int loops, byte direction) {
        EffectSprite sprite = new EffectSprite();
        sprite.animation = AnimationTable.animationSets[animationId];
        sprite.x = x;
        sprite.y = y;
        sprite.loops = (short) loops;
        sprite.direction = direction;
        DisplayObject.effects.addElement(sprite);
    }

    public static void addFollowingEffect(int animationId, Actor target, int loops) {
        EffectSprite sprite = new EffectSprite();
        sprite.animation = AnimationTable.animationSets[animationId];
        sprite.target = target;
        sprite.loops = (short) loops;
        DisplayObject.effects.addElement(sprite);
    }

    public static void addTimedEffect(int animationId, Actor target, int durationSeconds) {
        EffectSprite sprite = new EffectSprite();
        sprite.animation = AnimationTable.animationSets[animationId];
        sprite.target = target;
        // The duration becomes milliseconds before it is added to the clock, e.g. 3 seconds gives
        // an expiry 3000 ms ahead; an expireTime left at 0 marks a loop-counted effect instead.
        sprite.expireTime = System.currentTimeMillis() + durationSeconds * 1000;
        DisplayObject.effects.addElement(sprite);
    }

    public final void render(Graphics g) {
        if (target != null) {
            x = target.x;
            y = target.y;
        }

        // direction is 1 unless addDirectedEffect set it; -1 mirrors the frame's horizontal
        // offset, so dx 6 at x 100 draws at 94.
        int drawX = x + animation.frames[frameIndex].dx * direction;
        int drawY = y + animation.frames[frameIndex].dy;

        if (Game.isPassable(drawX, drawY)) {
            // Any direction other than 1 selects transform argument 2 instead of 0.
            SpriteDrawer.draw(g, animation.frames[frameIndex].imageId, drawX, drawY, direction == 1 ? 0 : 2, 3);
        }
    }

    public final void update() {
        // A nonzero expiry makes the animation cycle, ignoring loops, until the clock passes
        // expireTime.
        if (expireTime != 0) {
            frameIndex++;
            if (frameIndex >= animation.frames.length) {
                frameIndex = 0;
            }
            if (System.currentTimeMillis() - expireTime > 0) {
                // Removing an effect whose animation type is 120 also clears Game.animating, on
                // both the timed and the looped path.
                if (animation.type == 120) {
                    Game.animating = false;
                }
                DisplayObject.effects.removeElement(this);
            }
        } else {
            frameIndex++;
            if (frameIndex >= animation.frames.length) {
                // Each full pass through frames uses one loop; with loops 2 the sprite plays
                // twice, and a loops value of 0 or less still plays one pass before removal.
                loops--;
                if (loops <= 0) {
                    if (animation.type == 120) {
                        Game.animating = false;
                    }
                    DisplayObject.effects.removeElement(this);
                } else {
                    frameIndex = 0;
                }
            }
        }

        // On every 11th tick, an effect bound to an actor other than the current one is dropped
        // once that actor is missing from AnimationTable.visibleActors.
        if (Game.tickCount % 11 == 0 && target != null
            && target != Actor.getCurrent()
            && !AnimationTable.visibleActors.contains(target)) {
            DisplayObject.effects.removeElement(this);
        }
    }
}
