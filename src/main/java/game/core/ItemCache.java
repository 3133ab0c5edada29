package game.core;

/**
 * Static lookup from a skill's short key to its SkillSlot; keys are boxed as Short.
 */
public final class ItemCache {
    private static Cache cache = new Cache();

    public static void store(SkillSlot skill) {
        cache.put(new Short(skill.key), skill);
    }

    public static SkillSlot load(short key) {
        return (SkillSlot) cache.get(new Short(key));
    }
}
