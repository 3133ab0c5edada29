/*
 * Pairs a numeric type id with a name template that ItemKey fills in by replacing #.
 */
package app.ui;

public final class ItemType {

    public String name;

    public int id;
}
