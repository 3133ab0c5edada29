package bot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// tu dang nhap bang /acc.txt, roi tu chon slot nhan vat dau tien co nhan vat
public final class AccountAutoLogin {
	private static boolean loaded; // da doc acc.txt/cau hinh chua
	private static boolean enabled; // acc.txt hop le moi bat
	private static String account = ""; // tai khoan
	private static String password = ""; // mat khau
	private static int slot = 1;
	private static int serverIndex = -1;
	private static boolean done;
	private static boolean charSelected;

	// o man dang nhap -> chon server va dang nhap bang acc.txt. loi/khong co acc.txt -> dung.
	public static void autoLogin(Config2 w) {
		// This also returns once done is set, so at most one login attempt is made per process.
		if (done)
			return;
		// The file is read only on the first call. Because loaded is set even when loading fails,
		// a bad acc.txt is not read again.
		initSlot();
		if (!enabled)
			return;
		if (w == null || Game.currentScreen != w)
			return;
		if (GameMidlet.linkTitles == null || GameMidlet.linkTitles.length == 0)
			return;

		// serverIndex is 1-based as written in acc.txt. selectServer below takes it 0-based.
		if (!isServerValid(GameMidlet.linkTitles.length)) {
			disableAutoLogin("server " + serverIndex + " ngoai dai 1.." + GameMidlet.linkTitles.length);
			return;
		}
		// done is set before the attempt, so an exception during login does not lead to a retry.
		done = true;
		try {
			Config2.selectServer(serverIndex - 1);
			Config2.account = account;
			Config2.password = password;
			System.out.println("[ACC] auto login user=\"" + account + "\" server=" + serverIndex + " slot=" + slot);
			// The credentials and server must be filled in above before this command is sent.
			w.handleCommand(1003, null);
		} catch (Throwable e) {
			System.out.println("[ACC] loi khi auto login: " + e.getClass().getName());
		}
	}

	// vao CharacterInfo -> chon slot khong trong dau tien; khong co nv thi giu flow tao nhan vat.
	public static void autoSelectCharacter(CharacterInfo v) {
		// Runs only after autoLogin has fired and only once. It is skipped while a relogin after a
		// disconnect is under way.
		if (isBlocked())
			return;
		if (v == null || Game.currentScreen != v)
			return;
		if (v.names == null)
			return;

		int index = findFirstSlot(v.names);
		// charSelected is set on both paths, so the screen is handled once even when there is no
		// character.
		if (index < 0) {
			charSelected = true;
			System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
			return;
		}
		charSelected = true;
		try {
			v.selectedSlot = index;
			System.out.println("[ACC] auto chon nhan vat slot=" + index + " ten=\"" + v.names[index] + "\"");
			v.handleCommand(1000, null);
		} catch (Throwable e) {
			System.out.println("[ACC] loi khi auto chon nhan vat: " + e.getClass().getName());
		}
	}

	// da chon nhan vat, chua auto login, auto login tat hoac dang mat ket noi -> bo qua
	static boolean isBlocked() {
		return charSelected || !done || !enabled || ReloginThread.isDisconnect;
	}

	// first occupied char slot, or -1 if account has no characters
	static int findFirstSlot(String[] names) {
		if (names == null)
			return -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null)
				return i;
		}
		return -1;
	}

	static boolean isServerValid(int serverCount) {
		return serverIndex >= 1 && serverIndex <= serverCount;
	}

	/**
	 * Null, blank, non-numeric or values below 1 all give slot 1.
	 */
	static int parseSlot(String raw) {
		if (raw == null) {
			return 1;
		}
		String s = raw.trim();
		if (s.length() == 0) {
			return 1;
		}
		try {
			int n = Integer.parseInt(s);
			return n < 1 ? 1 : n;
		} catch (Exception e) {
			return 1;
		}
	}

	// lay dong khac rong thu lineNumber (bo qua dong trong), null neu khong co
	static String getLine(String text, int lineNumber) {
		if (text == null || lineNumber < 1)
			return null;
		int currentIndex = 0, start = 0;
		int len = text.length();
		// The loop runs through i == len so that a last line without a trailing newline is still
		// returned.
		for (int i = 0; i <= len; i++) {
			if (i < len && text.charAt(i) != '\n')
				continue;
			String s = text.substring(start, i).trim();
			start = i + 1;
			if (s.length() == 0)
				continue; // dong trong
			if (++currentIndex == lineNumber)
				return s;
		}
		return null;
	}

	// parse dong user,pass,serverindex. tra {username,password,serverStr}, null = sai dinh dang
	static String[] parseAccountLine(String line) {
		if (line == null)
			return null;
		int firstComma = line.indexOf(',');
		if (firstComma < 0)
			return null;
		int secondComma = line.indexOf(',', firstComma + 1);
		if (secondComma < 0)
			return null;
		if (line.indexOf(',', secondComma + 1) >= 0)
			return null;
		String u = line.substring(0, firstComma).trim();
		String p = line.substring(firstComma + 1, secondComma).trim();
		String sv = line.substring(secondComma + 1).trim();
		if (u.length() == 0 || p.length() == 0 || sv.length() == 0)
			return null;
		return new String[] { u, p, sv };
	}

	// parse chu so server, -1 neu khong phai so >= 1
	static int parseServerIndex(String s) {
		if (s == null)
			return -1;
		try {
			int n = Integer.parseInt(s.trim());
			return n < 1 ? -1 : n;
		} catch (Exception e) {
			return -1;
		}
	}

	// load tat ca tu noi dung acc.txt (content=null -> file khong doc duoc).
	static boolean load(String content, String slotProp) {
		// State is reset before parsing, so every failing branch leaves auto login off with empty
		// credentials.
		loaded = true;
		enabled = false;
		account = "";
		password = "";
		serverIndex = -1;
		slot = parseSlot(slotProp);
		if (content == null) {
			disableAutoLogin("khong doc duoc /acc.txt");
			return false;
		}
		content = stripBom(content);

		// The slot picks which non-blank line of acc.txt is used. Slot 2 uses the second account
		// line.
		String line = getLine(content, slot);
		if (line == null) {
			disableAutoLogin("/acc.txt khong co dong " + slot);
			return false;
		}
		String[] fields = parseAccountLine(line);
		if (fields == null) {
			disableAutoLogin("dong " + slot + " sai dinh dang (can user,pass,so_server)");
			return false;
		}
		int sv = parseServerIndex(fields[2]);
		if (sv < 0) {
			disableAutoLogin("dong " + slot + " co so server khong hop le");
			return false;
		}
		account = fields[0];
		password = fields[1];
		serverIndex = sv;
		enabled = true;
		return true;
	}

	private static void initSlot() {
		if (loaded)
			return;
		load(readAccountFile(), readSlotProperty());
	}

	/**
	 * The application property wins. A blank value there falls through to the system property.
	 */
	private static String readSlotProperty() {
		String prop = readAppSlotProperty();
		if (prop != null && prop.trim().length() > 0) {
			return prop;
		}
		try {
			return System.getProperty("mer.slot");
		} catch (Throwable t) {
			return null;
		}
	}

	private static String readAppSlotProperty() {
		try {
			return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("mer.slot");
		} catch (Throwable t) {
			return null;
		}
	}

	private static String readAccountFile() {
		InputStream in = null;
		try {
			in = "".getClass().getResourceAsStream("/acc.txt");
			if (in == null)
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Reading stops on a 0 return as well as on -1.
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Throwable t) {
			}
		}
	}

	private static String stripBom(String s) {
		// The BOM is removed so that the first account name does not start with U+FEFF.
		if (s != null && s.length() > 0 && s.charAt(0) == '\uFEFF') {
			return s.substring(1);
		}
		return s;
	}

	private static void disableAutoLogin(String reason) {
		enabled = false;
		System.out.println("[ACC] tat auto login: " + reason + " -> giu man dang nhap tay");
	}
}
