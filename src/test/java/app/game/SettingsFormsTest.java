package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Every settings form of the in-game menu opens, saves and gives the game screen back; what was
 * saved is in the record stores, still there after the next start's way from the first screen, and
 * the start's loader (Sleeper.init) reads it back.
 */
public class SettingsFormsTest {

    @Test
    public void eachFormSavesToItsStoreAndTheStartLoadsIt() throws Exception {
        TestGame.enterMap();

        BuffReviveTest.open(AutoMenu.BUFF_SETTINGS, "Auto buff");
        TestGame.select("Mục tiêu:", 1, true);
        TestGame.submitForm("Cungthu");
        backInGame();

        BuffReviveTest.open(AutoMenu.GROUP_SETTINGS, "Auto nhóm");
        TestGame.submitForm("Cungthu", "Daosi");
        backInGame();

        // an ON time twelve hours away, so that it does not fire now
        String later = (AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) + 12) % 24 + ":30";
        // With a Vietnam hour of 14, later is "2:30" (no zero padding).
        BuffReviveTest.open(AutoMenu.ON_OFF_SETTINGS, "Auto On-Off");
        TestGame.select("Auto On/Off", 0, true);
        // The OFF field is left empty.
        TestGame.submitForm(later, "");
        backInGame();

        BuffReviveTest.open(AutoMenu.SKILL_SETTINGS, "Cài đặt Skill");
        TestGame.select("Bật auto skill", 0, true);
        TestGame.submitForm("5", "7");
        backInGame();

        InviteListsTest.addName(AutoMenu.BLOCK_LIST, "Danh sách chặn lời mời", "Hắc Y");
        InviteListsTest.addName(AutoMenu.PK_LIST, "Danh sách PK", "Sát Thủ");
        InviteListsTest.addName(AutoMenu.PRIORITY_LIST, "Danh sách ưu tiên", "Tiều Phu");

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.KEEP_CONNECTION, null);
        assertTrue(GameClient.keepConnection);

        // the next start's way from the first screen: the language kept, no language choice (and its wipe)
        new MainMenu().enter();
        TestGame.press(-6);
        // Either screen counts, since auto-login may already have passed the login screen.
        TestGame.await("the login or character screen",
                () -> GameCanvas.currentScreen instanceof Config2 || GameCanvas.currentScreen instanceof AudioManager, 5000);

        // as a new start: nothing in memory, the loader reads the stores
        GameClient.buffEnabled = true;
        // This and the line above set values opposite to the saved ones, so each assert below can
        // pass only through the loader.
        GameClient.targetMode = 0;
        GameClient.targetName = "";
        GameClient.memberNames.removeAllElements();
        GameClient.onScheduleOn = false;
        GameClient.onTimes = new int[0];
        GameClient.onMinutes = new int[0];
        SkillSettingsForm.autoSkillEnabled = false;
        SkillSettingsForm.skillIds = new int[] {-1, -1, -1, -1, -1};
        GameClient.keepConnection = false;
        // ConfigStore's private cache would otherwise answer from memory; clearing it makes the
        // loader read the stores.
        java.lang.reflect.Field cache = ConfigStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Hashtable<?, ?>) cache.get(null)).clear();
        Sleeper.init();

        assertEquals(false, GameClient.buffEnabled);
        assertEquals(1, GameClient.targetMode);
        assertEquals("Cungthu", GameClient.targetName);
        assertEquals(2, GameClient.memberNames.size());
        assertEquals("Daosi", GameClient.memberNames.elementAt(1));
        assertTrue(GameClient.onScheduleOn);
        assertEquals(GameClient.parseTimes(later)[0], GameClient.onTimes[0]);
        assertTrue(SkillSettingsForm.autoSkillEnabled);
        assertArrayEquals(new int[] {5, 7, -1, -1, -1}, SkillSettingsForm.skillIds);
        assertTrue(GameClient.keepConnection);
        // Each list is kept in record 1 as names, each followed by "-".
        assertEquals("Hắc Y-", record("blockList"));
        assertEquals("Sát Thủ-", record("pkList"));
        assertEquals("Tiều Phu-", record("grList"));
    }

    private static void backInGame() throws InterruptedException {
        TestGame.await("the game screen", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent() == GameScreen.screen, 3000);
    }

    /** Record 1 of the list's store, as its form keeps it. */
    private static String record(String store) throws Exception {
        // Record 1 of the store, decoded as UTF-8.
        return new String(lib.RecordStore.cpenRecordStore(store, false).getRecord(1), "UTF-8");
    }
}
