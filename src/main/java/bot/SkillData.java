package bot;

// public fields accessed directly, no getters
public final class SkillData {
    public int level;
    public short[] ids;
    public String[] names; // nameText split at width 155
    public String[] descriptions; // descText split at width 155
    public String[] labels;
    public short count;

    /**
     * The id argument is not stored. Name and description are wrapped once here at width 155.
     */
    public SkillData(short id, byte level, String nameText, String descText, String[] labels, short[] ids, short count) {
        this.level = level;
        this.names = Font.title.wrap(nameText, 155);
        this.descriptions = Font.body.wrap(descText, 155);
        this.labels = labels;
        this.ids = ids;
        this.count = count;
    }
}
