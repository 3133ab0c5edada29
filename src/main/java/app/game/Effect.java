package app.game;

/**
 * A timed effect on a character (PlayerState.effects). startTime and duration are in seconds:
 * startTime is absolute (epoch seconds), or the seconds already elapsed when below 1,000,000,000
 * (secondsLeft converts it).
 */
public class Effect {
    public EffectTemplate buff;
    public int startTime;
    public int duration;

    public Effect() {
    }

    public Effect(EffectTemplate buff, int startTime, int duration) {
        this.buff = buff;
        this.startTime = startTime;
        this.duration = duration;
    }

    /** Seconds left now, never below 0. */
    public int secondsLeft() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        // Elapsed seconds are converted once to absolute seconds and written back, so later calls
        // do not convert them again; with now = 1,000,000,500, a value of 30 becomes 1,000,000,470.
        if (startTime < 1000000000) {
            startTime = now - startTime;
        }
        int left = duration - (now - startTime);
        return left < 0 ? 0 : left;
    }
}
