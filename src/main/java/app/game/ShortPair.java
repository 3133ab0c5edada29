/*
 * Mutable holder pairing a label with two short values and a selected flag, all public fields.
 */
package app.game;

public final class ShortPair {
    public short primary;
    public short secondary;
    public String label;
    public boolean selected = false;

    public ShortPair(String label, short primary, short secondary) {
        this.primary = primary;
        this.secondary = secondary;
        this.label = label;
    }
}
