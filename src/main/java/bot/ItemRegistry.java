package bot;

// Skill entries stored by their short id
public final class ItemRegistry {
    private static KeyedStore registry = new KeyedStore();
    
    // register - stores a Skill under its id
    public static void register(Skill skill2) {
        // Keys are boxed as Short, and find boxes its argument the same way so the keys match.
        registry.put(new Short(skill2.id), skill2);
    }

    // find - Skill stored under the given id
    public static Skill find(short s) {
        return (Skill)registry.get(new Short(s));
    }
}
