package app.game;

/**
 * Static helpers of the bots: sleeping, looking up a player by name, and init(), which GameMidlet
 * calls first to load the stored settings.
 */
public final class Sleeper {
    /**
     * Set by CombatBot while a respawn is sent and the new map loads: sleeps that end meanwhile
     * are held until it is cleared (at most PAUSE_LIMIT_MS), so that no helper thread acts during
     * the map change.
     */
    public static volatile boolean paused;
    private static final long PAUSE_LIMIT_MS = 6000L;

    /** When isReady() first saw a party member missing; 0 = everybody was there. */
    private static long waitingSince;

    private Sleeper() {
    }

    /** Loads the stored settings of the bots, before anything else starts. */
    public static void init() {
        // The loads run in this order. A failure skips the loads after it, but the game still
        // starts.
        try {
            GameClient.loadSettings();
            GameClient.loadListedPoints();
            SkillSettingsForm.loadSettings();
            Config.load();
            Settings.load();
            AttackMode.load();
            BossSchedule.load();
            Blacklist.load();
            MonsterFilter.load();
            FilterController.loadMode();
        } catch (Throwable t) {
            // A broken record must not stop the game from starting.
            DebugLog.logError("Sleeper.init", t);
        }
    }

    public static void sleep(long millis) {
        try {
            if (millis > 0L) {
                Thread.sleep(millis);
            }
            // The pause limit counts from the end of the sleep, so one call can last millis plus
            // 6000 ms.
            long limit = System.currentTimeMillis() + PAUSE_LIMIT_MS;
            while (paused && System.currentTimeMillis() < limit) {
                // Polls every 50 ms while a map change is under way.
                Thread.sleep(50L);
            }
        } catch (InterruptedException e) {
            // woken early
        }
    }

    /**
     * Waits until the player stands still (same position over 50 ms), at most 300 ms, so that a
     * skill aims where the player is. A null player returns at once.
     */
    public static void waitForPlayer(PlayerState player) {
        if (player == null) {
            return;
        }
        // Six checks of 50 ms each, so at most 300 ms.
        for (int i = 0; i < 6; i++) {
            int x = player.x;
            int y = player.y;
            sleep(50L);
            if (player.x == x && player.y == y) {
                return;
            }
        }
    }

    /** The other character of that name in the zone, or null. */
    public static PlayerState findByName(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState p = (PlayerState) ActorList.players.elementAt(i);
            if (p != null && name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    /** A drop of that item template lies in the zone and has not been picked up yet. */
    public static boolean hasItem(int templateId) {
        for (int i = 0; i < ActorList.itemDrops.size(); i++) {
            Tween drop = (Tween) ActorList.itemDrops.elementAt(i);
            if (drop != null && !drop.finished && drop.sprite != null && drop.sprite.id == templateId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the followed character may change zone now: every party member is in the zone, or
     * it has waited 5 s for the missing ones.
     */
    public static boolean isReady() {
        boolean allHere = true;
        PlayerState me = PlayerState.current();
        for (int i = 0; i < ActorList.party.size(); i++) {
            PartyMember m = (PartyMember) ActorList.party.elementAt(i);
            // The local player's own entry is skipped. A member counts as missing when its player
            // is null.
            if (m != null && m.id != me.id && m.player == null) {
                allHere = false;
                break;
            }
        }
        if (allHere) {
            // Reset here so that the next absence starts a fresh 5 s wait.
            waitingSince = 0L;
            return true;
        }
        long now = System.currentTimeMillis();
        if (waitingSince == 0L) {
            waitingSince = now;
        }
        return now - waitingSince >= 5000L;
    }

    /**
     * With no recall scroll (item 490) in the bag but recall credit left (PlayerState.hasRecall,
     * recallScrolls), asks the server to send the character home, as the scroll would.
     */
    public static void useRecall() {
        ActionSender.getInstance().sendReset();
    }

    // ---- stored text settings (ConfigStore keeps UTF-8 bytes) ----

    /** The text stored under key, or null. */
    static String readText(String key) {
        byte[] data = ConfigStore.get(key);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            return new String(data);
        }
    }

    /** The ints stored under key as "a;b;c", or null when there are fewer than count. */
    static int[] readInts(String key, int count) {
        String text = readText(key);
        if (text == null) {
            return null;
        }
        String[] parts = GameClient.splitString(text, ";");
        if (parts.length < count) {
            return null;
        }
        // count is only a minimum; extra values are kept, so the result may be longer.
        int[] values = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            // A single bad number rejects the whole record.
            return null;
        }
        return values;
    }

    static void writeInts(String key, int[] values) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                b.append(';');
            }
            // Values are joined with ';', so {1000, 100} is stored as "1000;100".
            b.append(values[i]);
        }
        ConfigStore.save(key, b.toString());
    }
}
