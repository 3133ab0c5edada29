package app.game;

/**
 * Despite its name, the character-select screen. It holds the account's character names (one
 * entry per slot, null for an empty slot), the slot under the cursor, and the slot last played
 * (charSlot, which ReloginThread selects again after a reconnect). Command 1000 plays the
 * selected character; an empty slot offers the character-creation screen instead.
 */
public class AudioManager extends LayoutMetrics implements Listener {

    /** Slot last chosen to play; ReloginThread selects it again when it logs back in. */
    public static int charSlot = 0;

    /** Character names by slot, null for an empty slot; null while no list has arrived. */
    public String[] characterNames;
    /**
     * Index into characterNames of the row under the cursor. It is not checked against the list
     * until a list arrives.
     */
    public int selectedSlot = 0;
    /** True while the account's character list is held (logged in, list arrived). */
    public boolean musicEnabled = false;

    private static AudioManager instance;

    private boolean entering = false;
    private long enteringSince = 0L;
    private String statusText = null;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private final MenuItem playButton;
    private final MenuItem createButton;
    private final MenuItem backButton;

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    public AudioManager() {
        playButton = new MenuItem("Vào game", this, 1000, null);
        createButton = new MenuItem("Tạo nhân vật", this, 1001, null);
        backButton = new MenuItem("Quay lại", this, 1002, null);
    }

    /**
     * The character list has arrived: keep it, show this screen and let AutoLogin pick a
     * character. For the packet dispatcher (any thread).
     */
    public static void showCharacters(String[] names) {
        // Fields are set before the screen is switched, so the first tick already sees the new
        // list.
        AudioManager screen = getInstance();
        screen.characterNames = names;
        screen.musicEnabled = true;
        screen.entering = false;
        screen.statusText = null;
        // Marks the login as answered, which stops the login screen waiting for a reply.
        Config2.loginAnswered();
        if (names != null && names.length > 0) {
            // A cursor left from a longer list is pulled back to slot 0 first.
            if (screen.selectedSlot < 0 || screen.selectedSlot >= names.length) screen.selectedSlot = 0;
            // start on the slot played last time when it still holds a character
            if (charSlot >= 0 && charSlot < names.length && names[charSlot] != null) screen.selectedSlot = charSlot;
        }
        if (!(GameCanvas.currentScreen instanceof ActorList)) {
            // called on the reader thread: the loop thread enters the screen, and its tick runs
            // the auto-select once the screen is current
            GameCanvas.switchTo(screen);
        }
        // Runs even when the screen was not switched, so auto-select also works while the game
        // screen is shown.
        AutoLogin.selectCharacter(screen);
    }

    /** Forgets the list: a new login starts, or the player logged out. */
    public static void clearCharacters() {
        // Nothing to clear before the screen was ever created.
        if (instance == null) return;
        instance.characterNames = null;
        instance.musicEnabled = false;
        instance.entering = false;
        instance.statusText = null;
    }

    /**
     * Goes to the screen that fits the login state: this one while a character list is held,
     * otherwise the login screen, where the account logs in again.
     */
    public void toggle() {
        if (musicEnabled) {
            enter();
        } else {
            Config2.getInstance().enter();
        }
    }

    public void enter() {
        super.enter();
        // Entering without a list leaves this flag false, so the next toggle goes to the login
        // screen.
        musicEnabled = characterNames != null;
        entering = false;
        statusText = null;
        layout();
        updateButtons();
        AutoLogin.selectCharacter(this);
    }

    private int slotCount() {
        return characterNames == null ? 0 : characterNames.length;
    }

    private boolean hasCharacter(int slot) {
        return characterNames != null && slot >= 0 && slot < characterNames.length && characterNames[slot] != null;
    }

    private void layout() {
        panelWidth = 170;
        // Narrow or short screens (128 px wide, or 208 px tall or less) get a 126 px panel.
        if (GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            panelWidth = 126;
        }
        int rows = slotCount() < 1 ? 1 : slotCount();
        // A 45 px title area, 35 px per slot and a 20 px status line. For example, 3 slots give 45
        // + 105 + 20 = 170. With no slots one row is still reserved.
        panelHeight = 45 + rows * 35 + 20;
        int room = GameCanvas.screenHeight - menuBarHeight - 4;
        // Clamped to the room above the menu bar. Rows that then do not fit are left out by paint.
        if (panelHeight > room) panelHeight = room;
        panelX = GameCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = (GameCanvas.screenHeight - menuBarHeight) / 2 - panelHeight / 2;
        // Keeps a clamped panel from starting above the top edge.
        if (panelY < 2) panelY = 2;
    }

    /** The left soft key plays a filled slot and creates a character on an empty one. */
    private void updateButtons() {
        leftButton = hasCharacter(selectedSlot) ? playButton : createButton;
        centerButton = null;
        rightButton = backButton;
        if (GameCanvas.hasTouch && GameCanvas.screenWidth >= 320) {
            leftButton.x = GameCanvas.screenWidth / 2 - 35;
            leftButton.y = GameCanvas.screenHeight - 26;
            rightButton.x = GameCanvas.screenWidth / 2 + 88;
            rightButton.y = GameCanvas.screenHeight - 26;
        }
    }

    /** Per-frame update. */
    public void onPause() {
        super.onPause();
        tick();
    }

    /** Runs from both per-frame hooks; every step here may run twice in a frame. */
    private void tick() {
        // After 15 s with no answer to selectChar, entering is cleared so the play button works
        // again.
        if (entering && System.currentTimeMillis() - enteringSince > 15000L) {
            entering = false;
            statusText = "Máy chủ không trả lời";
        }
        AutoLogin.selectCharacter(this);
    }

    public void handleSoftKeys() {
        tick();
        int count = slotCount();
        if (count > 0) {
            // keys[2] moves up and keys[8] moves down, both wrapping at the ends.
            if (GameCanvas.keys[2] && --selectedSlot < 0) selectedSlot = count - 1;
            if (GameCanvas.keys[8] && ++selectedSlot >= count) selectedSlot = 0;
            int top = panelY + 45;
            if (GameCanvas.pointerPressed && GameCanvas.pointerIn(panelX + 10, top, panelWidth - 20, count * 35)) {
                // 35 px per row from the first row's top. For example, a tap 80 px below it hits
                // row 2.
                int row = (GameCanvas.pointerY - top) / 35;
                if (row >= 0 && row < count) {
                    // a tap on the selected row acts on it, as the left soft key would
                    if (row == selectedSlot) {
                        onAction(hasCharacter(row) ? 1000 : 1001, null);
                    }
                    selectedSlot = row;
                }
            }
        }
        // the slot may also change from outside (AutoLogin), so the soft keys follow every frame
        updateButtons();
        // Runs after updateButtons, so the soft keys handled are the ones just chosen.
        super.handleSoftKeys();
        // The tap is consumed, so the next frame does not act on it again.
        GameCanvas.clearPointer();
    }

    public void paint(GraphicsCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.beginPaint(g);
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, g);
        String title = "Chọn nhân vật";
        int titleWidth = TextDrawer.font.width(title);
        g.setColor(UiRenderer.colorBgDark);
        g.fillRoundRect(GameCanvas.centerX - titleWidth / 2 - 12, panelY + 7, titleWidth + 22, 24, 6, 6);
        g.setColor(UiRenderer.colorBgBlue);
        g.drawRoundRect(GameCanvas.centerX - titleWidth / 2 - 12, panelY + 7, titleWidth + 22, 24, 6, 6);
        TextDrawer.font.drawText(g, title, GameCanvas.centerX, panelY + 12, 2);

        int count = slotCount();
        int top = panelY + 45;
        // Stops before a row whose bottom would pass into the last 18 px, which are kept for the
        // status line.
        for (int i = 0; i < count && top + i * 35 + 28 <= panelY + panelHeight - 18; i++) {
            int y = top + i * 35;
            g.setColor(UiRenderer.colorBgDark);
            g.fillRect(panelX + 10, y, panelWidth - 20, 28);
            g.setColor(5720393);
            g.drawRect(panelX + 10, y, panelWidth - 20, 28);
            if (i == selectedSlot) {
                g.setColor(UiRenderer.colorBgBlue);
                g.fillRect(panelX + 10, y, panelWidth - 20, 28);
                g.setColor(11053224);
                g.drawRect(panelX + 10, y, panelWidth - 20, 28);
            }
            String name = hasCharacter(i) ? characterNames[i] : "(Trống)";
            TextDrawer.smallFont.drawText(g, name, panelX + panelWidth / 2, y + 8, 2);
        }
        String line = statusText;
        // No rows: "loading" while no list has arrived, else "no characters".
        if (line == null && count == 0) line = characterNames == null ? "Đang tải nhân vật..." : "Chưa có nhân vật";
        // A list made only of empty slots also counts as having no characters.
        if (line == null && AutoLogin.indexOfFirstNonNull(characterNames) < 0) line = "Chưa có nhân vật";
        if (line != null) {
            TextDrawer.smallFont.drawText(g, line, GameCanvas.centerX, panelY + panelHeight - 16, 2);
        }
        super.paint(g);
    }

    public void onAction(int id, Object data) {
        switch (id) {
            case 1000: // play the selected character
                // An empty slot turns "play" into "create".
                if (!hasCharacter(selectedSlot)) {
                    onAction(1001, null);
                    break;
                }
                // While a selectChar is pending, further presses send nothing until the 15 s
                // timeout clears it.
                if (entering) break;
                entering = true;
                enteringSince = System.currentTimeMillis();
                // Remembered so a later relogin selects the same slot.
                charSlot = selectedSlot;
                statusText = "Đang vào game...";
                ActionSender.getInstance().selectChar(selectedSlot);
                break;
            case 1001: // create a character
                // Creation needs the list, which shows the account is logged in.
                if (characterNames == null) break;
                CharCreateScreen.getInstance().enter();
                break;
            case 1002: // log out, back to the login screen
                // Disconnect first, then forget the list, so no late answer refills a list that
                // was just cleared.
                GameSocket.getInstance().disconnect();
                clearCharacters();
                Config2.getInstance().enter();
                break;
        }
    }
}
