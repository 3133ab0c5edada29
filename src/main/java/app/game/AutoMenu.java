/*
 * Runs a nested in-game menu over a game screen. open() builds the top level and takes over the
 * owner screen's center and right soft keys. push() saves the shown level as {title, items,
 * selected} on a stack before showing a new one, and back() restores it, or closes the menu at the
 * top level. Every MenuItem is built with this menu as its listener, so a chosen row leads to
 * onAction with the item's id and data. Bot ids build a CombatBot and pass it to
 * GameClient.setTask through start(). Ids that need typed input close the menu and show an
 * InputForm, whose OK builds a MenuItem carrying a FORM_ id and the field strings. While the menu
 * is open, the owner calls update() and paint() each frame; paint records the row geometry that
 * update uses to turn taps into rows.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/**
 * The in-game menu (ActorList's left soft key): a list of MenuItem entries drawn over the map,
 * moved with up/down (or taps), chosen with fire or the left soft key, closed (or taken one level
 * back) with the right soft key. It starts and stops the bots through GameClient and opens the
 * settings forms. Inputs a bot needs come from the current state or from an input form.
 */
public class AutoMenu implements Listener {

    // ---- top level ----
    public static final int OPEN_AUTO = 1001;
    public static final int STOP = 1002;
    public static final int STATUS = 1003;
    public static final int OPEN_SETTINGS = 1004;
    /** The zones of the map with their players; choosing one runs MoveSyncTask. */
    public static final int ZONES = 1005;

    // ---- bots ----
    public static final int AUTO_ATTACK = 2001;
    public static final int AUTO_HUNT = 2002;
    public static final int AUTO_MASSACRE = 2003;
    public static final int AUTO_BEAST = 2004;
    public static final int AUTO_FACTION = 2005;
    public static final int QUEST_49 = 2006;
    public static final int QUEST_53 = 2007;
    public static final int QUEST_55 = 2008;
    public static final int ATTACK_PK = 2009;
    public static final int WAIT_PK = 2010;
    public static final int ATTACK_PLAYER = 2011;
    public static final int AUTO_PK = 2012;
    public static final int TRADE = 2013;
    public static final int RECEIVE = 2014;
    public static final int STORE = 2015;
    public static final int LOOT = 2016;
    public static final int SKILL_ITEM = 2017;
    public static final int REPEAT_ITEM = 2018;
    public static final int ACTION_LOOP = 2019;

    // ---- settings ----
    public static final int BUFF_SETTINGS = 3001;
    public static final int GROUP_SETTINGS = 3002;
    public static final int ON_OFF_SETTINGS = 3003;
    public static final int SKILL_SETTINGS = 3004;
    public static final int BLOCK_LIST = 3005;
    public static final int PK_LIST = 3006;
    public static final int PRIORITY_LIST = 3007;
    public static final int PK_SPOT = 3008;
    public static final int ITEM_FILTER = 3009;
    public static final int KEEP_CONNECTION = 3010;
    public static final int BOSS_SCHEDULE = 3011;

    // ---- second-level choices (data: Integer) ----
    /** data = faction 0 (the character's own) .. 6. */
    public static final int FACTION_CHOICE = 4005;
    /**
     * data = AttackPlayerTask mode: 0 the partner beside, 1 any player of the zone, 2 the PK
     * list's players, 3 the same or else monsters (CombatBot.runAutoAction).
     */
    public static final int PLAYER_MODE_CHOICE = 4011;
    /** data = FilterController mode 0..3. */
    public static final int FILTER_MODE_CHOICE = 4009;
    /** data = the zone to change to. */
    public static final int ZONE_CHOICE = 4020;

    // ---- input forms' answers (data: String[] of the fields) ----
    public static final int FORM_TRADE = 5013;
    public static final int FORM_STORE = 5015;
    public static final int FORM_LOOT = 5016;
    public static final int FORM_SKILL_ITEM = 5017;
    public static final int FORM_REPEAT = 5018;
    public static final int FORM_LOOP = 5019;

    // ---- the menu's own soft keys ----
    private static final int SELECT = 9001;
    private static final int BACK = 9002;

    private static AutoMenu instance;

    private boolean open;
    private String title;
    private Vector items = new Vector();
    private int selected;
    private int top;
    /** Outer levels: {title, items, Integer selected}. */
    private final Vector stack = new Vector();
    /** The rows of the zone list while it waits for the counts. */
    private Vector zoneRows;
    private final MenuItem selectKey = new MenuItem("Chọn", this, SELECT, null);
    private final MenuItem backKey = new MenuItem("Đóng", this, BACK, null);
    private LayoutMetrics screen;
    private MenuItem savedCenter;
    private MenuItem savedRight;
    /** Row geometry of the last paint, for taps. */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int rowHeight = 16;
    private int rows;

    public static AutoMenu getInstance() {
        if (instance == null) {
            instance = new AutoMenu();
        }
        return instance;
    }

    public static boolean isOpen() {
        return instance != null && instance.open;
    }

    // =========================================================================================
    // Opening, levels, closing
    // =========================================================================================

    /** Opens the top level over screen, whose left and right soft keys become Chọn and Đóng. */
    public void open(LayoutMetrics owner) {
        // Only the first open saves the owner and its keys. Opening again while already open keeps
        // the first pair, so close() never gives the screen back the menu's own keys.
        if (!this.open) {
            this.screen = owner;
            this.savedCenter = owner.centerButton;
            this.savedRight = owner.rightButton;
        }
        this.open = true;
        // Reopening always starts over at the top level and drops any deeper levels.
        this.stack.removeAllElements();
        Vector top = new Vector();
        top.addElement(new MenuItem("Auto", this, OPEN_AUTO, null));
        top.addElement(new MenuItem("Dừng auto", this, STOP, null));
        top.addElement(new MenuItem("Trạng thái", this, STATUS, null));
        top.addElement(new MenuItem("Cài đặt", this, OPEN_SETTINGS, null));
        top.addElement(new MenuItem("Chuyển khu", this, ZONES, null));
        show("Menu", top);
    }

    /** Closes the menu and gives the screen its soft keys back. */
    public void close() {
        if (!this.open) {
            return;
        }
        this.open = false;
        this.stack.removeAllElements();
        if (this.screen != null) {
            this.screen.centerButton = this.savedCenter;
            this.screen.rightButton = this.savedRight;
        }
    }

    /** Shows a level; the level shown so far is kept to go back to. */
    private void push(String name, Vector list) {
        // The selection is stored so back() can put the cursor on the row that opened this level.
        this.stack.addElement(new Object[] {this.title, this.items, new Integer(this.selected)});
        show(name, list);
    }

    private void show(String name, Vector list) {
        this.title = name;
        this.items = list;
        this.selected = 0;
        this.top = 0;
        // The right key reads "Trở lại" while a level is stacked and "Đóng" at the top, because
        // open() empties the stack before calling show.
        this.backKey.textId = this.stack.size() > 0 ? "Trở lại" : "Đóng";
        if (this.screen != null) {
            // Each level sets these keys again; close() puts back the pair saved by open().
            this.screen.centerButton = this.selectKey;
            this.screen.rightButton = this.backKey;
        }
    }

    private void back() {
        if (this.stack.size() == 0) {
            close();
            return;
        }
        Object[] level = (Object[]) this.stack.lastElement();
        // show() resets selected to 0, so the saved index has to be applied after it.
        this.stack.removeElementAt(this.stack.size() - 1);
        show((String) level[0], (Vector) level[1]);
        this.selected = ((Integer) level[2]).intValue();
    }

    private Vector autoList() {
        Vector v = new Vector();
        add(v, "Tự đánh", AUTO_ATTACK);
        add(v, "Auto hang động", AUTO_HUNT);
        add(v, "Auto thảm sát", AUTO_MASSACRE);
        add(v, "Auto Tà Thú", AUTO_BEAST);
        add(v, "Auto môn phái", AUTO_FACTION);
        add(v, "Auto NV 49", QUEST_49);
        add(v, "Auto NV 53", QUEST_53);
        add(v, "Auto NV 55", QUEST_55);
        add(v, "Auto đánh PK", ATTACK_PK);
        add(v, "Auto chờ PK", WAIT_PK);
        add(v, "Auto đánh người", ATTACK_PLAYER);
        add(v, "Auto PK âm", AUTO_PK);
        add(v, "Auto giao dịch", TRADE);
        add(v, "Auto nhận đồ", RECEIVE);
        add(v, "Cất đồ", STORE);
        add(v, "Lấy đồ", LOOT);
        add(v, "Auto vpsk", SKILL_ITEM);
        add(v, "Dùng vật phẩm N lần", REPEAT_ITEM);
        add(v, "ActionLoop", ACTION_LOOP);
        return v;
    }

    private Vector settingsList() {
        Vector v = new Vector();
        add(v, "Auto buff", BUFF_SETTINGS);
        add(v, "Auto nhóm", GROUP_SETTINGS);
        add(v, "Hẹn giờ On-Off", ON_OFF_SETTINGS);
        add(v, "Cài đặt skill", SKILL_SETTINGS);
        add(v, "Giờ boss", BOSS_SCHEDULE);
        add(v, "Danh sách chặn", BLOCK_LIST);
        add(v, "Danh sách PK", PK_LIST);
        add(v, "Danh sách ưu tiên", PRIORITY_LIST);
        add(v, "Đặt điểm PK", PK_SPOT);
        // The label is built with the list, so it shows the filter mode as it was when settings
        // was opened.
        add(v, "Lọc đồ: " + FilterController.currentModeLabel(), ITEM_FILTER);
        add(v, "Giữ kết nối: " + (GameClient.keepConnection ? "Bật" : "Tắt"), KEEP_CONNECTION);
        return v;
    }

    private void add(Vector v, String label, int id) {
        v.addElement(new MenuItem(label, this, id, null));
    }

    private void addChoice(Vector v, String label, int id, int value) {
        v.addElement(new MenuItem(label, this, id, new Integer(value)));
    }

    // =========================================================================================
    // Commands
    // =========================================================================================

    public void onAction(int id, Object data) {
        switch (id) {
            case SELECT:
                // An empty level, such as the zone list before the counts arrive, has no row 0, so
                // SELECT does nothing there.
                if (this.selected >= 0 && this.selected < this.items.size()) {
                    ((MenuItem) this.items.elementAt(this.selected)).perform();
                }
                break;
            case BACK:
                back();
                break;
            case OPEN_AUTO:
                push("Auto", autoList());
                break;
            case OPEN_SETTINGS:
                push("Cài đặt", settingsList());
                break;
            case ZONES:
                // the rows are added by update() when the server's counts arrive
                ActorList.getInstance().requestZoneCounts();
                // A new Vector each time, so the identity test items == zoneRows in update() fills
                // only this level.
                this.zoneRows = new Vector();
                push("Chuyển khu", this.zoneRows);
                break;
            case ZONE_CHOICE:
                close();
                // The zone move runs on a new thread, and the menu is already closed.
                new Thread(new MoveSyncTask(((Integer) data).intValue())).start();
                break;
            case STOP:
                close();
                // STOP ends both the running bot and any repeated item use, since FORM_REPEAT
                // starts repeats apart from setTask.
                GameClient.stopAll();
                GameClient.stopRepeats();
                break;
            case STATUS: {
                close();
                CombatBot bot = GameClient.bot;
                // String concatenation calls the bot's toString for the shown name.
                GameCanvas.showNotice(bot != null ? "Đang chạy: " + bot : "Không có auto nào đang chạy");
                break;
            }

            // ---- bots that start from the current state ----
            case AUTO_ATTACK: {
                AutoAttack task = new AutoAttack();
                // Each zone-bound bot gets beginZoneMove before start() makes it the running task;
                // the cases below follow the same order.
                task.beginZoneMove();
                start(task);
                break;
            }
            case AUTO_HUNT: {
                // A negative zone code refuses the bot, and the message names level 30 as the
                // reason.
                if (AutoHunt.getZoneCode() < 0) {
                    close();
                    GameClient.showMessage("Cần cấp 30 trở lên để auto hang động");
                    break;
                }
                AutoHunt task = new AutoHunt();
                task.beginZoneMove();
                start(task);
                break;
            }
            case AUTO_MASSACRE: {
                // The task gets the monster's template id, not its instance id, together with the
                // current map and zone.
                BuffState target = focusedOrNearestMonster();
                if (target == null) {
                    close();
                    GameClient.showMessage("Không có quái nào để thảm sát");
                    break;
                }
                AutoMassacre task = new AutoMassacre();
                task.startSession(target.templateId, MapManager.mapId, MapManager.zoneId);
                start(task);
                break;
            }
            case AUTO_BEAST: {
                AutoBeastHunt task = new AutoBeastHunt();
                task.beginZoneMove();
                start(task);
                break;
            }
            case AUTO_FACTION: {
                Vector v = new Vector();
                // Without a faction, quest 9 stops the bot when the character has no class yet.
                addChoice(v, "Không chọn phái", FACTION_CHOICE, 0);
                // Choice values 1..6 pick names[value - 1]; value 0 is the "no faction" row above.
                String[] names = {"Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};
                for (int i = 1; i <= 6; i++) {
                    addChoice(v, "Phái " + names[i - 1], FACTION_CHOICE, i);
                }
                push("Auto môn phái", v);
                break;
            }
            case FACTION_CHOICE: {
                int faction = ((Integer) data).intValue();
                // Faction 0 uses the no-argument constructor rather than passing 0.
                start(faction == 0 ? new AutoFaction() : new AutoFaction(faction));
                break;
            }
            case QUEST_49: {
                AutoQuest49Task task = new AutoQuest49Task();
                task.beginZoneMove();
                start(task);
                break;
            }
            case QUEST_53: {
                AutoQuest53Task task = new AutoQuest53Task();
                task.beginZoneMove();
                start(task);
                break;
            }
            case QUEST_55: {
                AutoQuest55Task task = new AutoQuest55Task();
                task.beginZoneMove();
                start(task);
                break;
            }
            case ATTACK_PK: {
                // The PK spot is saved before the task starts, because the PK tasks read it from
                // Config.
                capturePkSpotIfNone();
                AttackPkTask task = new AttackPkTask();
                task.beginZoneMove();
                start(task);
                break;
            }
            case WAIT_PK: {
                capturePkSpotIfNone();
                WaitPkTask task = new WaitPkTask();
                task.beginZoneMove();
                start(task);
                break;
            }
            case ATTACK_PLAYER: {
                Vector v = new Vector();
                addChoice(v, "Di chuyển (người cạnh bên)", PLAYER_MODE_CHOICE, 0);
                addChoice(v, "Tele (người trong khu)", PLAYER_MODE_CHOICE, 1);
                addChoice(v, "Danh sách PK", PLAYER_MODE_CHOICE, 2);
                addChoice(v, "Danh sách PK + quái", PLAYER_MODE_CHOICE, 3);
                push("Auto đánh người", v);
                break;
            }
            case PLAYER_MODE_CHOICE: {
                AttackPlayerTask task = new AttackPlayerTask();
                task.setMoveMode(((Integer) data).intValue());
                start(task);
                break;
            }
            case AUTO_PK: {
                capturePkSpotIfNone();
                // Only a bot that is not an AutoPkTask is saved. Starting AUTO_PK again during a
                // PK run keeps the earlier bot instead of saving the PK task itself.
                if (!(GameClient.bot instanceof AutoPkTask)) {
                    AutoPkTask.savedTask = GameClient.bot;
                }
                AutoPkTask task = new AutoPkTask();
                task.beginZoneMove();
                start(task);
                break;
            }
            case RECEIVE:
                start(new AutoReceive());
                break;

            // ---- bots that ask for input first ----
            case TRADE:
                // The menu closes before the form replaces the display; the answer comes back as
                // FORM_TRADE.
                close();
                new InputForm("Auto giao dịch", FORM_TRADE,
                        new String[] {"Tên nhân vật:", "Loại vật phẩm:"},
                        new String[] {"", ""},
                        new int[] {TextField.ANY, TextField.NUMERIC}).show();
                break;
            case STORE:
                close();
                new InputForm("Cất đồ", FORM_STORE,
                        new String[] {"Loại vật phẩm (trống = tất cả):"},
                        new String[] {""}, new int[] {TextField.ANY}).show();
                break;
            case LOOT:
                close();
                new InputForm("Lấy đồ", FORM_LOOT,
                        new String[] {"Mã vật phẩm (trống = tất cả):"},
                        new String[] {""}, new int[] {TextField.ANY}).show();
                break;
            case SKILL_ITEM:
                close();
                new InputForm("Auto vpsk", FORM_SKILL_ITEM,
                        new String[] {"Mã vật phẩm:", "Mã boss:", "Chế độ (0 = gọi boss rồi đánh, 1 = chỉ dùng):"},
                        new String[] {"", String.valueOf(AutoSkillTask.skillId), "0"},
                        new int[] {TextField.NUMERIC, TextField.NUMERIC, TextField.NUMERIC}).show();
                break;
            case REPEAT_ITEM:
                close();
                new InputForm("Dùng vật phẩm N lần", FORM_REPEAT,
                        new String[] {"Mã vật phẩm:", "Số lần (trống = cả chồng):", "Cách nhau (ms):"},
                        new String[] {"", String.valueOf(Settings.maxRepeats), String.valueOf(Settings.delayMillis)},
                        new int[] {TextField.NUMERIC, TextField.NUMERIC, TextField.NUMERIC}).show();
                break;
            case ACTION_LOOP:
                close();
                new InputForm("ActionLoop", FORM_LOOP,
                        new String[] {"Số vòng:"}, new String[] {"10"},
                        new int[] {TextField.NUMERIC}).show();
                break;

            case FORM_TRADE: {
                String[] v = (String[]) data;
                // The trade needs a non-empty name and a type that parses to 0 or more; a blank or
                // non-numeric type gives -1 and is refused.
                int type = parse(v[1], -1);
                if (v[0].length() == 0 || type < 0) {
                    GameClient.showMessage("Cần tên nhân vật và loại vật phẩm");
                    break;
                }
                start(new TradeTask(v[0], type));
                break;
            }
            case FORM_STORE:
                // The label says an empty field means every item; parse turns an empty field into
                // -1, which is what the task receives.
                start(new StoreItemsTask(parse(((String[]) data)[0], -1)));
                break;
            case FORM_LOOT:
                start(new AutoLoot(parse(((String[]) data)[0], -1)));
                break;
            case FORM_SKILL_ITEM: {
                String[] v = (String[]) data;
                int item = parse(v[0], -1);
                if (item < 0) {
                    GameClient.showMessage("Cần mã vật phẩm");
                    break;
                }
                // An empty or bad boss field keeps the stored skillId, because that is the
                // fallback.
                AutoSkillTask.skillId = parse(v[1], AutoSkillTask.skillId);
                AutoSkillTask task = new AutoSkillTask();
                // The mode field defaults to 0 when it is empty or not a number.
                task.setUp(item, parse(v[2], 0));
                start(task);
                break;
            }
            case FORM_REPEAT: {
                String[] v = (String[]) data;
                // An empty or non-numeric code passes -1 to findItem.
                ActionSlot owned = GameClient.findItem(parse(v[0], -1));
                if (owned == null) {
                    GameClient.showMessage("Không có vật phẩm này trong túi");
                    break;
                }
                // N times: RepeatActionRunner (N kept as Settings.maxRepeats); no N: as many
                // times as the stack holds, TimedActionThread.
                int times = parse(v[1], 0);
                // The delay is at least 100 ms: "50" becomes 100, and an empty field keeps the
                // current delay.
                Settings.delayMillis = Math.max(100, parse(v[2], (int) Settings.delayMillis));
                // maxRepeats changes only for a positive count. A blank count keeps the stored N,
                // while this run uses the whole stack (times <= 0 passes true).
                if (times > 0) {
                    Settings.maxRepeats = times;
                }
                Settings.save();
                GameClient.startRepeat(owned, times <= 0);
                // The shown count is N, or the stack size when N is blank: blank with a stack of 7
                // shows "7 lần".
                GameClient.showMessage("Dùng vật phẩm " + owned.item.id + " " + (times > 0 ? times : owned.count) + " lần");
                break;
            }
            case FORM_LOOP: {
                int n = parse(((String[]) data)[0], 0);
                // Zero, negative or blank rounds start nothing and show no message.
                if (n > 0) {
                    new Thread(new ActionLoop(n)).start();
                    GameClient.showMessage("ActionLoop " + n + " vòng");
                }
                break;
            }

            // ---- settings ----
            case BUFF_SETTINGS:
                close();
                BuffSettingsForm.show();
                break;
            case GROUP_SETTINGS:
                close();
                AutoGroupSettings.show();
                break;
            case ON_OFF_SETTINGS:
                close();
                // These settings screens are shown as Displayables in place of the game canvas.
                Display.getDisplay(GameMidlet.instance).setCurrent(AutoOnOffSettings.getInstance());
                break;
            case SKILL_SETTINGS:
                close();
                Display.getDisplay(GameMidlet.instance).setCurrent(SkillSettingsForm.getInstance());
                break;
            case BOSS_SCHEDULE:
                close();
                BossScheduleForm.show();
                break;
            case BLOCK_LIST:
                close();
                BlockListForm.getInstance().showList();
                break;
            case PK_LIST:
                close();
                PkListMenu.getInstance().showList();
                break;
            case PRIORITY_LIST:
                close();
                PriorityListForm.getInstance().showList();
                break;
            case PK_SPOT:
                close();
                // Unlike capturePkSpotIfNone, this always overwrites the saved spot with the
                // current position.
                Config.captureCurrent();
                Config.save();
                GameClient.showMessage("Đặt điểm PK: map " + Config.homeMap + " khu " + Config.pkZone
                        + " (" + Config.homeX + "," + Config.homeY + ")");
                break;
            case ITEM_FILTER: {
                Vector v = new Vector();
                // Lists the four filter modes 0..3 and marks the active one with "* ".
                for (int i = 0; i <= 3; i++) {
                    addChoice(v, (FilterController.getMode() == i ? "* " : "") + FilterController.modeLabel(i),
                            FILTER_MODE_CHOICE, i);
                }
                push("Lọc đồ", v);
                // push() reset the cursor to 0, so it is moved onto the active mode afterwards.
                this.selected = FilterController.getMode();
                break;
            }
            case FILTER_MODE_CHOICE:
                close();
                FilterController.setMode(((Integer) data).intValue());
                GameClient.showMessage("Lọc đồ: " + FilterController.currentModeLabel());
                break;
            case KEEP_CONNECTION:
                close();
                // The toggle is saved right away, not on exit.
                GameClient.keepConnection = !GameClient.keepConnection;
                GameClient.saveKeepConnection();
                GameClient.showMessage("Giữ kết nối: " + (GameClient.keepConnection ? "Bật" : "Tắt"));
                break;
        }
    }

    /** Closes the menu and makes task the running bot. */
    private void start(CombatBot task) {
        // The menu closes first, so the owner has its own soft keys back before the task is set.
        close();
        GameClient.setTask(task);
        GameClient.showMessage("Bật " + task);
    }

    /** The PK tasks read the PK spot (Config); the first time it is where the character stands. */
    private static void capturePkSpotIfNone() {
        // A homeMap below 0 counts as no saved spot; an existing spot is kept.
        if (Config.homeMap < 0) {
            Config.captureCurrent();
            Config.save();
        }
    }

    /** The character's target monster when alive, else the nearest live monster, or null. */
    static BuffState focusedOrNearestMonster() {
        PlayerState me = PlayerState.current();
        if (me == null) {
            return null;
        }
        BuffState focused = me.targetMonster;
        // A monster counts as live with hp > 0 and status > 1; the loop below uses the same test.
        if (focused != null && focused.hp > 0 && focused.status > 1) {
            return focused;
        }
        BuffState best = null;
        int bestDist = Integer.MAX_VALUE;
        Object[] list;
        // The shared vector is copied under its lock, and the copy is scanned, so the lock is not
        // held while distances are computed.
        synchronized (ActorList.monsters) {
            list = new Object[ActorList.monsters.size()];
            ActorList.monsters.copyInto(list);
        }
        for (int i = 0; i < list.length; i++) {
            BuffState m = (BuffState) list[i];
            if (m == null || m.hp <= 0 || m.status <= 1) {
                continue;
            }
            int d = TrigMath.distance(me.x, me.y, m.x, m.y);
            // The strict < keeps the first monster found among equal distances.
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    private static int parse(String text, int fallback) {
        // Catching Exception covers null text as well as a bad number: " 12 " gives 12, while
        // "abc" or null gives the fallback.
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    // =========================================================================================
    // Input and painting (called by the in-game screen while open)
    // =========================================================================================

    /**
     * Per frame while open: up/down move the choice, fire chooses, a tap on a row chooses it. The
     * soft keys are the screen's (Chọn, Đóng), handled by its handleSoftKeys.
     */
    public void update() {
        int[] counts = ActorList.zoneCounts;
        // The zone rows are added once, only while the zone level is shown, still empty and counts
        // exist. Row i reads "Khu i (n người)", and " *" marks the current zone.
        if (this.items == this.zoneRows && this.zoneRows.size() == 0 && counts != null) {
            for (int i = 0; i < counts.length; i++) {
                addChoice(this.zoneRows, "Khu " + i + " (" + counts[i] + " người)"
                        + (i == MapManager.zoneId ? " *" : ""), ZONE_CHOICE, i);
            }
        }
        int n = this.items.size();
        if (n == 0) {
            return;
        }
        // Each key flag is cleared on reading, so one press moves one row. The move wraps: with n
        // 5, up from 0 gives (0 + 4) % 5 = 4.
        if (GameCanvas.keys[2]) {
            GameCanvas.keys[2] = false;
            this.selected = (this.selected + n - 1) % n;
        }
        if (GameCanvas.keys[8]) {
            GameCanvas.keys[8] = false;
            this.selected = (this.selected + 1) % n;
        }
        // Fire is handled, then update returns, so the same frame's tap cannot choose a second
        // time.
        if (GameCanvas.keyStates[5]) {
            GameCanvas.keyStates[5] = false;
            onAction(SELECT, null);
            return;
        }
        // rows stays 0 until the first paint, so taps are ignored before then. The row is top +
        // offset / rowHeight: with top 3, boxY 40, rowHeight 16 and pointerY 75, it is 3 + 35 / 16
        // = 5.
        if (GameCanvas.pointerDown && GameCanvas.pointerReleased && this.rows > 0
                && GameCanvas.inArea(this.boxX, this.boxY, this.boxWidth, this.rows * this.rowHeight)) {
            int row = this.top + (GameCanvas.pointerY - this.boxY) / this.rowHeight;
            GameCanvas.pointerReleased = false;
            if (row >= 0 && row < n) {
                this.selected = row;
                onAction(SELECT, null);
            }
        }
    }

    /** The list: a title bar, then the rows that fit, the chosen one lit. */
    public void paint(GraphicsCanvas g) {
        TextDrawer font = TextDrawer.smallFont;
        int sw = GameCanvas.screenWidth;
        int sh = GameCanvas.screenHeight;
        // The row height follows the font and is recomputed every paint; update() uses the value
        // from the last paint.
        this.rowHeight = font.getHeight() + 6;
        int n = this.items.size();
        // Leaves 30 px and one title row, with at least one row: with 260 px above the menu bar
        // and rowHeight 20, (260 - 30) / 20 - 1 = 10 rows.
        int maxRows = Math.max(1, (sh - LayoutMetrics.menuBarHeight - 30) / this.rowHeight - 1);
        this.rows = Math.min(n, maxRows);
        // Scrolls the visible window just far enough to keep the selected row in view.
        if (this.selected < this.top) {
            this.top = this.selected;
        } else if (this.selected >= this.top + this.rows) {
            this.top = this.selected - this.rows + 1;
        }
        this.boxWidth = Math.min(200, sw - 20);
        this.boxX = (sw - this.boxWidth) / 2;
        // The height counts the title row on top of the list rows.
        int height = (this.rows + 1) * this.rowHeight;
        int y0 = Math.max(4, (sh - LayoutMetrics.menuBarHeight - height) / 2);
        this.boxY = y0 + this.rowHeight;
        // Clears any translation and clip left by earlier drawing, so the menu is drawn in screen
        // coordinates over the whole screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, sw, sh);
        g.setColor(UiRenderer.colorBgDark);
        g.fillRect(this.boxX, y0, this.boxWidth, height);
        g.setColor(UiRenderer.colorBorderDark);
        g.fillRect(this.boxX, y0, this.boxWidth, this.rowHeight);
        UiRenderer.drawFrameHighlight(this.boxX, y0, this.boxWidth, height, g);
        font.drawText(g, this.title, sw / 2, y0 + 3, TextDrawer.CENTER);
        for (int i = 0; i < this.rows; i++) {
            int index = this.top + i;
            int y = this.boxY + i * this.rowHeight;
            if (index == this.selected) {
                g.setColor(UiRenderer.colorBgBlue);
                g.fillRect(this.boxX + 2, y, this.boxWidth - 4, this.rowHeight);
            }
            MenuItem item = (MenuItem) this.items.elementAt(index);
            font.drawText(g, item.textId, this.boxX + 8, y + 3, TextDrawer.LEFT);
        }
        // "^" and "v" show that rows are hidden above or below the window.
        if (this.top > 0) {
            font.drawText(g, "^", this.boxX + this.boxWidth - 10, y0 + 3, TextDrawer.LEFT);
        }
        if (this.top + this.rows < n) {
            font.drawText(g, "v", this.boxX + this.boxWidth - 10, this.boxY + (this.rows - 1) * this.rowHeight + 3,
                    TextDrawer.LEFT);
        }
    }

    // =========================================================================================
    // Input form
    // =========================================================================================

    /**
     * A form of text fields (like the settings forms). OK hands the fields' texts, trimmed, to
     * the menu as action id (on the game loop); both commands go back to the game screen.
     */
    static final class InputForm extends Form implements CommandListener {
        /**
         * The FORM_ id that OK sends back to the menu.
         */
        private final int action;
        private final TextField[] fields;
        private final Command okCommand = new Command("OK", Command.OK, 1);
        private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

        InputForm(String title, int action, String[] labels, String[] values, int[] constraints) {
            super(title);
            this.action = action;
            this.fields = new TextField[labels.length];
            for (int i = 0; i < labels.length; i++) {
                // Each field holds at most 32 characters and uses its constraint (ANY or NUMERIC).
                this.fields[i] = new TextField(labels[i], values[i], 32, constraints[i]);
                append(this.fields[i]);
            }
            addCommand(this.okCommand);
            addCommand(this.cancelCommand);
            setCommandListener(this);
        }

        void show() {
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command == this.okCommand) {
                String[] values = new String[this.fields.length];
                for (int i = 0; i < values.length; i++) {
                    // Trimmed, so the FORM_ cases see "" for a field holding only blanks.
                    values[i] = this.fields[i].getString().trim();
                }
                // The answer goes to the menu singleton as a MenuItem, with the action id and the
                // values as data; the FORM_ cases cast that data to String[].
                new MenuItem(getTitle(), getInstance(), this.action, values).activate();
            }
            // OK and Hủy both return to GameScreen.screen; Hủy sends nothing to the menu.
            Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
        }
    }
}
