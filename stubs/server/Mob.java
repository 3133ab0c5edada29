package server;

/** A monster standing in one zone. */
final class Mob {
    static final int DEAD = 0;
    static final int ALIVE = 2;
    static final int FIGHTING = 3;

    final int id;
    final Data.MobTemplate t;
    final int spawnX;
    final int spawnY;
    int x;
    int y;
    final int maxHp;
    /** 0 normal, 1 elite, 2 boss: the template's unless the map places it otherwise */
    final int kind;
    int hp;
    /** DEAD, ALIVE or FIGHTING */
    int status = ALIVE;
    long diedAt;
    long nextHitAt;
    /** hero it fights back, or null */
    Hero target;
    /** called by an item (Data.SUMMONS): taken away when it dies instead of coming back */
    boolean summoned;

    Mob(int id, Data.MobTemplate t, int x, int y) {
        this(id, t, x, y, t.kind);
    }

    Mob(int id, Data.MobTemplate t, int x, int y, int kind) {
        this.id = id;
        this.kind = kind;
        this.t = t;
        this.spawnX = x;
        this.spawnY = y;
        this.x = x;
        this.y = y;
        this.maxHp = t.maxHp * (kind == 1 ? 10 : kind == 2 ? 100 : 1);
        this.hp = maxHp;
    }

    boolean alive() {
        return status != DEAD;
    }
}
