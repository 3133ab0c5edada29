package game.core;

/**
 * Definition record whose names and descriptions are decoded from two packed strings by shared
 * codecs, each called with 155. The id argument is not stored, and tags, levels and flags are kept
 * as given.
 */
public final class ObjectDef {
    public int kind;
    public short[] levels;
    public String[] names;
    public String[] descriptions;
    public String[] tags;
    public short flags;

    public ObjectDef(short id,
                     byte type,
                     String pack1,
                     String pack2,
                     String[] tags,
                     short[] levels,
                     short flags) {
        this.kind = type;
        this.names = TextRenderer.namesCodec.decode(pack1, 155);
        this.descriptions = TextRenderer.descCodec.decode(pack2, 155);
        this.tags = tags;
        this.levels = levels;
        this.flags = flags;
    }
}
