package app.game;

/**
 * Monster templates the bots leave alone, kept under "monsterFilter". A filtered monster is never
 * chosen as a target, never counted in a pack and dropped as a target when it is the current one.
 */
public final class MonsterFilter {
    private static final SyncVector templateIds = new SyncVector();

    private MonsterFilter() {
    }

    public static boolean isFiltered(BuffState monster) {
        // A null monster is never filtered.
        return monster != null && templateIds.contains(new Integer(monster.templateId));
    }

    /** Adds the template to the filter, or removes it when it is there; stores the list. */
    public static boolean toggle(int templateId) {
        Integer id = new Integer(templateId);
        boolean added;
        if (templateIds.contains(id)) {
            templateIds.removeElement(id);
            added = false;
        } else {
            templateIds.addElement(id);
            added = true;
        }
        // Every toggle stores the whole list at once.
        save();
        return added;
    }

    public static void load() {
        int[] ids = Sleeper.readInts("monsterFilter", 1);
        // Cleared first so that a second load does not duplicate entries. A missing or unreadable
        // record leaves the filter empty.
        templateIds.removeAllElements();
        for (int i = 0; ids != null && i < ids.length; i++) {
            templateIds.addElement(new Integer(ids[i]));
        }
    }

    public static void save() {
        int[] ids = new int[templateIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) templateIds.elementAt(i)).intValue();
        }
        // An empty filter stores empty text under the key.
        if (ids.length == 0) {
            ConfigStore.save("monsterFilter", "");
        } else {
            Sleeper.writeInts("monsterFilter", ids);
        }
    }
}
