/*
 * Holds one item template. The constructor decodes the name and description through the Fonts
 * codecs, each with the argument 155, and keeps the other arrays as given.
 */
package app.ui;

public final class ItemTemplate {

    public int level;

    public String[] names;

    public String[] descriptions;

    public String[] tags;

    public short[] ids;

    public short price;

    /**
     * The id argument is not stored; the byte level is widened into the int field.
     */
    public ItemTemplate(short id, byte level, String name, String description, String[] tags, short[] ids, short price) {
        this.level = level;
        this.names = Fonts.nameCodec.decode(name, 155);
        this.descriptions = Fonts.descCodec.decode(description, 155);
        this.tags = tags;
        this.ids = ids;
        this.price = price;
    }
}
