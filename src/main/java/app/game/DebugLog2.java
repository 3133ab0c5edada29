/*
 * Console debug logging split into named channels, each switched on by system-property flags that
 * are read once when the class loads. Public log methods check the master flag and their own gate,
 * then funnel into the synchronized writeChannel. writeChannel prints a nick header whenever the
 * sanitized player name changes, then each line with a UTC+7 clock and the milliseconds since that
 * channel's last line, and forwards the plain text to DebugLog. A single trace window, owned by
 * the thread that opens it with beginTrace, closes on endTrace or after eight seconds. Describer
 * helpers turn player, map and effect state into short strings and return placeholders on any
 * failure.
 */
package app.game;

public final class DebugLog2 {
    /**
     * These are plain mutable statics set by readFlag at class load, so a property set later has
     * no effect unless a field is assigned directly. logEnabled gates every channel except locdo.
     */
    public static boolean logEnabled = readFlag("pb.log.on", false);

    public static boolean logMap = readFlag("pb.log.map", false);
    public static boolean logMob = readFlag("pb.log.mob", false);
    public static boolean logItem = readFlag("pb.log.item", false);
    public static boolean logBuff = readFlag("pb.log.buff", false);
    public static boolean logTask = readFlag("pb.log.task1011", false);
    public static boolean logFashion = readFlag("pb.log.fashion", false);
    public static boolean logLogin = readFlag("pb.log.login", false);
    public static boolean logLocdo = readFlag("pb.log.locdo", false);

    /**
     * The index into these names is the channel number passed to writeChannel. lastNames and
     * lastTimes are sized from this array and indexed the same way.
     */
    private static final String[] channelNames = {"map", "mob", "item", "buff", "task1011", "fashion", "login", "locdo"};
    private static final boolean[] channelEnabled = {true, true, true, true, true, true, true, true};

    /**
     * Only shown as a label inside the start banners; writeChannel always prints to System.out.
     */
    public static String logDirectory = "System.out";

    /**
     * Holds, per channel, the last nick printed and the last write time in epoch milliseconds. A
     * zero time marks a channel that has not written yet. Both arrays are touched only under
     * writeChannel's class lock.
     */
    private static final String[] lastNames = new String[channelNames.length];
    private static final long[] lastTimes = new long[channelNames.length];

    /**
     * Volatile because any thread may call isTracing or isTraceWindowOpen. Only one trace exists
     * at a time; a new beginTrace replaces the owner, label and deadline.
     */
    private static volatile Thread traceThread;
    private static volatile boolean traceActive;
    private static volatile long traceDeadline;
    private static volatile String traceLabel = "";

    /**
     * Trims the property and accepts true or false case-insensitively, or 1 or 0. A missing
     * property, any other text, or a thrown exception such as a security refusal yields fallback.
     * Example: " TRUE " gives true, "yes" gives fallback.
     */
    static boolean readFlag(String name, boolean fallback) {
        try {
            String raw = System.getProperty(name);
            if (raw == null) return fallback;
            raw = raw.trim();
            if (raw.equalsIgnoreCase("true") || raw.equals("1")) return true;
            if (raw.equalsIgnoreCase("false") || raw.equals("0")) return false;
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static void logGeneral(String message) {
        // Channel 0 carries general messages. Like the other logChannel callers, it is gated only
        // by logEnabled, not by a per-channel flag.
        logChannel(0, message);
    }

    public static void logMapMessage(String message) {
        logChannel(1, message);
    }

    public static void logMobMessage(String message) {
        logChannel(2, message);
    }

    public static void logItemMessage(String message) {
        logChannel(3, message);
    }

    /** Mo cua so theo doi 8 giay cho luong hien tai; chi khi bat pb.log.on va pb.log.buff. */
    public static void beginTrace(String label) {
        // Both the master flag and the buff flag must be on, otherwise no trace starts. A null
        // label is stored as "?".
        if (!logEnabled || !logBuff) return;
        traceThread = Thread.currentThread();
        traceActive = true;
        traceLabel = label == null ? "?" : label;
        // The deadline is absolute wall-clock time, so isTracing turns false eight seconds after
        // the start even without endTrace.
        traceDeadline = System.currentTimeMillis() + 8000L;
        logItemMessage("[QTRACE] BEGIN " + traceLabel);
    }

    public static boolean isTracing() {
        // True only on the thread that called beginTrace, while endTrace has not run there and the
        // deadline has not passed.
        return logEnabled && logBuff && traceActive
                && Thread.currentThread() == traceThread
                && System.currentTimeMillis() <= traceDeadline;
    }

    public static void endTrace() {
        // A call from any other thread is ignored, so only the owner can close its trace. The
        // deadline is left alone, so isTraceWindowOpen stays true until it passes.
        if (Thread.currentThread() == traceThread) {
            traceActive = false;
        }
    }

    /** Cua so theo doi con mo (khong xet luong goi). */
    public static boolean isTraceWindowOpen() {
        // Before any beginTrace the deadline is 0, so this returns false.
        return logEnabled && logBuff && System.currentTimeMillis() <= traceDeadline;
    }

    public static String getTraceLabel() {
        return traceLabel;
    }

    public static void logTaskMessage(String message) {
        // The task, fashion and login channels need both logEnabled and their own flag. They call
        // writeChannel directly rather than going through logChannel.
        if (logEnabled && logTask) {
            writeChannel(4, message);
        }
    }

    public static void logFashionMessage(String message) {
        if (logEnabled && logFashion) {
            writeChannel(5, message);
        }
    }

    public static void logLoginMessage(String message) {
        if (logEnabled && logLogin) {
            writeChannel(6, message);
        }
    }

    public static void logLocdoMessage(String message) {
        // Kenh nay chi phu thuoc pb.log.locdo, khong can pb.log.on.
        if (!logLocdo) return;
        writeChannel(7, message);
    }

    public static String describePlayer() {
        try {
            // Produces e.g. "m12 k3 (100,240)" from the map id, the zone id and the player's
            // coordinates. A null player or any other throw falls back to question marks.
            PlayerState me = PlayerState.current();
            return new StringBuffer()
                    .append("m").append(MapManager.mapId)
                    .append(" k").append(MapManager.zoneId)
                    .append(" (").append(me.x).append(",").append(me.y).append(")")
                    .toString();
        } catch (Throwable ignored) {
            return "m? k? (?,?)";
        }
    }

    public static int countActiveBuffs() {
        int active = 0;
        try {
            // Counts entries with hp above 0 and a kind other than 0 and 1. An element that is not
            // a BuffState raises a ClassCastException, which is swallowed, so the count reached so
            // far is returned. An empty list gives 0.
            for (int i = 0; i < ActorList.actors.size(); i++) {
                BuffState d = (BuffState) ActorList.actors.elementAt(i);
                if (d != null && d.hp > 0 && d.kind != 0 && d.kind != 1) {
                    active++;
                }
            }
        } catch (Throwable ignored) {
        }
        return active;
    }

    /** Mo ta cac hieu ung tren char: moi hieu ung = tpl=primary loai=secondary con Ns. */
    public static String describeBuffs(PlayerState me) {
        try {
            if (me == null) return "(char null)";
            if (me.effects.size() == 0) return "(khong co hieu ung)";
            StringBuffer b = new StringBuffer();
            // now is in seconds, so startTime and duration are treated as seconds. The remainder
            // goes negative once an effect has run out. Example: duration 30, started 12 s ago,
            // prints "con 18s".
            long now = System.currentTimeMillis() / 1000L;
            for (int i = 0; i < me.effects.size(); i++) {
                Effect ef = (Effect) me.effects.elementAt(i);
                // Null entries, and entries without a buff, are skipped. If all are skipped, the
                // no-effects text is returned instead of an empty string.
                if (ef == null || ef.buff == null) continue;
                if (b.length() > 0) b.append("; ");
                b.append("tpl=").append(ef.buff.id)
                 .append(" loai=").append(ef.buff.kind)
                 .append(" con ").append(ef.duration - (now - ef.startTime)).append("s");
            }
            return b.length() == 0 ? "(khong co hieu ung)" : b.toString();
        } catch (Throwable ignored) {
            return "(loi doc hieu ung)";
        }
    }

    public static void logClientStart() {
        logGeneral("=== MO CLIENT (base) - thu muc log: " + logDirectory + " ===");
    }

    public static void logChannelP31Start() {
        // Emits only when logTask is on; logTaskMessage still also requires logEnabled.
        if (logTask) {
            logTaskMessage("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: " + logDirectory + " ===");
        }
    }

    private static void logChannel(int channel, String message) {
        if (logEnabled) {
            writeChannel(channel, message);
        }
    }

    /**
     * Synchronized so the per-channel nick and time arrays, and the paired console lines, stay
     * consistent across threads. Every failure, including a bad channel index, is swallowed.
     */
    private static synchronized void writeChannel(int channel, String message) {
        try {
            String nick = sanitizedNick();
            // A header is printed the first time a channel writes, and each time the sanitized
            // nick differs from the last one that channel saw.
            if (!nick.equals(lastNames[channel])) {
                lastNames[channel] = nick;
                System.out.println("[" + channelNames[channel] + "] --- NICK: " + nick + " ---");
            }

            long now = System.currentTimeMillis();
            // The first write on a channel shows +00000ms; later writes show the time since that
            // channel's previous write. Example: two writes 42 ms apart print +00042ms.
            long deltaMs = lastTimes[channel] == 0L ? 0L : now - lastTimes[channel];
            lastTimes[channel] = now;

            System.out.println("[" + channelNames[channel] + "] " + formatClock(now) + " +" + padNumber(deltaMs, 5) + "ms | " + message);
            // The DebugLog copy carries only the channel tag and the message, without the clock or
            // the delta.
            DebugLog.log("[" + channelNames[channel] + "] " + message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps only ASCII letters and digits, so "Ab_c 9" becomes "Abc9". A missing player, an empty
     * name, or a name with no such characters gives "x".
     */
    private static String sanitizedNick() {
        try {
            String name = PlayerState.current().name;
            if (name == null || name.length() <= 0) return "x";
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    b.append(c);
                }
            }
            return b.length() > 0 ? b.toString() : "x";
        } catch (Throwable ignored) {
            return "x";
        }
    }

    private static String formatClock(long millis) {
        // Shifts epoch milliseconds by seven hours and keeps only the time of day; epoch 0 prints
        // 07:00:00.000.
        long wrapped = (millis + 7L * 3600000L) % 86400000L;
        return padNumber(wrapped / 3600000L, 2) + ":"
                + padNumber((wrapped / 60000L) % 60L, 2) + ":"
                + padNumber((wrapped / 1000L) % 60L, 2) + "."
                + padNumber(wrapped % 1000L, 3);
    }

    private static String padNumber(long value, int width) {
        // Left-pads with zeros up to width but never truncates: padNumber(42, 5) is "00042", and
        // padNumber(123456, 5) stays "123456".
        String text = Long.toString(value);
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }
}
