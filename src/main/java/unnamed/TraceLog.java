package unnamed;

/** TraceLog: channeled diagnostic trace on stdout with a per-line nick tag. */
public final class TraceLog
{
	/** Master switch for the channels below (except locdo). */
	public static boolean logOn = readFlag("pb.log.on", false);

	/** Per-channel switches. */
	public static boolean logMap = readFlag("pb.log.map", false);
	/**
	 * Each flag is read from its system property once at class load; code may still reassign these
	 * public fields.
	 */
	public static boolean logMob = readFlag("pb.log.mob", false);
	public static boolean logItem = readFlag("pb.log.item", false);
	public static boolean logBuff = readFlag("pb.log.buff", false);
	public static boolean logTask1011 = readFlag("pb.log.task1011", false);
	public static boolean logFashion = readFlag("pb.log.fashion", false);
	public static boolean logLogin = readFlag("pb.log.login", false);
	public static boolean logLocdo = readFlag("pb.log.locdo", false);

	/** Resolve a boolean system property. Returns dflt if the property is absent or unrecognized. */
	static boolean readFlag(String key, boolean dflt) {
		try {
			String value = System.getProperty(key);
			if (value == null) {
				return dflt;
			} else {
				value = value.trim();
				// Trimmed; "true"/"false" in any case or "1"/"0" are accepted: " TRUE " gives
				// true, "yes" gives dflt.
				return value.equalsIgnoreCase("true") || value.equals("1") ? true
					: (value.equalsIgnoreCase("false") || value.equals("0") ? false : dflt);
			}
		} catch (Throwable t) {
			return dflt;
		}
	}

	/** Logs to the map channel. */
	public static void log(String message) {
		// Channel numbers index channelNames: 0 map, 1 mob, 2 item, 3 buff.
		logChannel(0, message);
	}

	/** Logs to the mob channel. */
	public static void logMob(String message) {
		logChannel(1, message);
	}

	/** Logs to the item channel. */
	public static void logItem(String message) {
		logChannel(2, message);
	}

	/** Logs to the buff channel. */
	public static void logBuff(String message) {
		logChannel(3, message);
	}

	// Per-thread buff trace, armed for 8 seconds by beginQTrace.
	private static volatile boolean qtraceActive;
	private static volatile long qtraceDeadline;
	private static volatile String qtraceLabel = "";
	/**
	 * Arms the trace for the calling thread only, for 8 s or until that thread calls endQTrace.
	 */
	public static void beginQTrace(String source) {
		if (!logOn || !logBuff) return;
		qtraceThread = Thread.currentThread();
		qtraceActive = true;
		qtraceLabel = source == null ? "?" : source;
		qtraceDeadline = System.currentTimeMillis() + 8000L;
		logBuff("[QTRACE] BEGIN " + qtraceLabel);
	}
	public static boolean isQTraceActive() {
		// All of: both switches on, trace armed, same thread, deadline not passed.
		return logOn && logBuff && qtraceActive && Thread.currentThread() == qtraceThread && System.currentTimeMillis() <= qtraceDeadline;
	}
	public static void endQTrace() {
		// Calls from other threads are ignored.
		if (Thread.currentThread() == qtraceThread) {
			qtraceActive = false;
		}
	}
	/**
	 * Unlike isQTraceActive, ignores the thread and the active flag; only the last deadline
	 * counts, and it is 0 until the first begin.
	 */
	public static boolean isQTraceEnabled() {
		return logOn && logBuff && System.currentTimeMillis() <= qtraceDeadline;
	}
	private static volatile Thread qtraceThread;
	public static String getQTraceLabel() {
		return qtraceLabel;
	}

	/** Logs to the task1011 channel. */
	public static void logTask1011(String message) {
		// Channels 4 to 6 check their own switch as well as logOn.
		if (logOn && logTask1011) writeLog(4, message);
	}

	/** Logs to the fashion channel. */
	public static void logFashion(String message) {
		if (logOn && logFashion) writeLog(5, message);
	}

	/** Logs to the login channel. */
	public static void logLogin(String message) {
		if (logOn && logLogin) writeLog(6, message);
	}

	/** Logs to the locdo channel; only logLocdo is checked, not logOn. */
	public static void logLocdo(String message) {
		if (logLocdo) writeLog(7, message);
	}

	/**
	 * Current map, zone and position of the local player, e.g. <code>"m32 k2 (312,288)"</code>.
	 */
	public static String describeLocation() {
		try {
			Player p = Player.current();
			return "m" + MapInfo.mapId
				+ " k" + MapInfo.zone
				+ " (" + p.x + "," + p.y + ")";
		} catch (Throwable t) {
			return "m? k? (?,?)";
		}
	}

	/**
	 * Counts mobs in GameState2.mobs with hp > 0, skipping kinds 0 and 1.
	 */
	public static int countAliveMobs() {
		int alive = 0;
		try {
			// Any throwable stops the loop and the count so far is returned.
			for (int i = 0; i < GameState2.mobs.size(); i = 1 + i) {
				Mob m = (Mob) GameState2.mobs.elementAt(i);
				if (m == null || m.hp <= 0 || m.kind == 0 || m.kind == 1) continue;
				++alive;
			}
		} catch (Throwable t) { /* never break logging */ }
		return alive;
	}

	/**
	 * Lists the player's status effects: template id, type and seconds left.
	 */
	public static String describeEffects(Player p) {
		try {
			if (p == null) return "(char null)";
			if (p.effects.size() == 0) return "(khong co hieu ung)";
			StringBuffer sb = new StringBuffer();
			// Seconds left are duration - (now - startTime), with now in seconds; a negative
			// result is printed as is.
			long now = System.currentTimeMillis() / 1000l;
			for (int i = 0; i < p.effects.size(); i = 1 + i) {
				StatusEffect e = (StatusEffect) p.effects.elementAt(i);
				if (e == null || e.template == null) continue;
				if (sb.length() > 0) sb.append("; ");
				sb.append("tpl=").append(e.template.id)
					.append(" loai=").append(e.template.type)
					.append(" con ").append((e.duration - (now - e.startTime))).append("s");
			}
			return sb.length() == 0 ? "(khong co hieu ung)" : sb.toString();
		} catch (Throwable t) {
			return "(loi doc hieu ung)";
		}
	}

	public static void logClientOpen() {
		log("=== MO CLIENT (base) - thu muc log: " + logDir + " ===");
	}
	public static void logChannelOpen() {
		// Nothing is printed unless logOn is also on.
		if (logTask1011) logTask1011("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: " + logDir + " ===");
	}

	private static void logChannel(int kind, String message) {
		if (logOn) writeLog(kind, message);
	}

	/**
	 * Only shown in the client-open lines; output always goes to System.out.
	 */
	public static String logDir = "System.out";

	// Every line: [channel] HH:MM:SS.mmm +Nms | message
	//   - A divider (--- NICK: xx ---) is printed when the local player's nick changes.
	//   - HH:MM:SS.mmm: wall-clock time in UTC+7, no DST.
	//   - +Nms: elapsed ms since the previous line in this channel.
	/**
	 * Shared body for all channels: prints a nick divider when the nick
	 * changes, then one formatted line, and forwards it to DebugLog2.
	 */
	private static void writeLog(int kind, String message) {
		// The class lock keeps a divider next to its line and the per-channel arrays consistent
		// across threads.
		synchronized (TraceLog.class) {
			try {
				String nick = getSafeNick();
				// lastNick starts null, so each channel's first line prints a divider.
				if (!nick.equals(lastNick[kind])) {
					lastNick[kind] = nick;
					System.out.println("[" + channelNames[kind] + "] --- NICK: " + nick + " ---");
				}

				long now = System.currentTimeMillis();
				// Example: lines at 1000 and 1350 ms on one channel show +00000ms, then +00350ms.
				long elapsed = lastTimestamp[kind] == 0 ? 0 : now - lastTimestamp[kind];
				lastTimestamp[kind] = now;

				System.out.println("[" + channelNames[kind] + "] "
					+ formatTimestamp(now) + " +"
					+ padNumber(elapsed, 5) + "ms | "
					+ message);

				// Mirrored to DebugLog2 without the timestamp; it keeps the line only when its own
				// log is enabled.
				DebugLog2.log("[" + channelNames[kind] + "] " + message);
			}
			catch (Throwable t) {
				/* logging never crashes the client */
			}
		}
	}

	/**
	 * Order must match the channel ids 0 to 7 used by callers; lastNick and lastTimestamp are
	 * sized from it.
	 */
	private static final String[] channelNames = {
		"map", "mob", "item", "buff",
		"task1011", "fashion",
		"login",
		"locdo"
	};

	/** Per-channel flags, all on. */
	private static final boolean[] channelEnabled = { true, true, true, true, true, true, true, true };

	/**
	 * Keeps only ASCII letters and digits, "Ab_c!1" gives "Abc1"; null, empty or fully stripped
	 * gives "x".
	 */
	private static String getSafeNick() {
		try {
			String nick = Player.current().nick;
			if (nick == null || nick.length() <= 0) return "x";
			StringBuffer safe = new StringBuffer();
			for (int i = 0; i < nick.length(); i = 1 + i) {
				char c = nick.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					safe.append(c);
				}
			}
			return safe.length() <= 0 ? "x" : safe.toString();
		} catch (Throwable t) {
			return "x";
		}
	}

	/**
	 * Last-seen nick per channel. Null means this channel has not
	 * been initialized yet, so the first line prints a forced divider.
	 */
	private static final String[] lastNick = new String[channelNames.length];

	/**
	 * Last log timestamp (ms) per channel. Zero means this channel
	 * has not been initialized yet, so the first line prints +0ms.
	 * Per-channel makes deltas accurate when channels interleave.
	 */
	private static final long[] lastTimestamp = new long[channelNames.length];

	/** Format ms since epoch as HH:MM:SS.mmm in UTC+7 without DST. */
	private static String formatTimestamp(long ms) {
		final long GMT7 = 7 * 60 * 60 * 1000;
		// Example: ms 0 gives 07:00:00.000; the modulo keeps the day wrap.
		long local = (ms + GMT7) % (24 * 60 * 60 * 1000); // ms of day in UTC+7
		long hours = local / (60 * 60 * 1000);
		local %= (60 * 60 * 1000);
		long minutes = local / (60 * 1000);
		local %= (60 * 1000);
		long seconds = local / 1000;
		long millis = local % 1000;
		return padNumber(hours, 2) + ":" + padNumber(minutes, 2) + ":"
			+ padNumber(seconds, 2) + "." + padNumber(millis, 3);
	}

	/** Left-pad a long with zeros to the given width. */
	private static String padNumber(long n, int width) {
		// Only lengthens: padNumber(7, 3) gives "007", padNumber(123456, 5) stays "123456".
		String s = Long.toString(n);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}
}
