/*
 * Holds a countdown value. The constructor copies reset into initial, so initial keeps the
 * starting reset value if reset changes later; limit starts at 3.
 */
package bot;

public final class Cooldown {
    public int current;
    public int initial;
    public int limit = 3;
    public int reset;
    public boolean paused;

    public Cooldown(int current, int reset) {
        this.current = current;
        this.reset = reset;
        this.initial = reset;
        this.paused = false;
    }
}
