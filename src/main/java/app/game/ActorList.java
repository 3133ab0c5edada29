package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen: map, NPCs, monsters, drops, players, effects and HUD. Its statics are the
 * world lists the dispatcher fills and the bots read, the camera, the shared panel geometry and
 * the trade/box panel state. One instance, IN_GAME, reached through getInstance().
 */
public class ActorList extends LayoutMetrics implements Listener {

    // ---- action ids of this screen's Listener ----

    /** Left soft key: the in-game menu. */
    public static final int ACTION_MENU = 11001;
    /** Right soft key: opens the chat input and the chat log. */
    public static final int ACTION_CHAT = 11002;
    /** Right soft key while a panel is open: closes it. */
    public static final int ACTION_CLOSE_PANEL = 11003;
    /** data = {Skill, String slot}: puts the skill into that slot of the skill bar. */
    public static final int ACTION_SET_SKILL = 11120;

    // ---- world lists: filled by the dispatcher, read by the bots ----

    /** Other characters on the map (PlayerState); the own one is PlayerState.current(). */
    public static SyncVector players = new SyncVector();
    /** Monsters of the zone (BuffState). */
    public static SyncVector monsters = new SyncVector();
    /** NPCs of the map (Npc). */
    public static SyncVector npcs = new SyncVector();
    /** Items lying on the map (Tween: id, targetX/targetY, sprite = item template). */
    public static SyncVector itemDrops = new SyncVector();
    /** Party (PartyMember), leader first; empty when not in a party. */
    public static SyncVector party = new SyncVector();
    /** Status badges shown at the right (StatusBadge). */
    public static SyncVector badges = new SyncVector();
    /** Monsters then other players, rebuilt every frame from the two lists. */
    public static SyncVector actors = new SyncVector();

    // ---- game data tables (filled by the dispatcher) ----

    /** Cast animation (index in frameSets) of each skill id (index: Room.id of the skill). */
    public static int[] skillSlotIds = new int[256];
    /** Team of a skill target entry, indexed by skill kind - 1. */
    public static int[] teamByKind = new int[256];
    /** Exp needed to pass each level (EXP_TABLE); AutoPkTask measures exp below zero by it. */
    public static int[] maxHpByLevel;
    /** Character part sprites by part id (character creation preview). */
    public static SlotArray[] sprites;
    /** Effect animations by effect id (SpriteEffect). */
    public static FrameSet[] frameSets = new FrameSet[0];

    // ---- camera and view, in map pixels ----

    /** Map position of the screen's top-left corner. */
    public static int cameraX;
    public static int cameraY;
    /** Centre of the parallax of the far tiles (MapManager.drawTerrain). */
    public static int cameraPad;
    /** Size of the map area shown (the screen minus the soft-key bar). */
    public static int viewWidth;
    public static int viewHeight;
    /** Visible tile columns [viewLeft, viewRight) and rows [viewTop, viewBottom). */
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;

    // ---- shared panel geometry (also used by CharCreateScreen) ----

    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    /** A panel of the screen is open; panelValue is its kind (4: the box). */
    public static boolean panelOpen;
    public static int panelValue;

    // ---- trade (set by the dispatcher on TRADE, read by the trade bots) ----

    public static boolean tradeOpen;
    /** Own offer of the open trade (12 entries, null = empty). */
    public static ActionSlot[] tradeItems;

    // ---- chat log view ----

    public static boolean chatOpen;
    /** Index of the last chat line shown. */
    public static int chatIndex;

    // ---- map travel ----

    /** Which of the two linked maps (98 or 104) the road gate opens now. */
    public static boolean altLinkOpen;
    /** First menu index of the portal options of NPC 25. */
    public static int portalBase;
    /** 1 while the answer to an NPC menu choice is awaited; the dispatcher clears it. */
    public static int pendingFlag;

    // ---- images (blank placeholders: the project has no art for them) ----

    public static Image iconFocused;
    public static Image iconNormal;
    public static Image panelSprites;
    public static Image baseImage;
    public static Image stickImage;
    public static Image minimapImage;

    // ---- backdrop (sky behind the map; also run by the start screens) ----

    /** The sky image, rebuilt when null (LanguageScreen drops it when timeOfDay changes). */
    public static Image cachedImage;
    public static int layoutHeight;
    /** Ticker the screens advance every frame. */
    public static int frameTicks;
    private static boolean backdropOn = true;

    /** Players per zone of the map, from ZONE_COUNTS; null while asked. */
    public static int[] zoneCounts;

    // ---- instance state ----
    /** Trade: 0 = the own offer is being chosen. */
    public int step;
    /** Trade: own side, 0 open, 1 offer sent, 2 confirmed. */
    public int stage;
    /** Trade: partner side, 1 once the partner's offer arrived. */
    public int sortRequest;

    private JoystickControl joystick;
    private SpriteFollower follower;
    private final MenuItem menuButton;
    private final MenuItem chatButton;
    private final MenuItem closeButton;
    /** Map point a tap asked to walk to; walkX < 0 when there is none. */
    private int walkX = -1;
    private int walkY;
    /** MapManager.loadCount at the last frame: a change means a map (or zone) was entered. */
    private static int seenLoadCount = -1;
    /** MapManager.mapImage at the last frame: buildMapLayers makes a new one for each map. */
    private static Image seenMapImage;
    /** The effects of the last frame; after a map change they are the old map's. */
    private static Object[] lastEffects = new Object[0];

    private static final int STEP = 6;
    private static final int[] SKY_TOP = {0x4A90D8, 0x3C8CE8, 0x5A8AC8, 0xC86A3A, 0x0A1030, 0, 0, 0x6A6AA8, 0x505860};
    private static final int[] SKY_BOTTOM = {0xA8D8F8, 0x98D0F8, 0xE8C890, 0xF0B060, 0x283860, 0, 0, 0xE8B8C8, 0x8A9098};

    static {
        iconFocused = blank(70, Math.max(1, menuBarHeight - 2));
        iconNormal = blank(70, Math.max(1, menuBarHeight - 2));
        panelSprites = blank(29, 162);
        baseImage = disc(56, true);
        stickImage = disc(24, false);
        sprites = new SlotArray[32];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SlotArray(1);
            for (int k = 0; k < sprites[i].slots.length; k++) {
                sprites[i].slots[k] = new SlotInfo();
            }
        }
    }

    /** The in-game screen; GameCanvas.currentScreen is this while playing. */
    public static final ActorList IN_GAME = new ActorList();

    private ActorList() {
        this.menuButton = new MenuItem("Menu", this, ACTION_MENU, null);
        this.chatButton = new MenuItem("Chat", this, ACTION_CHAT, null);
        this.closeButton = new MenuItem("Đóng", this, ACTION_CLOSE_PANEL, null);
        this.centerButton = this.menuButton;
        this.rightButton = this.chatButton;
    }

    public static ActorList getInstance() {
        return IN_GAME;
    }

    // ---- lookups ----

    /** The NPC of that template id on this map, or null. */
    public static Npc findNpc(int templateId) {
        Object[] list = snapshot(npcs);
        for (int i = 0; i < list.length; i++) {
            Npc npc = (Npc) list[i];
            if (npc != null && npc.info != null && npc.info.id == templateId) {
                return npc;
            }
        }
        return null;
    }

    /** The other character with that id, or null. */
    public static PlayerState findById(int id) {
        Object[] list = snapshot(players);
        for (int i = 0; i < list.length; i++) {
            PlayerState p = (PlayerState) list[i];
            if (p != null && p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The first other character of that kind (13: the zone keeper), or null. */
    public static PlayerState findPlayerByType(int kind) {
        Object[] list = snapshot(players);
        for (int i = 0; i < list.length; i++) {
            PlayerState p = (PlayerState) list[i];
            if (p != null && p.kind == kind) {
                return p;
            }
        }
        return null;
    }

    /** The skill in that slot of the own skill bar, or null. */
    public static Skill skillAt(int slot) {
        PlayerState me = PlayerState.current();
        if (me == null || me.skillBar == null || slot < 0) {
            return null;
        }
        synchronized (me.skillBar) {
            if (slot >= me.skillBar.size()) {
                return null;
            }
            return (Skill) me.skillBar.elementAt(slot);
        }
    }

    /**
     * Picks option `option` of menu `menu` of NPC template `npc` (teleports, quests, the box
     * keeper...). The NPC, when on the map, becomes the talk target.
     */
    public static void selectMenu(int npc, int menu, int option) {
        Npc target = findNpc(npc);
        PlayerState me = PlayerState.current();
        if (target != null && me != null) {
            me.talkTarget = target;
        }
        pendingFlag = 1;
        ActionSender.getInstance().sendNpcReply(npc, menu, option);
    }

    /** Sets the shared panel size. */
    public static void setSize(int width, int height) {
        panelWidth = width;
        panelHeight = height;
    }

    /** Turns the sky backdrop behind the map on or off. */
    public static void setActive(boolean on) {
        backdropOn = on;
    }

    // ---- instance operations ----

    /** Opens panel kind `mode` of this screen (4: the box, next to its keeper). */
    public void setMode(int mode) {
        panelValue = mode;
        panelOpen = true;
        placePanel();
    }

    /** Centres the shared panel on the screen. */
    private static void placePanel() {
        setSize(Math.min(170, GameCanvas.screenWidth - 10), Math.min(150, GameCanvas.screenHeight - 60));
        panelX = (GameCanvas.screenWidth - panelWidth) / 2;
        panelY = (GameCanvas.screenHeight - panelHeight) / 2 - 10;
    }

    /** Asks the server for the players per zone; zoneCounts is null until the answer. */
    public void requestZoneCounts() {
        zoneCounts = null;
        ActionSender.getInstance().requestZoneCounts();
    }

    /** Scrolls the chat log to its last line. */
    public void refresh() {
        ChatLog log = currentChatLog();
        // -1 on an empty log: ChatLog follows new lines while chatIndex is its last line
        chatIndex = log == null ? -1 : log.lines.size() - 1;
    }

    /** ChatController: to null or empty sends to everyone on the map. */
    public void sendMessage(String text, String to) {
        if (text == null || text.length() == 0) {
            return;
        }
        ActionSender.getInstance().sendChat(text, to);
    }

    /** ChatController: the input was closed. */
    public void onChatClosed() {
        chatOpen = false;
    }

    // ---- screen ----

    public void enter() {
        super.enter();
        this.layout();
        // the stick steers from the strip left of screenWidth / 2 - 100, so only wide screens have one
        if (GameCanvas.hasTouch && GameCanvas.screenWidth >= 320) {
            this.joystick = new JoystickControl();
        }
        this.placeCamera(true);
    }

    private void layout() {
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight - menuBarHeight;
        cameraPad = viewWidth / 2;
        int miniWidth = Math.min(96, GameCanvas.screenWidth / 3);
        MapManager.setView(4, 4, miniWidth, 48);
        if (minimapImage == null || minimapImage.getWidth() != miniWidth + 2) {
            minimapImage = blank(miniWidth + 2, 52);
        }
        if (!AutoMenu.isOpen()) {
            this.rightButton = panelOpen ? this.closeButton : this.chatButton;
        }
    }

    /** Centres the camera on the own character, within the map; snap skips the easing. */
    private void placeCamera(boolean snap) {
        PlayerState me = PlayerState.current();
        int mapW = MapManager.mapPixelWidth;
        int mapH = MapManager.mapPixelHeight;
        int tx = cameraX;
        int ty = cameraY;
        if (me != null) {
            tx = me.x - viewWidth / 2;
            ty = me.y - viewHeight / 2;
        }
        tx = mapW > viewWidth ? clamp(tx, 0, mapW - viewWidth) : (mapW - viewWidth) / 2;
        ty = mapH > viewHeight ? clamp(ty, 0, mapH - viewHeight) : (mapH - viewHeight) / 2;
        if (snap) {
            cameraX = tx;
            cameraY = ty;
        } else {
            cameraX += (tx - cameraX) / 3;
            cameraY += (ty - cameraY) / 3;
            if (Math.abs(tx - cameraX) < 3) {
                cameraX = tx;
            }
            if (Math.abs(ty - cameraY) < 3) {
                cameraY = ty;
            }
        }
        int ts = MapManager.tileSize;
        viewLeft = Math.max(0, cameraX / ts);
        viewRight = Math.max(0, Math.min(MapManager.mapWidth, (cameraX + viewWidth) / ts + 2));
        viewTop = Math.max(0, cameraY / ts);
        viewBottom = Math.max(0, Math.min(MapManager.mapHeight, (cameraY + viewHeight) / ts + 2));
    }

    /** Per frame: effects, camera, badges, the actor list. */
    public void onPause() {
        if (++frameTicks > GameCanvas.screenWidth * 3 + 100) {
            frameTicks = 100;
        }
        if (MapManager.mapImage != seenMapImage) {
            // The map was built again: effects seen before that belong to the old map (the new
            // map's weather is added after its image is made, so it is not among them).
            seenMapImage = MapManager.mapImage;
            for (int i = 0; i < lastEffects.length; i++) {
                EffectBase.effects.removeElement(lastEffects[i]);
            }
        }
        updateEffects(EffectBase.effects);
        updateEffects(EffectBase.activeEffects);
        EffectBase.pendingRemoval.removeAllElements();
        lastEffects = snapshot(EffectBase.effects);
        if (MapManager.loadCount != seenLoadCount) {
            seenLoadCount = MapManager.loadCount;
            panelOpen = false;
            this.walkX = -1;
            this.layout();
            this.placeCamera(true);
        } else {
            this.placeCamera(false);
        }
        if (MapManager.mapWidth > 0) {
            MapManager.updateCamera();
            MapManager.smoothCamera();
        }
        rebuildActors();
        Object[] list = snapshot(badges);
        for (int i = 0; i < list.length; i++) {
            StatusBadge badge = (StatusBadge) list[i];
            badge.checkExpiry();
            if (badge.expired) {
                badges.removeElement(badge);
            }
        }
        PlayerState me = PlayerState.current();
        if (me != null && (me.followSprite != null || me.followPlayer != null)) {
            if (this.follower == null) {
                this.follower = new SpriteFollower(me, null);
            }
            this.follower.update();
        } else {
            this.follower = null;
        }
        if (!AutoMenu.isOpen()) {
            this.rightButton = panelOpen ? this.closeButton : this.chatButton;
        }
    }

    /** Advances each effect a frame; those listed in pendingRemoval are dropped instead. */
    private static void updateEffects(SyncVector list) {
        Object[] fx = snapshot(list);
        for (int i = 0; i < fx.length; i++) {
            if (EffectBase.pendingRemoval.contains(fx[i])) {
                list.removeElement(fx[i]);
                continue;
            }
            try {
                ((EffectBase) fx[i]).update();
            } catch (Exception e) {
                list.removeElement(fx[i]);
            }
        }
    }

    private static void rebuildActors() {
        SyncVector list = new SyncVector();
        Object[] m = snapshot(monsters);
        for (int i = 0; i < m.length; i++) {
            list.addElement(m[i]);
        }
        Object[] p = snapshot(players);
        for (int i = 0; i < p.length; i++) {
            list.addElement(p[i]);
        }
        actors = list;
    }

    /** Typing goes to the chat input while it is open. */
    public void onKeyPressed(int keyCode) {
        ChatController chat = ChatController.getInstance();
        if (chat.active) {
            chat.input.handleKey(keyCode);
            // left/right (the phone's arrow codes) turn the chat log to the previous/next channel
            if (keyCode == -3 || keyCode == -4) {
                ChatTabs.next(keyCode == -3 ? -1 : 1);
                this.refresh();
            }
        }
    }

    /**
     * Arrow keys (2 up, 4 left, 6 right, 8 down, 1/3 up-left/up-right) and the touch stick move
     * the own character a step per frame; a tap on the map walks there, a step per frame, until
     * a key or the stick takes over. Then the soft keys.
     */
    public void handleSoftKeys() {
        if (AutoMenu.isOpen() && GameCanvas.overlay == null) {
            AutoMenu.getInstance().update();
            super.handleSoftKeys();
            return;
        }
        boolean chatting = ChatController.getInstance().active;
        if (this.joystick != null) {
            this.joystick.update();
        }
        PlayerState me = PlayerState.current();
        if (me != null && !chatting && GameCanvas.overlay == null) {
            boolean[] d = GameCanvas.directions;
            int dx = 0;
            int dy = 0;
            if (key(4) || key(1) || d[4] || d[1]) {
                dx -= STEP;
            }
            if (key(6) || key(3) || d[6] || d[3]) {
                dx += STEP;
            }
            if (key(2) || key(1) || key(3) || d[2] || d[1] || d[3]) {
                dy -= STEP;
            }
            if (key(8)) {
                dy += STEP;
            }
            if (dx != 0 || dy != 0) {
                this.walkX = -1;
                step(me.x + dx, me.y + dy);
            } else if (GameCanvas.hasTouch && GameCanvas.pointerDown && GameCanvas.pointerReleased
                    && !panelOpen && !tradeOpen && !JoystickControl.isSteering()
                    && GameCanvas.pointerY < GameCanvas.screenHeight - menuBarHeight - 10
                    && !(GameCanvas.pointerX <= (GameCanvas.screenWidth >> 1) - 100
                            && GameCanvas.pointerY >= GameCanvas.screenHeight >> 1)) {
                this.walkX = cameraX + GameCanvas.pointerX;
                this.walkY = cameraY + GameCanvas.pointerY;
                GameCanvas.pointerReleased = false;
            }
            if (this.walkX >= 0) {
                int x = me.x + clamp(this.walkX - me.x, -2 * STEP, 2 * STEP);
                int y = me.y + clamp(this.walkY - me.y, -2 * STEP, 2 * STEP);
                if (!step(x, y) || me.x == this.walkX && me.y == this.walkY) {
                    this.walkX = -1;
                }
            }
        }
        super.handleSoftKeys();
    }

    /** Moves the own character to (x, y), kept inside the map. False when it cannot move. */
    private static boolean step(int x, int y) {
        if (MapManager.mapPixelWidth > 0) {
            x = clamp(x, 12, MapManager.mapPixelWidth - 12);
            y = clamp(y, 24, MapManager.mapPixelHeight - 1);
        }
        if (!PlayerState.moveTo(x, y)) {
            return false;
        }
        // stepping into a portal asks once to go through it (again after stepping out of it)
        if (!inPortal(x, y)) {
            portalLoadCount = -1;
        } else if (portalLoadCount != MapManager.loadCount) {
            portalLoadCount = MapManager.loadCount;
            ActionSender.getInstance().sendMapChange();
        }
        return true;
    }

    /** MapManager.loadCount when the portal the character stands in was asked for; -1 outside. */
    private static int portalLoadCount = -1;

    private static boolean inPortal(int x, int y) {
        synchronized (MapManager.nodeList) {
            for (int i = 0; i < MapManager.nodeList.size(); i++) {
                Object o = MapManager.nodeList.elementAt(i);
                if (o instanceof Bounds) {
                    Bounds b = (Bounds) o;
                    if (x >= b.left && x <= b.right && y >= b.top && y <= b.bottom) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean key(int index) {
        return GameCanvas.keys[index] || GameCanvas.keyStates[index];
    }

    public void onAction(int id, Object data) {
        switch (id) {
            case ACTION_MENU:
                AutoMenu.getInstance().open(this);
                break;
            case ACTION_CHAT: {
                ChatController chat = ChatController.getInstance();
                chat.owner = this;
                chat.activate("");
                chatOpen = true;
                this.refresh();
                break;
            }
            case ACTION_CLOSE_PANEL: {
                panelOpen = false;
                this.rightButton = this.chatButton;
                break;
            }
            case ACTION_SET_SKILL: {
                Object[] args = (Object[]) data;
                Skill skill = (Skill) args[0];
                int slot = Integer.parseInt((String) args[1]);
                PlayerState me = PlayerState.current();
                if (me == null || me.skillBar == null || skill == null || slot < 0) {
                    break;
                }
                synchronized (me.skillBar) {
                    while (me.skillBar.size() <= slot) {
                        me.skillBar.addElement(null);
                    }
                    me.skillBar.setElementAt(skill, slot);
                }
                break;
            }
        }
    }

    // ---- painting ----

    public void paint(GraphicsCanvas g) {
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, sw, sh);
        paintBackdrop(g);
        if (MapManager.mapWidth > 0 && MapManager.tileIds != null) {
            g.translate(-cameraX, -cameraY);
            paintTiles(g);
            try {
                MapManager.drawTerrain(g);
            } catch (Exception e) {
                // tile art missing: the shapes above stay
            }
            paintPortals(g);
            paintNpcs(g);
            paintDrops(g);
            paintMonsters(g);
            paintPlayers(g);
            try {
                MapManager.drawOverlay(g);
            } catch (Exception e) {
            }
            paintEffects(g, EffectBase.effects);
            paintEffects(g, EffectBase.activeEffects);
            toWorld(g);
            if (this.follower != null) {
                this.follower.draw(g);
                g.setColor(0xFF3030);
                g.fillRoundRect(this.follower.viewX - 3, this.follower.viewY - 3, 7, 7, 7, 7);
            }
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, sw, sh);
        } else {
            TextDrawer.smallFont.drawText(g, "Đang tải bản đồ...", sw / 2, sh / 2 - 6, 2);
        }
        paintHud(g);
        if (AutoMenu.isOpen()) {
            AutoMenu.getInstance().paint(g);
        }
        super.paint(g);
    }

    private static void toWorld(GraphicsCanvas g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.translate(-cameraX, -cameraY);
    }

    /** Sky gradient by MapManager.timeOfDay, kept in cachedImage. */
    private static void paintBackdrop(GraphicsCanvas g) {
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        if (!backdropOn) {
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            return;
        }
        int h = layoutHeight > 0 ? layoutHeight : sh;
        if (cachedImage == null || cachedImage.getWidth() != sw || cachedImage.getHeight() != h) {
            int t = MapManager.timeOfDay;
            if (t < 0 || t >= SKY_TOP.length || (t == 5 || t == 6)) {
                t = 0;
            }
            cachedImage = Image.createImage(sw, h);
            Graphics ig = cachedImage.getGraphics();
            int bands = 16;
            for (int i = 0; i < bands; i++) {
                ig.setColor(mix(SKY_TOP[t], SKY_BOTTOM[t], i, bands - 1));
                ig.fillRect(0, h * i / bands, sw, h / bands + 1);
            }
        }
        g.drawImage(cachedImage, 0, 0, 0);
        if (h < sh) {
            g.setColor(0);
            g.fillRect(0, h, sw, sh - h);
        }
    }

    private static int mix(int a, int b, int i, int n) {
        int r = ((a >> 16 & 0xFF) * (n - i) + (b >> 16 & 0xFF) * i) / n;
        int gr = ((a >> 8 & 0xFF) * (n - i) + (b >> 8 & 0xFF) * i) / n;
        int bl = ((a & 0xFF) * (n - i) + (b & 0xFF) * i) / n;
        return r << 16 | gr << 8 | bl;
    }

    /** The tiles as plain blocks (water blue, ground with a green top); tile art draws over them. */
    private static void paintTiles(GraphicsCanvas g) {
        int ts = MapManager.tileSize;
        int w = MapManager.mapWidth;
        char[] ids = MapManager.tileIds;
        int[] flags = MapManager.tileFlags;
        for (int col = viewLeft; col < viewRight; col++) {
            for (int row = viewTop; row < viewBottom; row++) {
                int index = row * w + col;
                if (index < 0 || index >= ids.length || ids[index] == 0) {
                    continue;
                }
                int f = flags != null && index < flags.length ? flags[index] : 0;
                if ((f & 32) == 32) {
                    g.setColor(0x2A5CC0);
                    g.fillRect(col * ts, row * ts, ts, ts);
                } else {
                    g.setColor((f & 2) == 2 ? 0x6B4A2B : 0x56504A);
                    g.fillRect(col * ts, row * ts, ts, ts);
                    // grass on ground whose top is open
                    if ((f & 2) == 2 && (row == 0 || ids[index - w] == 0)) {
                        g.setColor(0x3C8C2C);
                        g.fillRect(col * ts, row * ts, ts, 4);
                    }
                }
            }
        }
    }

    private static void paintPortals(GraphicsCanvas g) {
        Object[] list;
        synchronized (MapManager.nodeList) {
            list = new Object[MapManager.nodeList.size()];
            MapManager.nodeList.copyInto(list);
        }
        g.setColor(0x40E0FF);
        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof Bounds) {
                Bounds b = (Bounds) list[i];
                g.drawRect(b.left, b.top, b.right - b.left, b.bottom - b.top);
            }
        }
    }

    private static void paintNpcs(GraphicsCanvas g) {
        Object[] list = snapshot(npcs);
        for (int i = 0; i < list.length; i++) {
            Npc npc = (Npc) list[i];
            if (npc == null || npc.state == 15 || !visible(npc.x, npc.y)) {
                continue;
            }
            g.setColor(0xE0C040);
            g.fillRect(npc.x - 8, npc.y - 28, 16, 28);
            g.setColor(0);
            g.drawRect(npc.x - 8, npc.y - 28, 15, 27);
            String name = npc.info == null ? "NPC" : (npc.info.name != null && npc.info.name.length() > 0 ? npc.info.name : "NPC " + npc.info.id);
            label(g, name, npc.x, npc.y - 28, 0xFFE080);
        }
    }

    private static void paintDrops(GraphicsCanvas g) {
        Object[] list = snapshot(itemDrops);
        for (int i = 0; i < list.length; i++) {
            Tween drop = (Tween) list[i];
            if (drop == null || drop.finished || !visible(drop.targetX, drop.targetY)) {
                continue;
            }
            g.setColor(0xFFD200);
            g.fillRect(drop.targetX - 4, drop.targetY - 8, 8, 8);
            g.setColor(0x604000);
            g.drawRect(drop.targetX - 4, drop.targetY - 8, 7, 7);
        }
    }

    private static void paintMonsters(GraphicsCanvas g) {
        Object[] list = snapshot(monsters);
        for (int i = 0; i < list.length; i++) {
            BuffState m = (BuffState) list[i];
            if (m == null || m.status <= 1 || m.hp <= 0 || !visible(m.x, m.y)) {
                continue;
            }
            int color = m.kind == 2 ? 0xD02020 : (m.kind == 1 ? 0xA040C0 : 0xB0602A);
            g.setColor(color);
            g.fillRoundRect(m.x - 10, m.y - 20, 20, 20, 8, 8);
            hpBar(g, m.x - 10, m.y - 25, 20, m.hp, m.maxHp);
            MonsterTemplate template = m.getTemplate();
            if (template != null && template.label != null) {
                label(g, template.label, m.x, m.y - 26, 0xFFC0C0);
            }
        }
    }

    private static void paintPlayers(GraphicsCanvas g) {
        Object[] list = snapshot(players);
        for (int i = 0; i < list.length; i++) {
            PlayerState p = (PlayerState) list[i];
            if (p == null || p == PlayerState.current() || p.status == 15 || !visible(p.x, p.y)) {
                continue;
            }
            paintCharacter(g, p, p.hp <= 0 ? 0x808080 : (p.kind == 13 ? 0x40C0A0 : 0x3070E0), 0xFFFFFF);
        }
        PlayerState me = PlayerState.current();
        if (me != null) {
            paintCharacter(g, me, me.hp <= 0 ? 0x808080 : 0x30C030, 0xA0FFA0);
        }
    }

    private static void paintCharacter(GraphicsCanvas g, PlayerState p, int body, int nameColor) {
        g.setColor(body);
        g.fillRect(p.x - 6, p.y - 24, 12, 24);
        g.setColor(0);
        g.drawRect(p.x - 6, p.y - 24, 11, 23);
        hpBar(g, p.x - 10, p.y - 29, 20, p.hp, p.maxHp);
        label(g, p.name, p.x, p.y - 30, nameColor);
    }

    private static void hpBar(GraphicsCanvas g, int x, int y, int w, int hp, int maxHp) {
        if (maxHp <= 0) {
            return;
        }
        g.setColor(0x400000);
        g.fillRect(x, y, w, 3);
        g.setColor(0xF03030);
        g.fillRect(x, y, clamp(w * hp / maxHp, 0, w), 3);
    }

    /** Text centred above y (its bottom at y). */
    private static void label(GraphicsCanvas g, String text, int x, int y, int color) {
        if (text != null) {
            TextDrawer.smallFont.drawText(g, text, x, y - TextDrawer.smallFont.getHeight(), 2, color);
        }
    }

    private static boolean visible(int x, int y) {
        return x > cameraX - 40 && x < cameraX + viewWidth + 40 && y > cameraY - 20 && y < cameraY + viewHeight + 60;
    }

    /** Effects draw in map coordinates; some reset the translation, so it is set before each. */
    private static void paintEffects(GraphicsCanvas g, SyncVector effects) {
        Object[] list = snapshot(effects);
        for (int i = 0; i < list.length; i++) {
            toWorld(g);
            try {
                ((EffectBase) list[i]).draw(g);
            } catch (Exception e) {
            }
        }
    }

    private void paintHud(GraphicsCanvas g) {
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        if (MapManager.mapImage != null) {
            try {
                MapManager.drawMinimap(g);
            } catch (Exception e) {
            }
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, sw, sh);
        }
        StatusPanel.drawStatusPanel(g, MapManager.offsetX + 5, MapManager.offsetY + 5 + 20);
        PlayerState me = PlayerState.current();
        int y = 4;
        if (me != null) {
            TextDrawer.smallFont.drawText(g, me.name + " (" + me.level + ")", sw - 4, y, 1);
            y += TextDrawer.smallFont.getHeight() + 1;
            g.setColor(0x400000);
            g.fillRect(sw - 64, y, 60, 5);
            g.setColor(0xF03030);
            g.fillRect(sw - 64, y, me.maxHp > 0 ? clamp(60 * me.hp / me.maxHp, 0, 60) : 0, 5);
            y += 8;
        }
        Object[] list = snapshot(badges);
        for (int i = 0; i < list.length; i++) {
            ((StatusBadge) list[i]).draw(g, sw - 4, y);
            y += 14;
        }
        // the party, leader first; dead members in grey
        list = snapshot(party);
        for (int i = 0; i < list.length; i++) {
            PartyMember m = (PartyMember) list[i];
            boolean dead = m.player != null && m.player.hp <= 0;
            TextDrawer.smallFont.drawText(g, (i == 0 ? "Nhóm: " : "") + m.name, sw - 4, y, 1, dead ? 0x909090 : 0xA0E0FF);
            y += TextDrawer.smallFont.getHeight() + 1;
        }
        paintSkillBar(g);
        int bottom = sh - menuBarHeight - 28;
        if (GameClient.bot != null) {
            TextDrawer.smallFont.drawText(g, "Auto: " + GameClient.bot.toString(), 4,
                    bottom - TextDrawer.smallFont.getHeight(), 0, 0xFFFF80);
            bottom -= TextDrawer.smallFont.getHeight() + 2;
        }
        if (tradeOpen) {
            paintTrade(g);
        } else if (panelOpen) {
            paintPanel(g);
        }
        if (chatOpen) {
            paintChatLog(g, bottom);
        }
        ChatController.getInstance().draw(g);
        if (this.joystick != null) {
            this.joystick.draw(g);
        }
    }

    /** The first five skill bar slots, right-aligned above the soft-key bar. */
    private static void paintSkillBar(GraphicsCanvas g) {
        int baseX = GameCanvas.screenWidth - 5 * 22 - 2;
        int cy = GameCanvas.screenHeight - menuBarHeight - 14;
        for (int slot = 0; slot < 5; slot++) {
            int cx = baseX + slot * 22 + 11;
            g.setColor(0x202020);
            g.fillRect(cx - 10, cy - 10, 20, 20);
            g.setColor(0x808080);
            g.drawRect(cx - 10, cy - 10, 19, 19);
            Skill skill = skillAt(slot);
            if (skill != null && skill.info != null) {
                try {
                    skill.draw(cx, cy, g);
                } catch (Exception e) {
                }
                // no skill art: the skill id tells the slots apart
                TextDrawer.smallFont.drawText(g, String.valueOf(skill.info.id), cx, cy - 6, 2);
            }
        }
    }

    /** Panel 4 shows the box, any other the bag. */
    private static void paintPanel(GraphicsCanvas g) {
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, g);
        String title = panelValue == 4 ? "Rương đồ" : "Hành trang";
        TextDrawer.smallFont.drawText(g, title, panelX + panelWidth / 2, panelY + 4, 2);
        PlayerState me = PlayerState.current();
        ActionSlot[] slots = me == null ? null : (panelValue == 4 ? me.box : me.items);
        if (slots != null) {
            paintSlots(g, slots, panelX + 6, panelY + 22, panelWidth - 12, panelHeight - 28);
        }
    }

    private static void paintTrade(GraphicsCanvas g) {
        placePanel();
        UiRenderer.drawFrame(panelX, panelY, panelWidth, panelHeight, g);
        TextDrawer.smallFont.drawText(g, "Giao dịch", panelX + panelWidth / 2, panelY + 4, 2);
        int lh = TextDrawer.smallFont.getHeight() + 2;
        int y = panelY + 22;
        if (tradeItems != null) {
            paintSlots(g, tradeItems, panelX + 6, y, panelWidth - 12, 40);
        }
        y += 2 * 20 + 6;
        ActorList s = IN_GAME;
        TextDrawer.smallFont.drawText(g, s.stage == 2 ? "Bạn: đã xác nhận" : (s.stage == 1 ? "Bạn: đã đưa đồ" : "Bạn: đang chọn"),
                panelX + 6, y, 0);
        TextDrawer.smallFont.drawText(g, s.sortRequest == 1 ? "Đối phương: " + DefaultRegistrations.tradeOffer.length
                + " món, " + DefaultRegistrations.tradeMoney + " yên" : "Đối phương: đang chọn",
                panelX + 6, y + lh, 0);
    }

    /** Slot boxes, filled where an item is, as many rows as fit in height. */
    private static void paintSlots(GraphicsCanvas g, ActionSlot[] slots, int x, int y, int width, int height) {
        int perRow = Math.max(1, width / 20);
        int count = Math.min(slots.length, perRow * Math.max(0, height / 20));
        for (int i = 0; i < count; i++) {
            int sx = x + (i % perRow) * 20;
            int sy = y + (i / perRow) * 20;
            g.setColor(slots[i] != null ? 0xC0A040 : 0x303030);
            g.fillRect(sx, sy, 18, 18);
            g.setColor(0x808080);
            g.drawRect(sx, sy, 17, 17);
        }
    }

    /** The last lines of the current chat tab up to chatIndex, above `bottom`. */
    private static void paintChatLog(GraphicsCanvas g, int bottom) {
        ChatLog log = currentChatLog();
        if (log == null) {
            return;
        }
        Object[] lines = snapshot(log.lines);
        int lh = TextDrawer.smallFont.getHeight() + 1;
        int shown = Math.min(6, lines.length);
        int last = clamp(chatIndex, 0, lines.length - 1);
        int top = bottom - shown * lh - 4;
        g.setColor(0x202840);
        g.fillRect(2, top - lh, Math.min(180, GameCanvas.screenWidth - 4), (shown + 1) * lh + 4);
        TextDrawer.smallFont.drawText(g, "< " + log.name + " >", 5, top - lh + 2, 0, 0x80C0FF);
        for (int i = 0; i < shown && last - i >= 0; i++) {
            String line = (String) lines[last - i];
            int color = 0xFFFFFF;
            if (line.length() >= 2 && line.charAt(0) == 'c' && Character.isDigit(line.charAt(1))) {
                color = line.charAt(1) == '3' ? 0xFFE060 : 0xFFFFFF;
                line = line.substring(2);
                if (line.startsWith("@")) {
                    line = line.substring(1);
                }
            }
            TextDrawer.smallFont.drawText(g, line, 5, top + 2 + (shown - 1 - i) * lh, 0, color);
        }
    }

    private static ChatLog currentChatLog() {
        ChatTabs tabs = ChatTabs.getCurrent();
        return tabs == null ? null : tabs.getChannel();
    }

    // ---- helpers ----

    /** The touch stick as plain shapes: a translucent disc, or only its rim. */
    private static Image disc(int size, boolean rim) {
        int[] argb = new int[size * size];
        int r = size / 2;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int d2 = (x - r) * (x - r) + (y - r) * (y - r);
                if (d2 <= r * r && (!rim || d2 >= (r - 3) * (r - 3))) {
                    argb[y * size + x] = 0x80FFFFFF;
                }
            }
        }
        return Image.createRGBImage(argb, size, size, true);
    }

    /** A transparent placeholder image (the project has no art for these). */
    private static Image blank(int width, int height) {
        return Image.createRGBImage(new int[width * height], width, height, true);
    }

    private static Object[] snapshot(SyncVector list) {
        if (list == null) {
            return new Object[0];
        }
        synchronized (list) {
            Object[] copy = new Object[list.size()];
            list.copyInto(copy);
            return copy;
        }
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
