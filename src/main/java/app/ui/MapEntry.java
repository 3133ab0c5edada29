/*
 * Plain holder of an index, a label and an amount, with no behavior of its own.
 */
package app.ui;

public final class MapEntry {

    public int index;

    public String label;

    public int amount;
}
