package game.core;

/**
 * Data holder for a titled group of skills with a kind, count and level range.
 */
public final class ItemGroup {

    public byte kind;
    public String groupTitle;
    public int count;
    public int minLevel;
    public int maxLevel;
    public String[] names;
    public SkillSlot[] items;
}
