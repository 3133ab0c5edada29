package app.game;

/**
 * Monster template: name and the hp of a normal monster of that kind.
 */
public class MonsterTemplate {
    public int id;
    /**
     * label starts as an empty string, so the no-argument constructor never leaves it null.
     */
    public String label = "";
    public int level;
    public int baseHp;

    public MonsterTemplate() {
    }

    public MonsterTemplate(int id, String label, int level, int baseHp) {
        this.id = id;
        this.label = label;
        this.level = level;
        this.baseHp = baseHp;
    }
}
