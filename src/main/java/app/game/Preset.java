/*
 * Holds a preset's kind, labels, ids and flags. Its name and description are pre-split into lines
 * at width 155 by the title and body fonts.
 */
package app.game;

public final class Preset {

    public String[] names;           // wrapped name lines
    public String[] texts;           // wrapped description lines
    public String[] labels;
    public short[] ids;
    public int kind;
    public short flags;

    public Preset(short _id, byte kind, String name, String descr,
                  String[] labels, short[] ids, short flags) {
        this.kind = kind;
        this.names = TextDrawer.titleFont.split(name, 155);
        this.texts = TextDrawer.bodyFont.split(descr, 155);
        this.labels = labels;
        this.ids = ids;
        this.flags = flags;
    }
}
