/*
 * Keeps an in-memory list of player names, filled from the "blacklist" text by splitting on ';'
 * and trimming, and written back through ConfigStore as one ';'-joined string after each add or
 * remove that changes it. Lookups in contains are exact, with no trimming.
 */
package app.game;

/**
 * Names of players the PK bots never attack, kept under "blacklist" (separated by ';').
 */
public final class Blacklist {
    private static final SyncVector names = new SyncVector();

    private Blacklist() {
    }

    public static boolean contains(String name) {
        return name != null && names.contains(name);
    }

    public static void add(String name) {
        // The trimmed name is both checked and stored, so "  Bob " and "Bob" count as one entry; a
        // null or blank name changes nothing and triggers no save.
        if (name != null && name.trim().length() > 0 && !names.contains(name.trim())) {
            names.addElement(name.trim());
            save();
        }
    }

    public static void remove(String name) {
        // Only an exact match of the given text is removed, and only then is the list saved.
        if (names.removeElement(name)) {
            save();
        }
    }

    public static void load() {
        // Cleared first, so a missing "blacklist" text leaves the list empty rather than keeping
        // earlier names.
        names.removeAllElements();
        String text = Sleeper.readText("blacklist");
        if (text == null) {
            return;
        }
        String[] parts = GameClient.splitString(text, ";");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                names.addElement(parts[i].trim());
            }
        }
    }

    public static void save() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                b.append(';');
            }
            b.append((String) names.elementAt(i));
        }
        ConfigStore.save("blacklist", b.toString());
    }
}
