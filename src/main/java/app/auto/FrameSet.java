package app.auto;

/**
 * Một bộ khung hình: mã nhận dạng và hai mảng {@link Frame}.
 */
public final class FrameSet {

    public int id;
    public Frame[] frames;
    public Frame[] altFrames;
}
