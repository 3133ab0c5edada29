/*
 * Plain data holder: a type number plus two frame arrays.
 */
package unnamed;

public final class AnimationSet {
    public int type;
    public Frame[] frames;
    public Frame[] altFrames;
}
