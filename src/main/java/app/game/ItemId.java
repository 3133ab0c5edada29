package app.game;

import java.util.Hashtable;

/**
 * The item templates, by id. The dispatcher registers them; fromId never returns null.
 */
public final class ItemId {
    private static final Hashtable templates = new Hashtable();

    private ItemId() {
    }

    /**
     * Adds a template. When that id is known already, the known object takes the new values, so
     * items and drops that hold it see them.
     */
    public static BuffRef register(BuffRef t) {
        // The lock covers get-then-put, so one id is never put twice.
        synchronized (templates) {
            Short key = new Short(t.id);
            BuffRef old = (BuffRef) templates.get(key);
            if (old == null) {
                templates.put(key, t);
                return t;
            }
            // The id stays as it is; fields not copied here keep their old values.
            old.type = t.type;
            old.subtype = t.subtype;
            old.name = t.name;
            old.level = t.level;
            old.price = t.price;
            old.groupId = t.groupId;
            old.isSpecial = t.isSpecial;
            return old;
        }
    }

    /** The template with that id; an empty one (name "?") for an id not registered yet. */
    public static BuffRef fromId(short id) {
        synchronized (templates) {
            Short key = new Short(id);
            BuffRef t = (BuffRef) templates.get(key);
            if (t == null) {
                t = new BuffRef();
                t.id = id;
                t.type = -1;
                t.name = "?";
                // The placeholder is stored, so a later register fills this same object and its
                // holders see the real values.
                templates.put(key, t);
            }
            return t;
        }
    }
}
