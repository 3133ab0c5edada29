package app.game;

/**
 * Image ids of an animation's frames (drawn through ImageCache).
 */
public final class SpriteSheet {
    public int[] frames;

    public SpriteSheet() {
        // Starts empty rather than null, so a new sheet has zero frames.
        this.frames = new int[0];
    }

    public SpriteSheet(int[] frames) {
        // The array is kept as given, not copied.
        this.frames = frames;
    }
}
