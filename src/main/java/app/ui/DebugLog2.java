package app.ui;

// Lop ghi log theo kenh (map, mob, item, buff, task1011, fashion, login, locdo), bat/tat bang thuoc tinh he thong.
// Mac dinh tat het.
//   -Dpb.log.on=true       -> bat log chung; kenh map / mob / item / buff ghi khi co nay bat
//   -Dpb.log.map=true, -Dpb.log.mob=true, -Dpb.log.item=true -> doc vao co logMap / logMob / logItem
//   -Dpb.log.buff=true     -> cung voi pb.log.on, cho phep trace QTRACE
//   -Dpb.log.task1011=true -> bat kenh task1011 (can pb.log.on)
//   -Dpb.log.fashion=true  -> bat kenh fashion (can pb.log.on)
//   -Dpb.log.login=true    -> bat kenh login (can pb.log.on)
//   -Dpb.log.locdo=true    -> bat kenh locdo (khong can pb.log.on)
// Dinh dang ra stdout: [TAG] --- NICK: <ten> --- khi doi nhan vat, roi [TAG] HH:MM:SS.mmm +delta | noi dung.
public final class DebugLog2 {

        /**
         * Read once when the class loads. The fields are public and non-final, so code can switch
         * a channel on or off at runtime without a restart.
         */
        public static boolean loggingEnabled = readBoolProperty("pb.log.on", false);
        public static boolean logMap = readBoolProperty("pb.log.map", false);
        public static boolean logMob = readBoolProperty("pb.log.mob", false);
        public static boolean logItem = readBoolProperty("pb.log.item", false);
        public static boolean logBuff = readBoolProperty("pb.log.buff", false);
        public static boolean logTask1011 = readBoolProperty("pb.log.task1011", false);
        public static boolean logFashion = readBoolProperty("pb.log.fashion", false);
        public static boolean logLogin = readBoolProperty("pb.log.login", false);
        public static boolean logLocdo = readBoolProperty("pb.log.locdo", false);

        // tag ghi ra moi dong, theo chi so kenh
        private static final String[] tags = new String[] { "map", "mob", "item", "buff", "task1011", "fashion", "login", "locdo" };
        private static final boolean[] debugFiles = new boolean[] { true, true, true, true, true, true, true, true };
        /**
         * This is only text shown in the start lines; log() always prints to System.out.
         */
        public static String logTarget = "System.out";
        /**
         * Per-channel state is indexed like tags, so every channel index passed to log must be 0
         * to 7.
         */
        private static final String[] lastActor = new String[tags.length];
        private static final long[] lastLogMs = new long[tags.length];



        // Trace theo luong: cua so 8 giay cho luong da goi traceBegin.
        private static volatile Thread traceThread;
        private static volatile boolean tracing;
        private static volatile long traceUntil;
        private static volatile String traceActor = "";

        /**
         * Accepts "true"/"false" in any case, or "1"/"0", after trimming. Any other value, a
         * missing key, or a thrown error such as a security check yields def.
         */
        static boolean readBoolProperty(String key, boolean def) {
                try {
                        String v = System.getProperty(key);
                        if (v == null) return def;
                        v = v.trim();
                        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
                        if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
                        return def;
                } catch (Throwable ignored) {
                        return def;
                }
        }

	// ======================= HAM KICH HOAT LOG =======================
	// Kenh map (ghi khi pb.log.on bat).
	public static void logMap(String s)  { fileLog(0, s); }
	// Kenh mob (ghi khi pb.log.on bat).
	public static void logMob(String s)  { fileLog(1, s); }
	// Kenh item (ghi khi pb.log.on bat).
        public static void logItem(String s) { fileLog(2, s); }
	// Kenh buff (ghi khi pb.log.on bat).
	public static void logBuff(String s) { fileLog(3, s); }

	// Bat dau trace 8 giay cho luong hien tai (can pb.log.on va pb.log.buff), ghi dong BEGIN vao kenh buff.
	public static void traceBegin(String actor) {
		// A second call, from any thread, takes the trace over and restarts the 8 second window.
		if (!loggingEnabled || !logBuff) return;
		traceThread = Thread.currentThread();
		tracing = true;
		traceActor = actor == null ? "?" : actor;
		traceUntil = System.currentTimeMillis() + 8000L;
		logBuff("[QTRACE] BEGIN " + traceActor);
	}
	// true khi luong hien tai dang trace va chua het 8 giay.
	public static boolean isTracing() {
		return loggingEnabled && logBuff && tracing && Thread.currentThread() == traceThread && System.currentTimeMillis() <= traceUntil;
	}
	// Ket thuc trace neu duoc goi tu chinh luong da bat dau.
	public static void traceEnd() {
		// A call from another thread does nothing, so only the thread that started the trace can
		// end it early.
		if (Thread.currentThread() == traceThread) tracing = false;
	}
	// true neu cua so 8s van con (khong xet luong).
	public static boolean isTraceWindowOpen() { return loggingEnabled && logBuff && System.currentTimeMillis() <= traceUntil; }
	// nhan cua lan trace gan nhat.
	public static String getTraceLabel() { return traceActor; }
	// Kenh task1011 (can pb.log.on va pb.log.task1011).
	public static void logTask1011(String s) {
		if (!loggingEnabled || !logTask1011) return;
		log(4, s);
	}

	// Kenh fashion (can pb.log.on va pb.log.fashion).
	public static void logFashion(String s) {
		if (!loggingEnabled || !logFashion) return;
		log(5, s);
	}

	// Kenh login (can pb.log.on va pb.log.login).
	public static void logLogin(String s) {
		if (!loggingEnabled || !logLogin) return;
		log(6, s);
	}

	// Kenh locdo, chi can pb.log.locdo.
	public static void logLocdo(String s) {
		if (!logLocdo) return;
		log(7, s);
	}

	// tọa độ nhân vật hiện tại (map + khu + vị trí x,y)
	public static String describeClient() {
		// Any failure, such as no current character, yields the placeholder instead of an
		// exception.
		try {
			GameCharacter self = GameCharacter.current();
			return "m" + GameMap.currentMapId + " k" + GameMap.mapRegion + " (" + self.x + "," + self.y + ")";
		} catch (Throwable t) { return "m? k? (?,?)"; }
	}

	// số quái đang sống (hp > 0, trạng thái khác 0 và 1).
	public static int countActiveEffects() {
		int n = 0;
		try {
			// A failure partway through returns the count gathered so far.
			for (int i = 0; i < GameState.mobs.size(); i++) {
				MapMarker m = (MapMarker) GameState.mobs.elementAt(i);
				if (m != null && m.hp > 0 && m.state != 0 && m.state != 1) n++;
			}
		} catch (Throwable t) {}
		return n;
	}

	// Mo ta cac hieu ung cua nhan vat: mau, loai va so giay con lai.
	public static String describeEffects(GameCharacter p) {
		try {
			if (p == null) return "(char null)";
			if (p.effects.size() == 0) return "(khong co hieu ung)";
			StringBuffer b = new StringBuffer();
			// Remaining time is duration - (now - startTime) in seconds. E.g. duration 30 with 12
			// s elapsed prints "con 18s"; past expiry the figure goes negative.
			long now = System.currentTimeMillis() / 1000L;
			for (int i = 0; i < p.effects.size(); i++) {
				StatusEffect fx = (StatusEffect) p.effects.elementAt(i);
				if (fx == null || fx.template == null) continue;
				if (b.length() > 0) b.append("; ");
				b.append("tpl=").append(fx.template.id)
					.append(" loai=").append(fx.template.kind)
					.append(" con ").append((fx.duration - (now - fx.startTime))).append("s");
			}
			// An empty buffer here means every entry had a null template.
			return b.length() == 0 ? "(khong co hieu ung)" : b.toString();
		} catch (Throwable t) { return "(loi doc hieu ung)"; }
	}

	// Ghi dong mo client vao kenh map kem dich ghi log.
	public static void logClientStart() { logMap("=== MO CLIENT (base) - thu muc log: " + logTarget + " ==="); }
	// Ghi dong mo client vao kenh task1011 khi co task1011 bat.
	public static void logTask1011Start() { if (logTask1011) logTask1011("=== MO CLIENT (base) - kenh P3-1 BAT - thu muc log: " + logTarget + " ==="); }

	/**
	 * Channels 0 to 3 are gated by loggingEnabled alone.
	 */
	private static void fileLog(int index, String line) { if (loggingEnabled) log(index, line); }

	/**
	 * synchronized keeps the per-channel arrays consistent and stops lines from different threads
	 * interleaving. Every error is swallowed so logging never throws into game code.
	 */
	private static synchronized void log(int index, String line) {
		try {
			String actor = currentActor();
			// The NICK header prints once per channel whenever the sanitised nick changes,
			// including before the first line.
			if (!actor.equals(lastActor[index])) {
				lastActor[index] = actor;
				System.out.println("[" + tags[index] + "] --- NICK: " + actor + " ---");
			}
			long now = System.currentTimeMillis();
			// The first line of a channel shows +00000ms; later lines show the gap since that
			// channel's previous line.
			long delta = lastLogMs[index] == 0 ? 0 : now - lastLogMs[index];
			lastLogMs[index] = now;
			System.out.println("[" + tags[index] + "] " + clock(now) + " +" + pad(delta, 5) + "ms | " + line);
			// Also forwarded to DebugLog with the tag but without the time prefix.
			DebugLog.log("[" + tags[index] + "] " + line);
		} catch (Throwable ignored) {}
	}

	/**
	 * Keeps only ASCII letters and digits. A null or empty nick, a nick with none of those, or any
	 * error gives "x".
	 */
	private static String currentActor() {
		try {
			String nick = GameCharacter.current().nick;
			if (nick == null || nick.length() <= 0) return "x";
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < nick.length(); i++) {
				char c = nick.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) out.append(c);
			}
			return out.length() <= 0 ? "x" : out.toString();
		} catch (Throwable ignored) { return "x"; }
	}

	private static String clock(long ms) {
		// Shifts epoch milliseconds by 7 hours and keeps the time of day; e.g. ms = 86400000
		// prints 07:00:00.000.
		long n = (ms + 7L * 3600000L) % 86400000L;
		return pad(n / 3600000L, 2) + ":" + pad((n / 60000L) % 60L, 2) + ":" + pad((n / 1000L) % 60L, 2) + "." + pad(n % 1000L, 3);
	}

	/**
	 * Left-pads with zeros to at least width and never cuts; e.g. pad(123456, 5) is "123456".
	 */
	private static String pad(long n, int width) { String s = Long.toString(n); while (s.length() < width) s = "0" + s; return s; }

}
