/*
 * Reads one account line from the bundled /acc.txt resource and uses it to drive the login screen,
 * then the character-select screen, without user input. The line is picked by a slot number from
 * the app property or system property "mer.slot". autoLogin loads the settings once and checks
 * that the login screen is current and that the server number fits the server list. It then fills
 * in the credentials and issues command 1003. autoSelectRole acts only after autoLogin has
 * started, picks the first non-null role and issues command 1000. All state is static: started and
 * charSelected are set once, so each step fires at most once per run, and any bad input disables
 * the feature and leaves manual login.
 */
package game.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AutoLogin {

    private static boolean loaded;
    private static boolean enabled;
    private static String user = "";
    private static String password = "";
    private static int slot = 1;
    private static int server = -1;
    private static boolean started;
    private static boolean charSelected;

    /**
     * Returns quietly until every precondition holds, so it can be called on each pass through the
     * login screen. started is set before the command runs, so a command that throws is not
     * retried.
     */
    public static void autoLogin(Audio w) {
        if (started) {
            return;
        }
        ensureLoaded();
        if (!enabled) {
            return;
        }
        if (w == null || GameState.currentScreen != w) {
            return;
        }
        if (GameMidlet.entryNames == null || GameMidlet.entryNames.length == 0) {
            return;
        }
        // Server numbers in the file count from 1; with 15 entries, server 16 turns the feature
        // off rather than waiting for a longer list.
        if (!isServerInRange(GameMidlet.entryNames.length)) {
            disable("server " + server + " ngoai dai 1.." + GameMidlet.entryNames.length);
            return;
        }
        started = true;
        try {
            // selectServer takes a 0-based index, so server 3 in the file selects index 2.
            Audio.selectServer(server - 1);
            Audio.user = user;
            Audio.password = password;
            System.out.println("[ACC] auto login user=\"" + user + "\" server=" + server + " slot=" + slot);
            w.handleCommand(1003, null);
        } catch (Throwable t) {
            System.out.println("[ACC] loi khi auto login: " + t.getClass().getName());
        }
    }

    /**
     * Does nothing until autoLogin has started. charSelected is set on both paths, so an account
     * with no characters is checked once and then left to the normal character creation flow.
     */
    public static void autoSelectRole(Dialog m) {
        if (isSkipped()) {
            return;
        }
        if (m == null || GameState.currentScreen != m) {
            return;
        }
        String[] roleNames = m.roleNames;
        if (roleNames == null) {
            return;
        }
        int idx = firstNonNullIndex(roleNames);
        if (idx < 0) {
            charSelected = true;
            System.out.println("[ACC] account chua co nhan vat -> giu flow tao nhan vat");
            return;
        }
        charSelected = true;
        try {
            m.selectedIndex = idx;
            System.out.println("[ACC] auto chon nhan vat slot=" + idx + " ten=\"" + roleNames[idx] + "\"");
            m.handleCommand(1000, null);
        } catch (Throwable t) {
            System.out.println("[ACC] loi khi auto chon nhan vat: " + t.getClass().getName());
        }
    }

    static boolean isSkipped() {
        return charSelected || !started || !enabled || ReconnectTask.isDisconnect;
    }

    static int firstNonNullIndex(String[] names) {
        if (names == null) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                return i;
            }
        }
        return -1;
    }

    static boolean isServerInRange(int total) {
        return server >= 1 && server <= total;
    }

    /**
     * Falls back to slot 1 for null, blank, non-numeric or below-1 values; "0" gives 1 and " 3 "
     * gives 3.
     */
    static int parseSlot(String v) {
        if (v == null) {
            return 1;
        }
        String s = v.trim();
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

    /**
     * Returns the trimmed slot-th non-blank line, counting from 1; blank lines are skipped and do
     * not count. The loop runs up to i == len so that a last line without a trailing newline is
     * still seen. For "a\n\nb" and slot 2 it returns "b".
     */
    static String lineAt(String text, int slot) {
        if (text == null || slot < 1) {
            return null;
        }
        int count = 0;
        int start = 0;
        int len = text.length();
        for (int i = 0; i <= len; i++) {
            if (i >= len || text.charAt(i) == '\n') {
                String line = text.substring(start, i).trim();
                start = i + 1;
                if (line.length() == 0) {
                    continue;
                }
                count++;
                if (count == slot) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Requires exactly two commas and three non-empty trimmed fields: user, password and server.
     * "u,p,3" gives {"u","p","3"}, while "u,p,3,x" or "u,,3" give null.
     */
    static String[] parseAccount(String line) {
        if (line == null) {
            return null;
        }
        int c1 = line.indexOf(',');
        if (c1 < 0) {
            return null;
        }
        int c2 = line.indexOf(',', c1 + 1);
        if (c2 < 0) {
            return null;
        }
        if (line.indexOf(',', c2 + 1) >= 0) {
            return null;
        }
        String u = line.substring(0, c1).trim();
        String p = line.substring(c1 + 1, c2).trim();
        String s = line.substring(c2 + 1).trim();
        if (u.length() == 0 || p.length() == 0 || s.length() == 0) {
            return null;
        }
        return new String[]{u, p, s};
    }

    /**
     * Any value that is not a positive integer becomes -1, which load rejects.
     */
    static int parseServer(String v) {
        if (v == null) {
            return -1;
        }
        try {
            int n = Integer.parseInt(v.trim());
            return n < 1 ? -1 : n;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Clears all account state first, so a failed load leaves enabled false and no old
     * credentials. loaded is set even when loading fails, so ensureLoaded never tries again. The
     * file content is passed in, so parsing can run without the resource.
     */
    static boolean load(String content, String slotProp) {
        loaded = true;
        enabled = false;
        user = "";
        password = "";
        server = -1;
        slot = parseSlot(slotProp);
        if (content == null) {
            disable("khong doc duoc /acc.txt");
            return false;
        }
        String line = lineAt(stripBom(content), slot);
        if (line == null) {
            disable("/acc.txt khong co dong " + slot);
            return false;
        }
        String[] parts = parseAccount(line);
        if (parts == null) {
            disable("dong " + slot + " sai dinh dang (can user,pass,so_server)");
            return false;
        }
        int srv = parseServer(parts[2]);
        if (srv < 0) {
            disable("dong " + slot + " co so server khong hop le");
            return false;
        }
        user = parts[0];
        password = parts[1];
        server = srv;
        enabled = true;
        return true;
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        load(readAccFile(), readSlot());
    }

    /**
     * A non-blank application property takes precedence over the system property.
     */
    private static String readSlot() {
        String fromApp = readAppSlot();
        if (fromApp != null && fromApp.trim().length() > 0) {
            return fromApp;
        }
        try {
            return System.getProperty("mer.slot");
        } catch (Throwable t) {
            return null;
        }
    }

    private static String readAppSlot() {
        try {
            return GameMidlet.instance == null ? null : GameMidlet.instance.getAppProperty("mer.slot");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads the whole resource into memory and decodes it as UTF-8. Returns null when the resource
     * is absent or on any error, and load then reports the file as unreadable.
     */
    private static String readAccFile() {
        InputStream in = null;
        try {
            in = "".getClass().getResourceAsStream("/acc.txt");
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Removes a leading U+FEFF byte-order mark so the user name on the first line does not begin
     * with it.
     */
    private static String stripBom(String s) {
        if (s == null || s.length() <= 0 || s.charAt(0) != '\ufeff') {
            return s;
        }
        return s.substring(1);
    }

    /**
     * Clears only enabled; started and the stored fields are left as they are.
     */
    private static void disable(String reason) {
        enabled = false;
        System.out.println("[ACC] tat auto login: " + reason + " -> giu man dang nhap tay");
    }
}
