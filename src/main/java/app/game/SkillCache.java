package app.game;

// [SKILL] Static cache for Skill objects, keyed by Short ID
public final class SkillCache {
    private static ObjectMap cache = new ObjectMap();

    /**
     * Store a skill in the cache, keyed by id.
     */
    public static void store(Skill s) {
        // Keys are boxed Short ids, so find must receive the same short value.
        cache.put(new Short(s.id), s);
    }

    /**
     * Retrieve a skill from the cache by id.
     */
    public static Skill find(short id) {
        return (Skill) cache.get(new Short(id));
    }
}
