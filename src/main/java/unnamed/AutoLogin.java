/*
 * Reads one account line from the bundled /acc.txt resource, chosen by a slot number, then uses it
 * to fill in and submit the login screen and later to pick the first existing character.
 * Configuration loads lazily on the first autoLogin call through init and load, and later calls
 * reuse the cached static state. autoLogin must set triggered before autoSelectChar does anything.
 * Each of the two actions fires at most once, guarded by the private flags triggered and
 * charSelected. Any parse or range problem clears enabled and logs a reason, leaving manual login
 * in place.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import nso.GameMidlet;

public final class AutoLogin {

	private static boolean loaded;

	private static boolean enabled;

	private static String account = "";
	private static String password = "";
	private static int server = -1;

	private static int slot = 1;

	private static boolean triggered;

	private static boolean charSelected;

	public static void autoLogin(GameScreen screen) {

		// triggered is set before the login attempt, so a failed or throwing attempt is never
		// retried.
		if (triggered) return;
		init();
		if (!enabled) return;

		// Acts only while the given screen is the one currently shown.
		if (screen == null || Game.currentScreen != screen) return;

		String[] names = GameMidlet.serverNames;

		if (names == null || names.length == 0) return;

		// server is 1-based; with 5 names, server 6 disables auto login.
		if (!isServerValid(names.length)) {
			disableAutoLogin("server " + server + " ngoai dai 1.." + names.length);
			return;
		}

		triggered = true;

		try {

			// selectServer takes a 0-based index, hence server - 1.
			GameScreen.selectServer(server - 1);
			GameScreen.loginAccount = account;
			GameScreen.loginPassword = password;
			System.out.println("[ACC] auto login user=\"" + account + "\" server=" + server + " slot=" + slot);
			screen.onCommand(1003, null);
		} catch (Throwable t) {

			System.out.println("[ACC] loi khi auto login: " + t.getClass().getName());
		}
	}

	public static void autoSelectChar(CharSelectScreen screen) {

		// Waits until autoLogin has triggered, and stops once a character was chosen or while
		// ReloginThread reports a disconnect.
		if (isBlocked()) return;

		if (screen == null || Game.currentScreen != screen) return;

		String[] names = screen.names;

		if (names == null) return;

		int selectedIndex = findFirstSlot(names);

		// An account with no characters still sets charSelected, so the character creation flow is
		// not interrupted on later calls.
		if (selectedIndex < 0) {

			charSelected = true;

			System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
			return;
		}

		charSelected = true;

		try {

			screen.selectedIndex = selectedIndex;
			System.out.println("[ACC] auto chon nhan vat slot=" + selectedIndex + " ten=\"" + names[selectedIndex] + "\"");
			screen.onCommand(1000, null);
		} catch (Throwable t) {

			System.out.println("[ACC] loi khi auto chon nhan vat: " + t.getClass().getName());
		}
	}

	static boolean isBlocked() {

		return charSelected || !triggered || !enabled || ReloginThread.isDisconnected;
	}

		/**
		 * Returns the index of the first non-null name, or -1 for a null array or all-null names;
		 * {null, "A"} gives 1.
		 */
		static int findFirstSlot(String[] names) {

		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i] != null) {
				return i;
			}
		}
		return -1;
	}

		static boolean isServerValid(int serverCount) {
		return server >= 1 && server <= serverCount;
	}

		/**
		 * Blank, unparsable or below-1 input falls back to slot 1; "0" and "x" both give 1, " 3 "
		 * gives 3.
		 */
		static int parseSlot(String raw) {

			if (raw == null) return 1;
		String t = raw.trim();
		if (t.length() == 0) return 1;
		try {
			int s = Integer.parseInt(t);
			return s < 1 ? 1 : s;
		} catch (Exception e) {
			return 1;
		}
	}

		static String getLine(String content, int lineNumber) {

		if (content == null || lineNumber < 1) return null;
		int count = 0;
		int start = 0;
		int len = content.length();
		for (int i = 0; i <= len; i++) {
			if (i < len && content.charAt(i) != '\n') continue;

			String line = content.substring(start, i).trim();
			start = i + 1;
			if (line.length() == 0) continue;
			count++;
			if (count == lineNumber) return line;
		}
		return null;
	}

	/**
	 * Accepts exactly three comma-separated fields, each non-empty after trimming: "u,p,2" gives
	 * {u, p, 2}, while "u,p" or "u,p,2,x" give null.
	 */
	static String[] parseAccount(String line) {

		if (line == null) return null;
		int c1 = line.indexOf(',');
		if (c1 < 0) return null;
		int c2 = line.indexOf(',', c1 + 1);
		if (c2 < 0) return null;

		if (line.indexOf(',', c2 + 1) >= 0) return null;
		String user = line.substring(0, c1).trim();
		String pass = line.substring(c1 + 1, c2).trim();
		String srv = line.substring(c2 + 1).trim();
		if (user.length() == 0 || pass.length() == 0 || srv.length() == 0) return null;
		return new String[] { user, pass, srv };
	}

		/**
		 * Values below 1 or non-numeric text map to -1.
		 */
		static int parseServer(String raw) {

		if (raw == null) return -1;
		try {
			int s = Integer.parseInt(raw.trim());
			return s < 1 ? -1 : s;
		} catch (Exception e) {
			return -1;
		}
	}

		/**
		 * All account state is reset before parsing, so a failed load leaves enabled false with
		 * empty credentials; loaded is set first, so init never reparses, even after a failure.
		 */
		static boolean load(String content, String slotStr) {
		loaded = true;
		enabled = false;
		account = "";
		password = "";
		server = -1;
		slot = parseSlot(slotStr);
		if (content == null) {
			disableAutoLogin("khong doc duoc /acc.txt");
			return false;
		}
		String line = getLine(stripBom(content), slot);
		if (line == null) {
			disableAutoLogin("/acc.txt khong co dong " + slot);
			return false;
		}
		String[] parts = parseAccount(line);
		if (parts == null) {
			disableAutoLogin("dong " + slot + " sai dinh dang (can user,pass,so_server)");
			return false;
		}
		int srv = parseServer(parts[2]);
		if (srv < 0) {
			disableAutoLogin("dong " + slot + " co so server khong hop le");
			return false;
		}
		account = parts[0];
		password = parts[1];
		server = srv;
		enabled = true;
		return true;
	}

	private static void init() {

		if (loaded) return;

		load(readAccFile(), readSlot());
	}

	/**
	 * The application property wins; the system property is read only when that is missing or
	 * blank.
	 */
	private static String readSlot() {

		String fromJad = readAppSlot();
		if (fromJad != null && fromJad.trim().length() > 0) return fromJad;
		try {
			return System.getProperty("mer.slot");
		} catch (Throwable t) {
			return null;
		}
	}

	private static String readAppSlot() {
		try {
			return GameMidlet.midlet == null ? null : GameMidlet.midlet.getAppProperty("mer.slot");
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns the resource decoded as UTF-8, or null when it is absent or reading throws.
	 */
	private static String readAccFile() {

		InputStream in = null;
		try {
			in = "".getClass().getResourceAsStream("/acc.txt");
			if (in == null) return null;

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				bo.write(buf, 0, n);
			}
			return new String(bo.toByteArray(), "UTF-8");
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable ig) {}
		}
	}

	/**
	 * Drops a leading U+FEFF byte order mark so the first user name is not prefixed by it.
	 */
	private static String stripBom(String s) {

		if (s != null && s.length() > 0 && s.charAt(0) == '\ufeff') return s.substring(1);
		return s;
	}

	private static void disableAutoLogin(String reason) {

		enabled = false;
		System.out.println("[ACC] tat auto login: " + reason + " -> giu man dang nhap tay");
	}
}
