/*
 * Plain holder for an animation's type code and its two frame arrays.
 */
package bot;

public final class AnimationData {

    public int type;
    public Frame[] frames;
    public Frame[] altFrames;
}
