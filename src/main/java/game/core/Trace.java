/*
 * Console tracing split into named channels, switched by flags read from system properties when
 * the class loads. Each line goes to System.out with the channel name, a clock time and the
 * milliseconds since that channel's previous line, and is also passed to DebugLogger. A header
 * line is printed whenever the player's nickname differs from the last one seen on that channel. A
 * separate trace window lets one thread mark an 8-second span in which isTracing reports true.
 * Small helpers describe the player's map position, live mobs and active effects for use in log
 * text.
 */
package game.core;

public final class Trace {
    /**
     * Master switch; most log methods do nothing unless it is set.
     */
    public static boolean logOn = readFlag("pb.log.on", false);
    public static boolean logMap = readFlag("pb.log.map", false);
    public static boolean logMob = readFlag("pb.log.mob", false);
    public static boolean logItem = readFlag("pb.log.item", false);
    public static boolean logBuff = readFlag("pb.log.buff", false);

    public static boolean logTask = readFlag("pb.log.task1011", false);

    public static boolean logFashion = readFlag("pb.log.fashion", false);

    public static boolean logLogin = readFlag("pb.log.login", false);
    public static boolean logLocdo = readFlag("pb.log.locdo", false);
    /**
     * Channel index order used by the write methods: map 0, mob 1, item 2, buff 3, task1011 4,
     * fashion 5, login 6, locdo 7.
     */
    private static final String[] channelNames = new String[]{"map", "mob", "item", "buff", "task1011", "fashion", "login", "locdo"};
    private static final boolean[] channelEnabled = new boolean[]{true, true, true, true, true, true, true, true};
    /**
     * Appears only in the start-up lines as the log destination.
     */
    public static String logDir = "System.out";
    /**
     * Last sanitized nick and last write time per channel, both indexed like channelNames.
     */
    private static final String[] lastNick = new String[channelNames.length];
    private static final long[] lastTime = new long[channelNames.length];
    private static volatile Thread tracingThread;
    private static volatile boolean tracing;
    private static volatile long tracingUntil;
    private static volatile String tracingLabel = "";

    /**
     * Accepts "true" or "1" as true and "false" or "0" as false, ignoring case for the words and
     * surrounding spaces. Any other value, a missing property or an exception returns the default.
     */
    static boolean readFlag(String key, boolean defaultValue) {
        try {
            String v = System.getProperty(key);
            if (v == null) {
                return defaultValue;
            }
            v = v.trim();
            if (!v.equalsIgnoreCase("true") && !v.equals("1")) {
                if (!v.equalsIgnoreCase("false") && !v.equals("0")) {
                    return defaultValue;
                }
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static void logInfo(String msg) {
        // Writes under channel index 0, whose printed name is "map".
        Trace.logChannel(0, msg);
    }

    public static void logMapLine(String line) {
        Trace.logChannel(1, line);
    }

    public static void logMobLine(String line) {
        Trace.logChannel(2, line);
    }

    public static void logItemLine(String line) {
        Trace.logChannel(3, line);
    }

    /**
     * Needs both logOn and logBuff. It opens an 8-second window owned by the calling thread and
     * logs a BEGIN line on the item channel.
     */
    public static void beginTrace(String label) {
        if (!logOn || !logBuff) {
            return;
        }
        tracingThread = Thread.currentThread();
        tracing = true;
        tracingLabel = label == null ? "?" : label;
        tracingUntil = System.currentTimeMillis() + 8000L;
        Trace.logItemLine(new StringBuffer().append("[QTRACE] BEGIN ").append(tracingLabel).toString());
    }

    public static boolean isTracing() {
        // True only for the thread that began the trace, before endTrace and within the 8 seconds.
        return logOn && logBuff && tracing && Thread.currentThread() == tracingThread && System.currentTimeMillis() <= tracingUntil;
    }

    public static void endTrace() {
        // Only the owning thread can end the trace; calls from other threads are ignored.
        if (Thread.currentThread() == tracingThread) {
            tracing = false;
        }
    }

    public static boolean isTraceActive() {
        // Unlike isTracing, this ignores thread and ended state and checks only the time window.
        return logOn && logBuff && System.currentTimeMillis() <= tracingUntil;
    }

    public static String getTraceLabel() {
        return tracingLabel;
    }

    public static void logTaskLine(String line) {
        if (!logOn || !logTask) {
            return;
        }
        Trace.writeChannel(4, line);
    }

    public static void logFashionLine(String line) {
        if (!logOn || !logFashion) {
            return;
        }
        Trace.writeChannel(5, line);
    }

    public static void logLoginLine(String line) {
        if (!logOn || !logLogin) {
            return;
        }
        Trace.writeChannel(6, line);
    }

    public static void logLocdoLine(String line) {
        // Gated only by logLocdo; logOn is not checked here.
        if (!logLocdo) {
            return;
        }
        Trace.writeChannel(7, line);
    }

    public static String describeCharacter() {
        try {
            Player p = Player.current();
            return new StringBuffer().append("m").append(MapManager.mapId).append(" k").append(MapManager.alignX).append(" (").append(p.x).append(",").append(p.y).append(")").toString();
        } catch (Throwable ignored) {
            return "m? k? (?,?)";
        }
    }

    /**
     * Counts mobs that exist, have positive hp and are of a type other than 0 or 1. An exception
     * part way through returns the count so far.
     */
    public static int countActiveMobs() {
        int dem = 0;
        try {
            for (int i = 0; i < GameState2.mobs.size(); ++i) {
                Choice mob = (Choice) GameState2.mobs.elementAt(i);
                if (mob == null || mob.hp <= 0) {
                    continue;
                }
                if (mob.type == 0 || mob.type == 1) {
                    continue;
                }
                ++dem;
            }
        } catch (Throwable ignored) {
        }
        return dem;
    }

    public static String describeEffects(Player p) {
        try {
            if (p == null) {
                return "(char null)";
            }
            int n = p.effects.size();
            if (n == 0) {
                return "(khong co hieu ung)";
            }
            StringBuffer sb = new StringBuffer();
            long nowSec = System.currentTimeMillis() / 1000L;
            for (int i = 0; i < n; ++i) {
                PendingRequest effect = (PendingRequest) p.effects.elementAt(i);
                if (effect == null || effect.template == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                // Remaining seconds are the duration minus the time since start: duration 60 with
                // start 20 seconds ago leaves 40; the result goes negative once it has run out.
                long con = effect.durationSeconds - (nowSec - effect.startSeconds);
                sb.append("tpl=").append(effect.template.id).append(" loai=").append(effect.template.kind).append(" con ").append(con).append("s");
            }
            return sb.length() == 0 ? "(khong co hieu ung)" : sb.toString();
        } catch (Throwable e) {
            return "(loi doc hieu ung)";
        }
    }

    public static void logClientStart() {
        Trace.logInfo(new StringBuffer().append("=== MO CLIENT (base) - thu muc log: ").append(logDir).append(" ===").toString());
    }

    public static void logClientStartP3() {
        if (!logTask) {
            return;
        }
        Trace.logTaskLine(new StringBuffer().append("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: ").append(logDir).append(" ===").toString());
    }

    private static void logChannel(int channel, String msg) {
        if (!logOn) {
            return;
        }
        Trace.writeChannel(channel, msg);
    }

    /**
     * Synchronized so a line and its nick header stay together and each channel's gap is measured
     * against its own previous write.
     */
    private static synchronized void writeChannel(int channel, String msg) {
        try {
            String tag = Trace.currentNick();
            if (!tag.equals(lastNick[channel])) {
                lastNick[channel] = tag;
                System.out.println(new StringBuffer().append("[").append(channelNames[channel]).append("] --- NICK: ").append(tag).append(" ---").toString());
            }
            long now = System.currentTimeMillis();
            // The first line on a channel shows a gap of 0.
            long gap = lastTime[channel] == 0L ? 0L : now - lastTime[channel];
            lastTime[channel] = now;
            System.out.println(new StringBuffer().append("[").append(channelNames[channel]).append("] ").append(Trace.formatClock(now)).append(" +").append(Trace.padNumber(gap, 5)).append("ms | ").append(msg).toString());
            DebugLogger.log(new StringBuffer().append("[").append(channelNames[channel]).append("] ").append(msg).toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps only ASCII letters and digits of the nickname; an empty result, a null nick or any
     * exception gives "x".
     */
    private static String currentNick() {
        try {
            String nick = Player.current().nick;
            if (nick == null || nick.length() <= 0) {
                return "x";
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < nick.length(); ++i) {
                char c = nick.charAt(i);
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                    sb.append(c);
                    continue;
                }
            }
            return sb.length() <= 0 ? "x" : sb.toString();
        } catch (Throwable ignored) {
            return "x";
        }
    }

    private static String formatClock(long now) {
        // Adds 25200000 ms (seven hours) and keeps the time of day: now = 3600000 gives 28800000,
        // shown as "08:00:00.000".
        long ictMs = (now + 25200000L) % 86400000L;
        long gio = ictMs / 3600000L;
        long phut = ictMs / 60000L % 60L;
        long giay = ictMs / 1000L % 60L;
        long ms = ictMs % 1000L;
        return new StringBuffer().append(Trace.padNumber(gio, 2)).append(":").append(Trace.padNumber(phut, 2)).append(":").append(Trace.padNumber(giay, 2)).append(".").append(Trace.padNumber(ms, 3)).toString();
    }

    /**
     * Left-pads with zeros to the width; longer values are returned unchanged, not cut.
     */
    private static String padNumber(long value, int width) {
        String s = Long.toString(value);
        while (s.length() < width) {
            s = new StringBuffer().append("0").append(s).toString();
        }
        return s;
    }
}
