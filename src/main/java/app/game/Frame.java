package app.game;

/**
 * One frame of a FrameSet: the image to draw and its offset from the anchor.
 */
public class Frame {
    public int dx;
    public int dy;
    public int imageIndex;

    public Frame() {
    }

    public Frame(int imageIndex, int dx, int dy) {
        this.imageIndex = imageIndex;
        this.dx = dx;
        this.dy = dy;
    }
}
