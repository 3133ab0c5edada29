package app.game;

/**
 * Item template (ItemId holds them by id). type: 0..9 equipment by slot (1 weapon), 16 HP
 * potion, 17 MP potion, 19 money, 26 upgrade material (subtype = its grade)...
 */
public class BuffRef {
    public short id;
    public byte type;
    public int subtype;
    public String name = "";
    public int level;
    public int price;
    /** Items of one family give the same effect (EffectTemplate.family). */
    public int groupId;
    /** Picking it up gives an effect; the bots skip it while that effect is on. */
    public boolean isSpecial;

    public BuffRef() {
    }

    public BuffRef(short id, byte type, int subtype, String name, int level, int price) {
        this.id = id;
        this.type = type;
        this.subtype = subtype;
        this.name = name;
        this.level = level;
        this.price = price;
    }
}
