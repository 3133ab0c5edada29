package app.game;

/**
 * A timed effect on a character (PlayerState.effects). startTime and duration are in seconds:
 * startTime is absolute (epoch seconds), or the seconds already elapsed when below 1,000,000,000
 * (StatusPanel converts it).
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
        // Elapsed seconds become an absolute start once, as in StatusPanel, so time runs down.
        if (startTime < 1000000000) {
            startTime = now - startTime;
        }
        int left = duration - (now - startTime);
        return left < 0 ? 0 : left;
    }
}
