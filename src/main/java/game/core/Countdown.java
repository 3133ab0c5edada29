package game.core;

/**
 * Plain holder: value starts at maxValue, remaining starts at 3 and finished starts false. Callers
 * update the fields.
 */
public final class Countdown {
    public int startValue;
    public int value;
    public int remaining = 3;
    public int maxValue;
    public boolean finished;

    public Countdown(int startValue, int maxValue) {
        this.startValue = startValue;
        this.maxValue = maxValue;
        this.value = maxValue;
        this.finished = false;
    }
}
