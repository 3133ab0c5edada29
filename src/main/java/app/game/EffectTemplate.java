package app.game;

import java.util.Hashtable;

/**
 * Template of a timed effect: id, kind (0 food, 10 control, 12 busy...) and the family of items
 * that give it (BuffRef.groupId).
 */
public class EffectTemplate {
    private static final Hashtable templates = new Hashtable();

    public int id;
    public int kind;
    public int family;
    public String name = "";

    public EffectTemplate() {
    }

    public EffectTemplate(int id, int kind, int family, String name) {
        this.id = id;
        this.kind = kind;
        this.family = family;
        this.name = name;
    }

    /** Adds or updates a template; existing Effect objects keep pointing at the same one. */
    public static EffectTemplate register(int id, int kind, int family, String name) {
        EffectTemplate t = get(id);
        t.kind = kind;
        t.family = family;
        t.name = name;
        return t;
    }

    /** The template with that id; an empty one is made for an id not seen before. */
    public static EffectTemplate get(int id) {
        Integer key = new Integer(id);
        EffectTemplate t = (EffectTemplate) templates.get(key);
        if (t == null) {
            t = new EffectTemplate(id, 0, 0, "");
            templates.put(key, t);
        }
        return t;
    }
}
