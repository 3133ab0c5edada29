/*
 * Static lookup of SkillSlot objects by their short id, with the id boxed as a Short key in one
 * shared ObjectMap.
 */
package app.ui;

public final class ItemRegistry {

    private static ObjectMap cache = new ObjectMap();

    public static void put(SkillSlot slot) {
        cache.put(new Short(slot.id), slot);
    }

    public static SkillSlot get(short id) {
        return (SkillSlot) cache.get(new Short(id));
    }
}
