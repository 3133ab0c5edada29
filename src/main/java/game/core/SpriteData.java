package game.core;

/**
 * Holds a type id and two frame arrays, with no behavior.
 */
public final class SpriteData {
    public int typeId;
    public Frame[] frames;
    public Frame[] alternateFrames;
}
