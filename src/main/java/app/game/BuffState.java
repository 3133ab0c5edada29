package app.game;

/**
 * A monster on the map (ActorList.monsters); also the pet that follows a character
 * (PlayerState.buff). Positions are map pixels: x, y where it is now, pixelX, pixelY where it
 * spawned.
 */
public class BuffState {
    /** Monster templates, indexed by template id (registerTemplate fills it). */
    public static MonsterTemplate[] templates = new MonsterTemplate[0];

    /** Instance id, the one the attack packets carry. */
    public int id;
    public int templateId;
    public int level;
    public int hp;
    public int maxHp;
    public int x;
    public int y;
    public int pixelX;
    public int pixelY;
    public int width = 24;
    public int height = 24;
    /** 0 dead, 1 dying, 2 and up alive (3 fighting; 8 a special state of template 202). */
    public int status = 2;
    /** 0 normal, 1 elite (10x hp), 2 boss (100x hp), 3 never attacked. */
    public int kind;
    /** A boss or event monster: chosen first, never skipped by the monster filter. */
    public boolean important;
    /** Spawn slot of the monster on its map. */
    public int slot;
    /** Seconds a pet stays shown. */
    public int duration;

    public BuffState() {
    }

    /**
     * The five flags after the id and the int after the template id are effect states of the
     * monster that this client does not keep, nor the last flag.
     */
    public BuffState(short id, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
            short templateId, int extra, int hp, int level, int maxHp, short x, short y, byte status, byte kind,
            boolean important, boolean f6) {
        this.id = id;
        this.templateId = templateId;
        this.hp = hp;
        this.level = level;
        this.maxHp = maxHp;
        this.x = x;
        this.y = y;
        this.pixelX = x;
        this.pixelY = y;
        this.status = status;
        this.kind = kind;
        this.important = important;
    }

    /** Adds or replaces a template, growing the table as needed. */
    public static synchronized void registerTemplate(MonsterTemplate t) {
        if (t == null || t.id < 0) {
            return;
        }
        if (t.id >= templates.length) {
            MonsterTemplate[] grown = new MonsterTemplate[t.id + 1];
            System.arraycopy(templates, 0, grown, 0, templates.length);
            templates = grown;
        }
        templates[t.id] = t;
    }

    /** The template of this monster; an unknown template counts as one of this monster's hp. */
    public MonsterTemplate getTemplate() {
        MonsterTemplate[] table = templates;
        if (templateId >= 0 && templateId < table.length && table[templateId] != null) {
            return table[templateId];
        }
        return new MonsterTemplate(templateId, "", level, maxHp);
    }
}
