/*
 * Holds one animation: a kind code, its drawing frames and its hit frames.
 */
package app.game;

public final class FrameSet {
    public int kind;
    public Frame[] frames;
    public Frame[] hitFrames;

    public FrameSet() {
    }
}
