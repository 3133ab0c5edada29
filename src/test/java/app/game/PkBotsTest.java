package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The PK bots from the in-game menu. The user stands next to the players the stand-in plays in
 * Rừng Trúc (map 2: Hắc Y and Sát Thủ in PK mode, Tiều Phu peaceful, x 210/240/270) and sets the
 * PK spot there; each bot is then started away from the spot. One program run, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PkBotsTest {
    /**
     * The spot lies between Hắc Y (210) and Sát Thủ (240), and every bot test below requires the
     * player to end at exactly this x.
     */
    static final int SPOT_X = 235;
    /**
     * Read in map 1 but compared in map 2 by atSpot, so both maps must share this ground height.
     */
    static int groundY;

    @BeforeClass
    public static void setPkSpot() throws Exception {
        TestGame.enterMap();
        groundY = PlayerState.current().y;
        assertTrue(MapManager.goMap(2));
        PlayerState.walkTo(SPOT_X, groundY);
        // The spot is set only once all three players are up, so the first test starts with them
        // present.
        TestGame.await("the three players", () -> alive("Hắc Y") && alive("Sát Thủ") && alive("Tiều Phu"), 5000);
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.PK_SPOT, null);
        assertEquals(2, Config.homeMap);
        assertEquals(SPOT_X, Config.homeX);
        // kept in the record store: read back as the next run does
        Config.homeMap = -1;
        Config.homeX = -1;
        // Both were cleared to -1 first, so only a value read back from the record store can pass
        // the asserts below.
        Config.load();
        assertEquals(2, Config.homeMap);
        assertEquals(SPOT_X, Config.homeX);
        // Loading must also leave targetX on the spot.
        assertEquals(SPOT_X, Config.targetX);
    }

    /** AutoPkTask hits everyone at the spot until exp is more than 15% below zero, then resumes. */
    @Test
    public void a_autoPkKillsAtTheSpotThenResumesTheBotThatRan() throws Exception {
        // Each bot is started from map 1, so it has to travel to map 2 by itself.
        assertTrue(MapManager.goMap(1));
        menu(AutoMenu.AUTO_ATTACK, null);
        // Kept before AUTO_PK replaces it: AutoPkTask must hand back this same instance, not a new
        // AutoAttack.
        CombatBot resumed = GameClient.bot;
        assertTrue(resumed instanceof AutoAttack);
        menu(AutoMenu.AUTO_PK, null);
        assertTrue(GameClient.bot instanceof AutoPkTask);
        atSpot("AutoPkTask");
        TestGame.await("role 3 (PK)", () -> PlayerState.current().role == 3, 5000);
        // kills cost 5%, 10%, 15% of the level's exp: the third kill ends the round
        TestGame.await("all three killed", () -> dead("Hắc Y") && dead("Sát Thủ") && dead("Tiều Phu"), 20000);
        TestGame.await("the saved bot back", () -> GameClient.bot == resumed, 5000);
        // Exactly one round has ended.
        assertEquals(1, GameClient.doneCount);
        // Integer percent of the level's max hp, for example 200 * 100 / 1000 = 20 passes, while
        // 151 * 100 / 1000 = 15 fails.
        assertTrue(PlayerState.current().petHp * 100 / ActorList.maxHpByLevel[PlayerState.current().level] > 15);
        TestGame.await("role 0 again", () -> PlayerState.current().role == 0, 3000);
        menu(AutoMenu.STOP, null);
    }

    /** AttackPkTask hits only the players in PK mode near the spot. */
    @Test
    public void b_attackPkKillsOnlyThePkPlayers() throws Exception {
        assertTrue(MapManager.goMap(1));
        menu(AutoMenu.ATTACK_PK, null);
        assertTrue(GameClient.bot instanceof AttackPkTask);
        atSpot("AttackPkTask");
        // The players killed in test a respawn first; each kill is awaited in this order.
        TestGame.await("Hắc Y back", () -> alive("Hắc Y"), 15000);
        TestGame.await("Hắc Y killed", () -> dead("Hắc Y"), 15000);
        TestGame.await("Sát Thủ back", () -> alive("Sát Thủ"), 15000);
        TestGame.await("Sát Thủ killed", () -> dead("Sát Thủ"), 15000);
        TestGame.await("Tiều Phu back", () -> alive("Tiều Phu"), 15000);
        // A further second with Tiều Phu back in reach, so any hit on him would show in his hp.
        Thread.sleep(1000);
        PlayerState peaceful = Sleeper.findByName("Tiều Phu");
        assertEquals("the peaceful player is left alone", peaceful.maxHp, peaceful.hp);
        // This bot never left role 0 to fight.
        assertEquals(0, PlayerState.current().role);
        menu(AutoMenu.STOP, null);
    }

    /** WaitPkTask goes to the spot and holds it. */
    @Test
    public void c_waitPkHoldsTheSpot() throws Exception {
        // Moves off the spot in whichever map test b left the player.
        PlayerState.walkTo(700, groundY);
        menu(AutoMenu.WAIT_PK, null);
        assertTrue(GameClient.bot instanceof WaitPkTask);
        atSpot("WaitPkTask");
        // After two seconds the player must still stand exactly on the spot with the bot still
        // running.
        Thread.sleep(2000);
        assertEquals(SPOT_X, PlayerState.current().x);
        assertTrue(GameClient.bot instanceof WaitPkTask);
        menu(AutoMenu.STOP, null);
    }

    /**
     * AttackPlayerTask in its PK-list mode: it picks the listed (peaceful) player, switches to PK
     * mode to hit him, and back to peaceful once he is dead.
     */
    @Test
    public void d_attackPlayerKillsTheListedPlayer() throws Exception {
        // Tiều Phu is peaceful, so only the list makes him a target.
        addToPkList("Tiều Phu");
        assertTrue(PkListMenu.containsName("Tiều Phu"));
        TestGame.await("Tiều Phu alive", () -> alive("Tiều Phu"), 15000);
        menu(AutoMenu.ATTACK_PLAYER, null);
        // Choice 2 selects the PK-list mode described above.
        menu(AutoMenu.PLAYER_MODE_CHOICE, new Integer(2));
        assertTrue(GameClient.bot instanceof AttackPlayerTask);
        TestGame.await("Tiều Phu targeted", () -> PlayerState.current().targetPlayer != null
                && "Tiều Phu".equals(PlayerState.current().targetPlayer.name), 5000);
        TestGame.await("role 3 (PK)", () -> PlayerState.current().role == 3, 5000);
        TestGame.await("Tiều Phu killed", () -> dead("Tiều Phu"), 20000);
        TestGame.await("no target and role 0 again", () -> PlayerState.current().targetPlayer == null
                && PlayerState.current().role == 0, 5000);
        // The exact class: the bot keeps running after the kill and is not swapped for another
        // one.
        assertSame(AttackPlayerTask.class, GameClient.bot.getClass());
        menu(AutoMenu.STOP, null);
    }

    /** The same mode with the listed player out of reach (228 px away): the bot walks to him. */
    @Test
    public void e_attackPlayerWalksToTheListedPlayerOutOfReach() throws Exception {
        TestGame.await("Tiều Phu back", () -> alive("Tiều Phu"), 15000);
        // 228 px to his right, so he starts out of reach; reach here is the basic skill's screenX.
        int farX = Sleeper.findByName("Tiều Phu").x + 228;
        PlayerState.walkTo(farX, groundY);
        assertEquals(farX, PlayerState.current().x);
        menu(AutoMenu.ATTACK_PLAYER, null);
        menu(AutoMenu.PLAYER_MODE_CHOICE, new Integer(2));
        TestGame.await("walked into reach of Tiều Phu", () -> Math.abs(PlayerState.current().x
                - Sleeper.findByName("Tiều Phu").x) <= PlayerState.current().basicSkill.screenX, 10000);
        TestGame.await("Tiều Phu killed", () -> dead("Tiều Phu"), 20000);
        menu(AutoMenu.STOP, null);
    }

    private static void menu(int id, Object data) {
        // The menu is opened only when it is closed, so this works whether or not a previous
        // action left it open.
        if (!AutoMenu.isOpen()) {
            ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        }
        AutoMenu.getInstance().onAction(id, data);
    }

    private static void atSpot(String bot) throws InterruptedException {
        // Being at the spot means map 2, zone Config.pkMap, exact x and the ground y.
        TestGame.await(bot + " at the PK spot", () -> MapManager.mapId == 2 && MapManager.zoneId == Config.pkMap
                && PlayerState.current().x == SPOT_X && PlayerState.current().y == groundY, 20000);
    }

    private static boolean alive(String name) {
        PlayerState p = Sleeper.findByName(name);
        // Status 14 counts as dead even with hp left; a name not found is neither alive nor dead.
        return p != null && p.hp > 0 && p.status != 14;
    }

    private static boolean dead(String name) {
        PlayerState p = Sleeper.findByName(name);
        return p != null && (p.hp <= 0 || p.status == 14);
    }

    /** Danh sách PK: Thêm, the name, OK, Xong, as the user does. */
    private static void addToPkList(String name) throws Exception {
        menu(AutoMenu.PK_LIST, null);
        PkListMenu list = PkListMenu.getInstance();
        // The list's commands are private fields, so they are read by reflection and passed
        // straight to its listener.
        list.commandAction(command(list, "addCommand"), null);
        javax.microedition.lcdui.Display display = lib.Display.getDisplay(GameMidlet.instance);
        // The name form is ready only when its first item is a TextField.
        TestGame.await("the name form", () -> display.getCurrent() instanceof javax.microedition.lcdui.Form
                && ((javax.microedition.lcdui.Form) display.getCurrent()).size() > 0
                && ((javax.microedition.lcdui.Form) display.getCurrent()).get(0) instanceof javax.microedition.lcdui.TextField, 5000);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(name);
        // OK takes the name, then Xong closes the list.
        list.commandAction(command(list, "okCommand"), null);
        list.commandAction(command(list, "doneCommand"), null);
    }

    private static javax.microedition.lcdui.Command command(PkListMenu list, String field) throws Exception {
        java.lang.reflect.Field f = PkListMenu.class.getDeclaredField(field);
        f.setAccessible(true);
        return (javax.microedition.lcdui.Command) f.get(list);
    }
}
