package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Auto-login: doc cac dong tu /acc.txt, moi dong co dang "user,pass,so_server".
 * App property (hoac system property) mer.slot: so dong trong /acc.txt, mac dinh 1.
 *
 * Neu dong du lieu sai: tat auto login va giu flow thu cong.
 */
public final class AutoLogin {

    /**
     * loaded is set at the start of load(), so a missing or bad file is read only once per
     * process. After that, autoLogin keeps returning early because enabled is false.
     */
    private static boolean loaded = false;
    private static boolean enabled = false;
    private static String user = "";
    private static String pass = "";
    private static int slot = 1;
    private static int server = -1;
    /**
     * Set before the login command is sent, so a throwing onAction is never retried. It also gates
     * selectCharacter through shouldSkip().
     */
    private static boolean done = false;

    // Chi dung cho lan chon nhan vat dau tien trong process; sau do se khong
    // auto chon nhan vat lai.
    private static boolean charHandled = false;

    /**
     * Goi khi menu dang o man dang nhap. Neu enabled thi set thong tin dang nhap
     * toan cuc roi tu gui command 1003 dung 1 lan.
     */
    public static void autoLogin(Config2 login) {
        if (done) return;
        ensureLoaded();
        if (!enabled) return;
        if (login == null || GameCanvas.currentScreen != login) return;
        // Returning without disable() keeps auto login pending, so a later call can still log in
        // once the server list arrives.
        if (GameMidlet.itemNames == null || GameMidlet.itemNames.length == 0) return; // chua co danh sach server
        // server is 1-based: server 3 with 5 names selects index 2 below. Out of range disables
        // auto login for the rest of the process, since loaded stays true.
        if (!isServerValid(GameMidlet.itemNames.length)) {
            disable("server " + server + " ngoai dai 1.." + GameMidlet.itemNames.length);
            return;
        }
        // Marked done before the try, so an exception below still counts as the one attempt.
        done = true;
        try {
            Config2.selectServer(server - 1);
            Config2.username = user;
            Config2.password = pass;
            System.out.println("[ACC] auto login user=\"" + user + "\" server=" + server + " slot=" + slot);
            login.onAction(1003, null); // gui lenh 1003 nhu user bam menu
        } catch (Throwable _ex) {
            System.out.println("[ACC] loi khi auto login: " + _ex.getClass().getName());
        }
    }

    /**
     * Goi khi menu dang o man chon nhan vat. Neu enabled va account da co it nhat
     * mot nhan vat, tu chon char dau tien roi gui command 1000 nhu user bam menu.
     * Neu account chua co nhan vat, giu nguyen flow tao nhan vat.
     */
    public static void selectCharacter(AudioManager select) {
        if (shouldSkip()) return;
        if (select == null || GameCanvas.currentScreen != select) return;
        if (select.characterNames == null) return;
        // Picks the first filled slot: {null, "A", "B"} gives index 1.
        int idx = indexOfFirstNonNull(select.characterNames);
        if (idx < 0) {
            // Account chua co nhan vat: giu y tao moi, KHONG tu bam.
            charHandled = true;
            System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
            return;
        }
        // Never reset, so at most one automatic character pick happens per process, whether or not
        // it succeeds.
        charHandled = true;
        try {
            select.selectedSlot = idx;
            System.out.println("[ACC] auto chon nhan vat slot=" + idx + " ten=\"" + select.characterNames[idx] + "\"");
            select.onAction(1000, null);
        } catch (Throwable _ex) {
            System.out.println("[ACC] loi khi auto chon nhan vat: " + _ex.getClass().getName());
        }
    }

    /** Chi tu dong chon nhan vat khi vua auto login xong va chua chon lan nao. */
    static boolean shouldSkip() {
        // A character is picked only after this process sent the auto login, and not while
        // ReloginThread.isDisconnect is set.
        return charHandled || !done || !enabled || ReloginThread.isDisconnect;
    }

    static int indexOfFirstNonNull(String[] names) {
        if (names == null) return -1;
        for (int slot = 0; slot < names.length; slot++)
            if (names[slot] != null) return slot;
        return -1;
    }

    static boolean isServerValid(int serverCount) {
        return server >= 1 && server <= serverCount;
    }

    /** Doc slot tu app property/system property; thieu hoac loi thi dung dong 1. */
    static int parseSlot(String value) {
        if (value == null) return 1;
        String _text = value.trim();
        if (_text.length() == 0) return 1;
        try {
            int _slot = Integer.parseInt(_text);
            return _slot < 1 ? 1 : _slot;
        } catch (Exception _ex) {
            return 1;
        }
    }

    /** Lay dong logic thu slot; bo dong trong va tolerate CRLF. */
    static String getLine(String content, int slot) {
        // Blank lines are not counted, and trim() removes the '\r' of CRLF. For "a\n\n b\r\n",
        // slot 2 returns "b".
        if (content == null || slot < 1) return null;

        int logical = 0;
        int start = 0;
        int len = content.length();
        // i runs up to len inclusive, so a last line without a trailing newline is still seen.
        for (int i = 0; i <= len; i++) {
            if (i < len && content.charAt(i) != '\n') continue;

            String line = content.substring(start, i).trim();
            start = i + 1;
            if (line.length() == 0) continue;
            logical++;
            if (logical == slot) return line;
        }
        return null;
    }

    /** Tach dung user,pass,server. Tra ve null neu dong khong khop chinh xac 3 field. */
    static String[] splitAccount(String line) {
        if (line == null) return null;
        int first = line.indexOf(',');
        if (first < 0) return null;
        int second = line.indexOf(',', first + 1);
        if (second < 0) return null;
        // A third comma rejects the line, so no field may contain a comma: "u,p,2" splits and
        // "u,p,q,2" returns null.
        if (line.indexOf(',', second + 1) >= 0) return null;

        String _user = line.substring(0, first).trim();
        String _pass = line.substring(first + 1, second).trim();
        String _server = line.substring(second + 1).trim();
        if (_user.length() == 0 || _pass.length() == 0 || _server.length() == 0) return null;
        return new String[]{_user, _pass, _server};
    }

    static int parseServer(String value) {
        if (value == null) return -1;
        try {
            int _server = Integer.parseInt(value.trim());
            // Zero, negative and non-numeric values all map to -1, which load() reports as
            // invalid.
            return _server >= 1 ? _server : -1;
        } catch (Exception _ex) {
            return -1;
        }
    }

    /**
     * Clears all account state and marks loaded first, so every failing branch leaves enabled
     * false. Returns true only when user, pass and server are all valid.
     */
    static boolean load(String content, String slotSpec) {
        loaded = true;
        enabled = false;
        user = "";
        pass = "";
        server = -1;
        slot = parseSlot(slotSpec);

        if (content == null) {
            disable("khong doc duoc /acc.txt");
            return false;
        }
        content = stripBom(content);
        String _line = getLine(content, slot);
        if (_line == null) {
            disable("/acc.txt khong co dong " + slot);
            return false;
        }
        String[] account = splitAccount(_line);
        if (account == null) {
            disable("dong " + slot + " sai dinh dang (can user,pass,so_server)");
            return false;
        }
        int _server = parseServer(account[2]);
        if (_server < 0) {
            disable("dong " + slot + " co so server khong hop le");
            return false;
        }

        user = account[0];
        pass = account[1];
        server = _server;
        enabled = true;
        return true;
    }

    private static void ensureLoaded() {
        if (loaded) return;
        load(readAccountFile(), readSlotProperty());
    }

    private static String readSlotProperty() {
        String value = readAppProperty();
        // A non-blank app property wins. Otherwise the system property is used, and a null result
        // becomes slot 1 in parseSlot().
        if (value != null && value.trim().length() > 0) return value;
        try {
            return System.getProperty("mer.slot");
        } catch (Throwable _ex) {
            return null;
        }
    }

    /** Doc app property cua MIDlet (JAD/manifest); thieu/loi thi tra null. */
    private static String readAppProperty() {
        try {
            return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("mer.slot");
        } catch (Throwable _ex) {
            return null;
        }
    }

    /** Doc file /acc.txt trong JAR, decode UTF-8. Loi IO tra null. */
    private static String readAccountFile() {
        InputStream in = null;
        try {
            // String.class finds no class-path resource on Java 9+ (it is in a named module).
            in = AutoLogin.class.getResourceAsStream("/acc.txt");
            if (in == null) return null;
            ByteArrayOutputStream _out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0)
                _out.write(buffer, 0, read);
            // Decoded as UTF-8 so non-ASCII names and passwords keep their characters. Any failure
            // returns null, which load() reports as unreadable.
            return new String(_out.toByteArray(), "UTF-8");
        } catch (Throwable _ex) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable _ex1) {
            }
        }
    }

    private static String stripBom(String value) {
        if (value == null) return null;
        if (value.length() > 0 && value.charAt(0) == '\uFEFF')
            return value.substring(1);
        return value;
    }

    /**
     * Clears only enabled; because loaded is already true, the file is not read again.
     */
    private static void disable(String reason) {
        enabled = false;
        System.out.println("[ACC] tat auto login: " + reason + " -> giu man dang nhap tay");
    }
}
