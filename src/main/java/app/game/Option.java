/*
 * Plain holder of an option's range, kind, label, hint, cost and level; min arrives as a byte and
 * is widened to int.
 */
package app.game;

public final class Option {

    public int min;
    public int max;
    public int kind;
    public String label; // display label
    public String hint;  // tooltip / description
    public int cost;
    public int level;

    public Option(byte min, int max, int kind, String label, String hint, int cost, int level) {
        this.max = max;
        this.kind = kind;
        this.min = min;
        this.label = label;
        this.hint = hint;
        this.cost = cost;
        this.level = level;
    }
}
