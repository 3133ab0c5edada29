package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto môn phái" from the in-game menu on Kiemkhach, at quest 16 step 1: it hunts the Rắn độc
 * (template 23) on map 63, then, at step 2, the Quạ đen (template 24) on map 47; the server's
 * quest state moves on with the kills, and past quest 16 the bot stops itself ("Xong ...").
 */
public class AutoFactionTest {

    @Test
    public void playsQuest16ToItsEndAndStops() throws Exception {
        TestGame.enterMap();
        PlayerState me = PlayerState.current();
        // This holds only if the server state for this account starts at quest 16 step 1.
        TestGame.await("quest 16 step 1", () -> me.taskIndex == 16 && me.mode.id == 1, 3000);
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_FACTION, null);
        AutoMenu.getInstance().onAction(AutoMenu.FACTION_CHOICE, new Integer(0));
        TestGame.await("the bot running", () -> GameClient.bot instanceof AutoFaction, 3000);
        TestGame.await("step 1 on map 63", () -> MapManager.mapId == 63, 20000);
        TestGame.await("step 2", () -> me.mode.id == 2, 30000);
        TestGame.await("step 2 on map 47", () -> MapManager.mapId == 47, 20000);
        // Nothing stops the bot here; it must stop itself past quest 16.
        TestGame.await("the bot stopping itself", () -> GameClient.bot == null, 30000);
        assertEquals(17, me.taskIndex);
        // The stop message goes to chat tab 3.
        assertTrue(ChatTabs.logFor(3).lines.contains("Xong Auto NV 20"));
    }
}
