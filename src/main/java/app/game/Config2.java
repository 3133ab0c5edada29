package app.game;

import javax.microedition.lcdui.TextField;

/**
 * Despite its name, the login screen: server choice (the list of ServerList, held in
 * GameMidlet.itemNames/itemCodes/itemLevels), account name and password typed by hand, and
 * command 1003 which connects to the chosen server and sends the login. The chosen server,
 * account and password are static, so AutoLogin and ReloginThread share them with the screen.
 *
 * Mode 0 is the login form (rows: server, account, password); mode 1 is the server list.
 */
public class Config2 extends LayoutMetrics implements Listener {

    /** Version string sent with the login, the same one ReloginThread sends. */
    public static final String VERSION = "2.5.1";

    public static String username = "";
    public static String password = "";
    /** Index of the chosen server in GameMidlet.itemNames. */
    public static int serverIndex = 0;
    /** 0: login form, 1: server list. */
    public static int mode = 0;

    private static Config2 instance;
    private static boolean loaded = false;
    /**
     * listRequested is never cleared, so the server list is fetched at most once.
     */
    private static volatile boolean listRequested = false;
    /**
     * This is true while the fetch thread runs, and paint shows the loading message while it is.
     */
    private static volatile boolean listLoading = false;

    // Login in progress: set by command 1003, cleared by showError, a timeout or leaving the screen.
    private static volatile boolean loggingIn = false;
    private static long loginStartedAt = 0L;
    private static volatile long connectIssuedAt = 0L;
    private static String connectedAddress = null;
    private static String statusText = null;
    private static String errorText = null;

    private ScrollMenu userField;
    private ScrollMenu passField;
    // Field text last synced with username/password, to tell typing apart from outside writes.
    private String syncedUser = "";
    private String syncedPass = "";

    private int focusRow = 0;
    private int listCursor = 0;
    private int listTop = 0;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int rowSpacing;

    private final MenuItem loginButton;
    private final MenuItem serverButton;
    private final MenuItem editButton;
    private final MenuItem exitButton;
    private final MenuItem chooseButton;
    private final MenuItem closeListButton;

    public static Config2 getInstance() {
        if (instance == null) {
            instance = new Config2();
        }
        return instance;
    }

    public Config2() {
        ensureLoaded();
        loginButton = new MenuItem("Đăng nhập", this, 1003, null);
        serverButton = new MenuItem("Máy chủ", this, 1001, null);
        editButton = new MenuItem("Nhập", this, 1002, null);
        exitButton = new MenuItem("Thoát", GameCanvas.getInstance(), 8885, null);
        chooseButton = new MenuItem("Chọn", this, 1004, null);
        closeListButton = new MenuItem("Quay lại", this, 1005, null);
        userField = new ScrollMenu();
        userField.title = "Tài khoản";
        userField.setMaxLength(30);
        passField = new ScrollMenu();
        passField.title = "Mật khẩu";
        passField.setMaxLength(30);
        passField.setMode(TextField.PASSWORD);
        userField.setText(username);
        passField.setText(password);
        syncedUser = username;
        syncedPass = password;
    }

    // ---- statics used by the callers ----

    /** Chooses server i of GameMidlet.itemNames (AutoLogin passes the 0-based index). */
    public static void selectServer(int i) {
        ensureLoaded();
        // An index below 0 becomes 0. An index past the end becomes the last server. With no list
        // yet, any index of 0 or more is kept, and tick() clamps it once the list arrives.
        if (i < 0) i = 0;
        if (GameMidlet.itemNames != null && i >= GameMidlet.itemNames.length) i = GameMidlet.itemNames.length - 1;
        serverIndex = i;
        if (instance != null) instance.listCursor = i;
    }

    /** Switches the screen between the login form (0) and the server list (1). */
    public static void setMode(int m) {
        // Any value other than 1 means the login form.
        mode = (m == 1) ? 1 : 0;
        if (instance != null) {
            instance.listCursor = serverIndex;
            instance.updateButtons();
        }
    }

    /** Keeps the chosen server and account name in the record store. */
    public static void save() {
        ensureLoaded();
        try {
            ConfigStore.writeInt("loginServer", serverIndex);
            ConfigStore.write("loginUser", username.getBytes("UTF-8"));
        } catch (Exception e) {
            DebugLog.log("Config2.save: " + e);
        }
    }

    /** Shows a refused login or a connection failure on the login screen (any thread). */
    public static void showError(String text) {
        loggingIn = false;
        statusText = null;
        errorText = text;
        Config2 screen = getInstance();
        // The screen is not switched when it is already showing or when an ActorList is the
        // current screen.
        if (GameCanvas.currentScreen != screen && !(GameCanvas.currentScreen instanceof ActorList)) {
            // called from the network threads: the loop thread enters the screen
            GameCanvas.switchTo(screen);
        }
    }

    /**
     * Opens the socket to the chosen server unless it is already open to it. Blocks for half a
     * second when an old connection has to be closed first, so call it off the paint thread.
     *
     * @return false when there is no server list yet
     */
    public static boolean connectServer() {
        String address = serverAddress(serverIndex);
        if (address == null) return false;
        GameSocket socket = GameSocket.getInstance();
        // When the socket is open or opening to the same address, it is reused and no new connect
        // is made.
        if ((socket.connected || socket.connecting) && address.equals(connectedAddress)) return true;
        if (socket.connected || socket.connecting) {
            socket.disconnect();
            // let the old reader thread see the closed socket before a new one opens
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
        // connectedAddress is set before connect(), so a second call made while still connecting
        // reuses the socket.
        connectedAddress = address;
        GameMidlet.url = address;
        // The port is the low 16 bits taken as unsigned, so a stored -7 gives port 65529.
        GameMidlet.port = GameMidlet.itemLevels[serverIndex] & 0xFFFF;
        // tick() uses this to report a failed connect 2 s after it was issued.
        connectIssuedAt = System.currentTimeMillis();
        socket.connect(address);
        return true;
    }

    /** "socket://host:port" of server i, or null when the list does not hold it. */
    static String serverAddress(int i) {
        if (GameMidlet.itemNames == null || GameMidlet.itemCodes == null || GameMidlet.itemLevels == null) return null;
        if (i < 0 || i >= GameMidlet.itemCodes.length || i >= GameMidlet.itemLevels.length) return null;
        return "socket://" + GameMidlet.itemCodes[i] + ":" + (GameMidlet.itemLevels[i] & 0xFFFF);
    }

    static String serverName(int i) {
        if (GameMidlet.itemNames == null || i < 0 || i >= GameMidlet.itemNames.length) return "";
        return GameMidlet.itemNames[i];
    }

    /**
     * This runs from the constructor and from static callers on other threads. loaded is set
     * before the reads, so a failed read is not retried.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        try {
            int saved = ConfigStore.readInt("loginServer");
            // readInt gives -1 when nothing is stored, which leaves server 0. A saved index past
            // the end of the list is clamped later by tick().
            if (saved >= 0) serverIndex = saved;
            byte[] user = ConfigStore.get("loginUser");
            // A stored empty name is ignored, so username stays as it is.
            if (user != null && user.length > 0) username = new String(user, "UTF-8");
        } catch (Exception e) {
            DebugLog.log("Config2 load: " + e);
        }
    }

    /** Fetches the server list once, on its own thread (the fetch may wait up to 14 s). */
    private static void requestServerList() {
        if (listRequested) return;
        listRequested = true;
        listLoading = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    ServerList.refreshServerList();
                } catch (Throwable t) {
                    DebugLog.log("Config2 server list: " + t);
                } finally {
                    // Cleared in finally, so the "no list" message replaces the loading message
                    // even when the fetch fails.
                    listLoading = false;
                }
            }
        }).start();
    }

    // ---- screen ----

    public void enter() {
        super.enter();
        // Entering the screen drops any login in progress along with its status line and timeouts.
        loggingIn = false;
        statusText = null;
        requestServerList();
        layout();
        listCursor = serverIndex;
        updateButtons();
        AutoLogin.autoLogin(this);
    }

    private void layout() {
        panelWidth = 170;
        rowSpacing = 40;
        // Small layout applies to screens 128 wide or at most 208 tall.
        if (GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            panelWidth = 126;
            rowSpacing = 30;
        }
        // below the rows: room for a two-line message
        panelHeight = 40 + rowSpacing * 3 + 4 + 2 * TextDrawer.smallFont.lineHeight() + 4;
        panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
        // The panel is centred above the menu bar and never placed higher than y = 2.
        panelY = (GameCanvas.screenHeight - menuBarHeight) / 2 - panelHeight / 2;
        if (panelY < 2) panelY = 2;
    }

    /** Soft keys follow the mode and the focused row. */
    private void updateButtons() {
        if (mode == 1) {
            leftButton = chooseButton;
            centerButton = null;
            rightButton = closeListButton;
        } else {
            leftButton = loginButton;
            // On the server row the centre key opens the list. On a text row it opens the text
            // box.
            centerButton = (focusRow == 0) ? serverButton : editButton;
            rightButton = exitButton;
        }
        // On wide touch screens the soft keys are placed in one row along the bottom edge.
        if (GameCanvas.hasTouch && GameCanvas.screenWidth >= 320) {
            if (centerButton != null) {
                centerButton.x = GameCanvas.screenWidth / 2 - 160;
                centerButton.y = GameCanvas.screenHeight - 26;
            }
            leftButton.x = GameCanvas.screenWidth / 2 - 35;
            leftButton.y = GameCanvas.screenHeight - 26;
            rightButton.x = GameCanvas.screenWidth / 2 + 88;
            rightButton.y = GameCanvas.screenHeight - 26;
        }
    }

    /** Brings the fields and username/password into step, whichever side changed. */
    private void syncFields() {
        String typed = userField.getText();
        if (typed == null) typed = "";
        // When both sides changed since the last sync, the typed text wins. Otherwise a value
        // written from outside, such as a stored or automatic login, is pushed into the field.
        if (!typed.equals(syncedUser)) {
            username = typed;
        } else if (!username.equals(syncedUser)) {
            userField.setText(username);
        }
        syncedUser = username;

        typed = passField.getText();
        if (typed == null) typed = "";
        if (!typed.equals(syncedPass)) {
            password = typed;
        } else if (!password.equals(syncedPass)) {
            passField.setText(password);
        }
        syncedPass = password;
    }

    private int visibleListRows() {
        // With panelHeight 192 this gives (192 - 45) / 20 = 7 rows, and never fewer than 1.
        int rows = (panelHeight - 45) / 20;
        return rows < 1 ? 1 : rows;
    }

    /**
     * Keys typed while a text row has focus go into its field. A digit typed there is text only:
     * its key flags are cleared so it neither moves the focus (2, 8) nor logs in (5).
     */
    public void onKeyPressed(int keyCode) {
        ScrollMenu field = null;
        if (mode == 0 && focusRow == 1) {
            field = userField;
        } else if (mode == 0 && focusRow == 2) {
            field = passField;
        }
        if (field == null) return;
        field.handleKey(keyCode);
        if (keyCode >= '0' && keyCode <= '9') {
            // The digit's value indexes keys/keyStates, so '5' clears slot 5.
            GameCanvas.keys[keyCode - '0'] = false;
            GameCanvas.keyStates[keyCode - '0'] = false;
        }
    }

    /** Per-frame update. */
    public void onPause() {
        super.onPause();
        tick();
    }

    /** Runs from both per-frame hooks; every step here may run twice in a frame. */
    private void tick() {
        syncFields();
        int count = GameMidlet.itemNames == null ? 0 : GameMidlet.itemNames.length;
        // Clamps a saved or chosen index when the list is shorter than expected.
        if (count > 0 && serverIndex >= count) serverIndex = count - 1;
        if (loggingIn) {
            long now = System.currentTimeMillis();
            GameSocket socket = GameSocket.getInstance();
            // Only one check fires per tick. The connect check waits until connectIssuedAt is set.
            // The 30 s check counts from the login press.
            if (connectIssuedAt > 0L && now - connectIssuedAt > 2000L && !socket.connected && !socket.connecting) {
                showError("Không kết nối được máy chủ " + serverName(serverIndex));
            } else if (now - loginStartedAt > 30000L) {
                showError("Máy chủ không trả lời");
            }
        }
        AutoLogin.autoLogin(this);
    }

    public void handleSoftKeys() {
        tick();
        int count = GameMidlet.itemNames == null ? 0 : GameMidlet.itemNames.length;
        if (mode == 1) {
            if (count > 0) {
                // The cursor wraps at both ends of the list.
                if (GameCanvas.keys[2] && --listCursor < 0) listCursor = count - 1;
                if (GameCanvas.keys[8] && ++listCursor >= count) listCursor = 0;
                int rows = visibleListRows();
                // Scrolls just enough to keep the cursor on a visible row.
                if (listCursor < listTop) listTop = listCursor;
                if (listCursor >= listTop + rows) listTop = listCursor - rows + 1;
                int top = panelY + 40;
                // A tap on a list row picks that server and confirms it at once, like command
                // 1004.
                if (GameCanvas.pointerPressed && GameCanvas.pointerIn(panelX + 5, top, panelWidth - 10, rows * 20)) {
                    int row = listTop + (GameCanvas.pointerY - top) / 20;
                    if (row >= 0 && row < count) {
                        listCursor = row;
                        onAction(1004, null);
                    }
                }
            }
        } else {
            int oldRow = focusRow;
            // The focus wraps around the three rows.
            if (GameCanvas.keys[2] && --focusRow < 0) focusRow = 2;
            if (GameCanvas.keys[8] && ++focusRow > 2) focusRow = 0;
            if (focusRow == 0 && count > 0) {
                // Left and right cycle the server without saving it. login() saves the choice.
                if (GameCanvas.keys[4] && --serverIndex < 0) serverIndex = count - 1;
                if (GameCanvas.keys[6] && ++serverIndex >= count) serverIndex = 0;
            }
            if (GameCanvas.pointerPressed) {
                for (int row = 0; row < 3; row++) {
                    // A tap focuses the row and acts as the centre key for that row.
                    if (GameCanvas.pointerIn(panelX + 5, rowTop(row), panelWidth - 10, rowSpacing - 4)) {
                        focusRow = row;
                        if (row == 0) {
                            onAction(1001, null);
                        } else {
                            onAction(1002, null);
                        }
                        break;
                    }
                }
            }
            // The centre button depends on the focused row, so it is updated only when the row
            // changes.
            if (oldRow != focusRow) updateButtons();
        }
        super.handleSoftKeys();
        GameCanvas.clearPointer();
    }

    private int rowTop(int row) {
        return panelY + 36 + row * rowSpacing;
    }

    public void paint(GraphicsCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.beginPaint(g);
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, g);
        String title = (mode == 1) ? "Chọn máy chủ" : "Đăng nhập";
        int titleWidth = TextDrawer.font.width(title);
        g.setColor(UiRenderer.colorBgDark);
        g.fillRoundRect(GameCanvas.centerX - titleWidth / 2 - 12, panelY + 7, titleWidth + 22, 24, 6, 6);
        g.setColor(UiRenderer.colorBgBlue);
        g.drawRoundRect(GameCanvas.centerX - titleWidth / 2 - 12, panelY + 7, titleWidth + 22, 24, 6, 6);
        TextDrawer.font.drawText(g, title, GameCanvas.centerX, panelY + 12, 2);

        int count = GameMidlet.itemNames == null ? 0 : GameMidlet.itemNames.length;
        if (mode == 1) {
            paintServerList(g, count);
        } else {
            paintForm(g, count);
        }

        // An error hides the status line. With neither set and no list, a list message is shown
        // instead.
        String line = errorText != null ? errorText : statusText;
        if (line == null && count == 0) line = listLoading ? "Đang tải danh sách máy chủ..." : "Chưa có danh sách máy chủ";
        if (line != null) {
            String[] lines = TextDrawer.smallFont.split(line, panelWidth - 8);
            // This is the space panelHeight reserves below the rows. Lines past the second are not
            // drawn.
            int lineY = panelY + 40 + rowSpacing * 3 + 2;
            for (int i = 0; i < lines.length && i < 2; i++) {
                TextDrawer.smallFont.drawText(g, lines[i], GameCanvas.centerX, lineY, 2);
                lineY += TextDrawer.smallFont.lineHeight();
            }
        }
        super.paint(g);
    }

    private void paintForm(GraphicsCanvas g, int count) {
        String[] labels = {"Máy chủ", "Tài khoản", "Mật khẩu"};
        int boxX = panelX + 10;
        int boxWidth = panelWidth - 20;
        for (int row = 0; row < 3; row++) {
            int top = rowTop(row);
            TextDrawer.smallFont.drawText(g, labels[row], boxX, top, 0);
            int boxY = top + rowSpacing - 24;
            g.setColor(UiRenderer.colorBgDark);
            g.fillRect(boxX, boxY, boxWidth, 20);
            if (row == focusRow) {
                g.setColor(UiRenderer.colorBgBlue);
                g.fillRect(boxX, boxY, boxWidth, 20);
                g.setColor(11053224);
            } else {
                g.setColor(5720393);
            }
            g.drawRect(boxX, boxY, boxWidth, 20);
            String value;
            if (row == 0) {
                value = count > 0 ? "< " + serverName(serverIndex) + " >" : "...";
            } else if (row == 1) {
                value = username;
            } else {
                value = ScrollMenu.mask(password);
            }
            // The cursor shows on focused text rows only, for 5 of every 10 frames.
            if (row == focusRow && row > 0 && GameCanvas.frame % 10 < 5) value = value + "|";
            TextDrawer.smallFont.drawText(g, value, boxX + boxWidth / 2, boxY + 4, 2);
        }
    }

    private void paintServerList(GraphicsCanvas g, int count) {
        int rows = visibleListRows();
        int top = panelY + 40;
        for (int i = 0; i < rows && listTop + i < count; i++) {
            int index = listTop + i;
            int y = top + i * 20;
            if (index == listCursor) {
                g.setColor(UiRenderer.colorBgBlue);
                g.fillRect(panelX + 8, y, panelWidth - 16, 18);
            }
            // The list is numbered from 1, while serverIndex counts from 0.
            String name = (index + 1) + ". " + GameMidlet.itemNames[index];
            if (index == serverIndex) name = name + " *";
            TextDrawer.smallFont.drawText(g, name, panelX + 14, y + 3, 0);
        }
    }

    public void onAction(int id, Object data) {
        switch (id) {
            case 1001: // open the server list
                // The list opens only when it holds at least one server.
                if (GameMidlet.itemNames != null && GameMidlet.itemNames.length > 0) {
                    errorText = null;
                    setMode(1);
                }
                break;
            case 1002: // type into the focused field with the phone's text box
                if (focusRow == 1) {
                    userField.show();
                } else if (focusRow == 2) {
                    passField.show();
                }
                break;
            case 1003: // login
                login();
                break;
            case 1004: // take the server under the cursor
                selectServer(listCursor);
                save();
                setMode(0);
                break;
            case 1005: // leave the list unchanged
                setMode(0);
                break;
        }
    }

    private void login() {
        // Synced first so that text typed this frame is the text checked and sent.
        syncFields();
        // Ignored while a login runs. The flag is cleared by showError, a timeout, enter() or
        // loginAnswered().
        if (loggingIn) return;
        if (serverAddress(serverIndex) == null) {
            errorText = "Chưa có danh sách máy chủ";
            return;
        }
        if (username.length() == 0 || password.length() == 0) {
            errorText = "Hãy nhập tài khoản và mật khẩu";
            return;
        }
        errorText = null;
        AudioManager.clearCharacters();
        statusText = "Đang đăng nhập " + serverName(serverIndex) + "...";
        loggingIn = true;
        loginStartedAt = System.currentTimeMillis();
        // A value of 0 holds the 2 s connect check until connectServer runs on the thread below.
        connectIssuedAt = 0L;
        // a login by hand starts over after an earlier cancel or refusal
        ReloginThread.userCancelled = false;
        ReloginThread.wrongNick = false;
        // The server and account name are saved before connecting, so they are kept even if the
        // login fails. The password is never written here.
        save();
        // The thread sends the values checked above, even if the fields change meanwhile.
        final String user = username;
        final String pass = password;
        // Kept off the calling thread because connectServer may sleep 500 ms and opens the socket.
        new Thread(new Runnable() {
            public void run() {
                if (!connectServer()) {
                    showError("Chưa có danh sách máy chủ");
                    return;
                }
                ActionSender.getInstance().sendLogin(user, pass, VERSION);
            }
        }).start();
    }

    /** Called by the character-select screen when the login has been answered. */
    static void loginAnswered() {
        loggingIn = false;
        statusText = null;
        errorText = null;
    }
}
