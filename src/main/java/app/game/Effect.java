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
        int left = duration - ((int) (System.currentTimeMillis() / 1000L) - startTime);
        return left < 0 ? 0 : left;
    }
}
