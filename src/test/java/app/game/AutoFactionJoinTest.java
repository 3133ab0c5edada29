package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto môn phái" on Tanthu (test6, acc.txt line 4), no class yet, at quest 9: with no faction
 * chosen the bot stops itself ("Hãy vào lớp!"); with "Phái Kiếm" it joins the class at the school
 * NPC of the village, wears the class weapon and goes on to the quest's hunting map 28.
 */
public class AutoFactionJoinTest {

    @Test
    public void joinsTheChosenClassOrStopsWithoutOne() throws Exception {
        TestGame.start("4");
        TestGame.press(-6);
        TestGame.await("language screen", () -> GameCanvas.currentScreen instanceof LanguageScreen, 5000);
        TestGame.press(-5);
        TestGame.await("the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME && MapManager.mapId == 1, 20000);
        PlayerState me = PlayerState.current();
        TestGame.await("quest 9", () -> me.taskIndex == 9, 3000);
        // jobId 0 means no class yet; both runs below start from this.
        assertEquals(0, me.job.jobId);

        // Faction row 0 means none, so the bot must stop itself.
        start(0);
        TestGame.await("no faction: the bot stopping itself", () -> GameClient.bot == null, 5000);
        assertTrue(ChatTabs.logFor(3).lines.contains("Hãy vào lớp!"));
        // The stop leaves the class unchanged.
        assertEquals(0, me.job.jobId);

        start(1);
        TestGame.await("the bot running", () -> GameClient.bot instanceof AutoFaction, 3000);
        TestGame.await("class Kiếm", () -> me.job.jobId == 1, 10000);
        // Slot 1 holds the weapon, which must be item 94.
        TestGame.await("the class weapon worn", () -> me.equipment[1] != null && me.equipment[1].item.id == 94, 10000);
        TestGame.await("on to map 28", () -> MapManager.mapId == 28, 15000);
        // After joining, the quest is at step 1.
        assertEquals(1, me.mode.id);
        // The bot does not stop by itself here, so it is stopped explicitly.
        AutoMenu.getInstance().onAction(AutoMenu.STOP, null);
    }

    /** Menu, "Auto môn phái", then the faction row (0: none). */
    private static void start(int faction) {
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_FACTION, null);
        AutoMenu.getInstance().onAction(AutoMenu.FACTION_CHOICE, new Integer(faction));
    }
}
