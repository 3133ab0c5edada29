package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto Tà Thú" started in the village: it takes the task from NPC 25, goes to the task's map and
 * a zone that is a multiple of 5, kills the Tà thú (kind 3) until the goal, drinking HP potions
 * (ActionCooldown) below PlayerState.hpPercent, and stops by itself.
 */
public class AutoBeastHuntTest {

    @Test
    public void takesTheTaskKillsTheBeastsAndStops() throws Exception {
        TestGame.enterMap();
        // the recovery threshold (a setting): potions as soon as hp is not full
        PlayerState.hpPercent = 99;
        // Baseline of item 13, the small HP potion.
        final int potions = PlayerState.countItem(13);

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_AUTO, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_BEAST, null);
        assertTrue(GameClient.bot instanceof AutoBeastHunt);

        // Option 1 appears once the task has been taken from the NPC.
        TestGame.await("the Tà Thú task", () -> PlayerState.findOption(1) != null, 5000);
        Option task = PlayerState.findOption(1);
        // The task's map is read from its level field.
        TestGame.await("map 3, zone 5", () -> MapManager.mapId == task.level && MapManager.zoneId == 5, 10000);
        // Bình HP nhỏ (13, type 16)
        TestGame.await("an HP potion drunk", () -> PlayerState.countItem(13) < potions, 20000);
        TestGame.await("the bot done", () -> GameClient.bot == null, 40000);
        assertNotNull(PlayerState.findOption(1));
        // Done means the progress in max has reached the goal held in the task's kind field.
        assertEquals(task.kind, PlayerState.findOption(1).max);
        assertNull(GameClient.bot);
    }
}
