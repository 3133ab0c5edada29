/*
 * Gated debug logging: boolean switches read once from pb.log.* system properties decide which of
 * eight numbered channels print, and each accepted message goes through the synchronized writeLog.
 * writeLog prefixes a channel tag, a UTC+7 clock and the milliseconds since that channel's
 * previous line, then also hands the tagged message to DebugLog.log. A trace window opened by
 * beginTrace lets buff logging focus on one thread for eight seconds. The describe and count
 * helpers build short text about the current player, monsters and effects for use inside messages,
 * and they catch their own exceptions.
 */
package app.auto;

public final class DebugLog2 {
    // ===== CONFIG (đọc từ -Dpb.log.*) =====
    public static boolean logOn     = readBooleanProperty("pb.log.on", false);
    /**
     * These flags, like logOn above, are public and non-final, so they can be flipped at runtime;
     * logOn must also be set for every channel except locdo.
     */
    public static boolean logMap    = readBooleanProperty("pb.log.map", false);
    public static boolean logMob    = readBooleanProperty("pb.log.mob", false);
    public static boolean logItem   = readBooleanProperty("pb.log.item", false);
    public static boolean logBuff   = readBooleanProperty("pb.log.buff", false);
    public static boolean logTask1011 = readBooleanProperty("pb.log.task1011", false);
    public static boolean logFashion  = readBooleanProperty("pb.log.fashion", false);
    public static boolean logLogin    = readBooleanProperty("pb.log.login", false);
    public static boolean logLocdo    = readBooleanProperty("pb.log.locdo", false);

    /**
     * A channel's position here is the index passed to writeLog: 0 map, 1 mob, 2 item, 3 buff, 4
     * task1011, 5 fashion, 6 login, 7 locdo.
     */
    private static final String[] channelNames = {"map", "mob", "item", "buff", "task1011", "fashion", "login", "locdo"};
    private static final boolean[] channelEnabled = {true, true, true, true, true, true, true, true};
    public static String logDir = "System.out";

    /**
     * Per-channel state, touched only inside synchronized writeLog: the last nickname announced
     * and the time of the last line, with 0 meaning none yet.
     */
    private static final String[] lastNick = new String[channelNames.length];
    private static final long[] lastTime = new long[channelNames.length];

    // Cua so trace QTRACE: mo 8s cho luong da goi beginTrace.
    private static volatile Thread traceThread;
    /**
     * Only the thread stored in traceThread by beginTrace can see an active trace; the fields are
     * volatile because other threads read them.
     */
    private static volatile boolean traceActive;
    /**
     * Absolute time in milliseconds when the window closes; endTrace leaves it alone, so
     * isTraceWindowOpen stays true until it passes.
     */
    private static volatile long traceDeadline;
    private static volatile String traceLabel = "";

    /**
     * These four are gated by logOn only; their same-named boolean flags are not checked on this
     * path.
     */
    public static void logMap(String message) { logChannel(0, message); }
    public static void logMob(String message) { logChannel(1, message); }
    public static void logItem(String message) { logChannel(2, message); }
    public static void logBuff(String message) { logChannel(3, message); }

    /**
     * Does nothing unless both logOn and logBuff are set; a later call from any thread takes the
     * window over and restarts the 8000 ms deadline.
     */
    public static void beginTrace(String label) {
        if (!logOn || !logBuff) return;
        traceThread = Thread.currentThread();
        traceActive = true;
        traceLabel = label == null ? "?" : label;
        traceDeadline = System.currentTimeMillis() + 8000L;
        logBuff("[QTRACE] BEGIN " + traceLabel);
    }

    /**
     * All conditions must hold: trace begun and not ended, caller is the tracing thread, and
     * deadline not passed, so a trace begun at t=1000 reads true up to t=9000.
     */
    public static boolean isTraceActive() {
        return logOn && logBuff && traceActive
                && Thread.currentThread() == traceThread
                && System.currentTimeMillis() <= traceDeadline;
    }

    public static void endTrace() {
        // Calls from other threads are ignored, so they cannot close another thread's trace.
        if (Thread.currentThread() == traceThread) traceActive = false;
    }

    /**
     * Unlike isTraceActive, this ignores the calling thread and the end flag and checks only the
     * deadline.
     */
    public static boolean isTraceWindowOpen() {
        return logOn && logBuff && System.currentTimeMillis() <= traceDeadline;
    }

    public static String getTraceLabel() {
        return traceLabel;
    }

    // Kenh task1011, bat boi pb.log.on + pb.log.task1011 (mac dinh tat).
    public static void logTask(String message) {
        if (!logOn || !logTask1011) return;
        writeLog(4, message);
    }

    // Kenh fashion, bat boi pb.log.on + pb.log.fashion (mac dinh tat).
    public static void logFashion(String message) {
        if (!logOn || !logFashion) return;
        writeLog(5, message);
    }

    // Kenh login, bat boi pb.log.on + pb.log.login (mac dinh tat).
    public static void logLogin(String message) {
        if (!logOn || !logLogin) return;
        writeLog(6, message);
    }

    // Kenh locdo, chi can pb.log.locdo (mac dinh tat).
    public static void logLocdo(String message) {
        // Unlike the other channels, logOn is not required here.
        if (!logLocdo) return;
        writeLog(7, message);
    }

    public static String describeCharacter() {
        try {
            PlayerState playerState = PlayerState.current();
            // Yields text such as "m12 k3 (140,96)"; any exception while reading map or player
            // falls back to question marks.
            return "m" + GameMap.currentMapId + " k" + GameMap.borderStyleA + " ("
                    + playerState.x + "," + playerState.y + ")";
        } catch (Throwable throwable) {
            return "m? k? (?,?)";
        }
    }

    public static int countActiveMonsters() {
        // Counts monsters with positive hp whose state is neither 0 nor 1; if reading the list
        // throws midway, the count so far is returned.
        int score = 0;
        try {
            for (int index = 0; index < Game2.monsters.size(); index++) {
                ItemEntry2 monsterEntry = (ItemEntry2) Game2.monsters.elementAt(index);
                if (monsterEntry != null && monsterEntry.hp > 0
                        && monsterEntry.state != 0 && monsterEntry.state != 1) {
                    score++;
                }
            }
        } catch (Throwable throwable) {
            // bo qua loi khi doc danh sach quai
        }
        return score;
    }

    public static String describeEffects(PlayerState playerState) {
        try {
            if (playerState == null) return "(char null)";
            if (playerState.effects.size() == 0) return "(khong co hieu ung)";

            StringBuffer out = new StringBuffer();
            // Compared in whole seconds: an effect of 60 s started 20 s ago prints "con 40s", and
            // the figure turns negative once the duration has run out.
            long nowSeconds = System.currentTimeMillis() / 1000L;
            for (int index = 0; index < playerState.effects.size(); index++) {
                SkillTimer effect = (SkillTimer) playerState.effects.elementAt(index);
                if (effect == null || effect.template == null) continue;
                if (out.length() > 0) out.append("; ");
                out.append("tpl=").append(effect.template.code)
                    .append(" loai=").append(effect.template.quality)
                    .append(" con ")
                    .append(effect.duration - (nowSeconds - effect.startedAt))
                    .append("s");
            }
            return out.length() == 0 ? "(khong co hieu ung)" : out.toString();
        } catch (Throwable throwable) {
            return "(loi doc hieu ung)";
        }
    }

    public static void logClientStart() {
        logMap("=== MO CLIENT (base) - thu muc log: " + logDir + " ===");
    }

    public static void logClientStartP3() {
        // Checked here as well as in logTask, so nothing prints unless both logTask1011 and logOn
        // are set.
        if (!logTask1011) return;
        logTask("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: " + logDir + " ===");
    }

    private static void logChannel(int channelIndex, String message) {
        if (!logOn) return;
        writeLog(channelIndex, message);
    }

    /**
     * Synchronized so a channel's compare-and-update of lastNick and lastTime does not interleave
     * between threads; any exception is swallowed so logging cannot break the caller.
     */
    private static synchronized void writeLog(int channelIndex, String message) {
        try {
            String nick = getNickname();
            // A NICK header is printed only when the sanitized nickname differs from this
            // channel's last one, which includes the channel's first line.
            if (!nick.equals(lastNick[channelIndex])) {
                lastNick[channelIndex] = nick;
                System.out.println("[" + channelNames[channelIndex] + "] --- NICK: " + nick + " ---");
            }

            long now = System.currentTimeMillis();
            long delta = lastTime[channelIndex] == 0L ? 0L : now - lastTime[channelIndex];
            lastTime[channelIndex] = now;

            System.out.println("["
                    + channelNames[channelIndex] + "] "
                    + formatTime(now) + " +"
                    + padNumber(delta, 5) + "ms | "
                    + message);

            DebugLog.log("[" + channelNames[channelIndex] + "] " + message);
        } catch (Throwable throwable) {
            // không làm chết client
        }
    }

    /**
     * Keeps only ASCII letters and digits, so "Ab_ 1" becomes "Ab1"; returns "x" for a null or
     * empty nick, when nothing survives, or on any exception.
     */
    private static String getNickname() {
        try {
            String nick = PlayerState.current().nick;
            if (nick == null || nick.length() <= 0) return "x";

            StringBuffer out = new StringBuffer();
            for (int index = 0; index < nick.length(); index++) {
                char ch = nick.charAt(index);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                    out.append(ch);
                }
            }
            return out.length() <= 0 ? "x" : out.toString();
        } catch (Throwable throwable) {
            return "x";
        }
    }

    private static String formatTime(long timeMillis) {
        // Shifts epoch milliseconds by seven hours and keeps the remainder within one day, giving
        // a UTC+7 time of day; epoch 0 prints 07:00:00.000.
        long value = (timeMillis + 7L * 60L * 60L * 1000L) % (24L * 60L * 60L * 1000L);
        return padNumber(value / (60L * 60L * 1000L), 2) + ":"
                + padNumber((value / (60L * 1000L)) % 60L, 2) + ":"
                + padNumber((value / 1000L) % 60L, 2) + "."
                + padNumber(value % 1000L, 3);
    }

    private static String padNumber(long value, int width) {
        String out = Long.toString(value);
        // Only pads on the left: width 5 turns 42 into 00042, while values that already have
        // enough digits, like 123456, come back unchanged.
        while (out.length() < width) {
            out = "0" + out;
        }
        return out;
    }

    /**
     * After trimming, accepts true or false in any case, or 1 or 0; anything else, an unset key,
     * or an exception from getProperty yields defaultValue.
     */
    static boolean readBooleanProperty(String key, boolean defaultValue) {
        try {
            String raw = System.getProperty(key);
            if (raw == null) return defaultValue;
            raw = raw.trim();
            if (raw.equalsIgnoreCase("true") || raw.equals("1")) return true;
            if (raw.equalsIgnoreCase("false") || raw.equals("0")) return false;
        } catch (Throwable throwable) {
            return defaultValue;
        }
        return defaultValue;
    }
}
