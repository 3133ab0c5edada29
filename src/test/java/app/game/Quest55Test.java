package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto NV 55" from the in-game menu: Kiemkhach (140 of the 150 Nấm linh chi) travels from the
 * village to map 24 through the maps and the gate keeper of the client's map table, uses the
 * basket (219) at (365, 335) once per mushroom gained, and stops itself with "Xong!" at 150.
 */
public class Quest55Test {

    @Test
    public void travelsGathersTo150AndStops() throws Exception {
        TestGame.enterMap();
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.QUEST_55, null);
        TestGame.await("the bot running", () -> GameClient.bot instanceof AutoQuest55Task, 3000);
        TestGame.await("map 24", () -> MapManager.mapId == 24, 20000);
        TestGame.await("the bot stopping itself", () -> GameClient.bot == null, 30000);
        // Exactly 150 of item 220; the basket 219 is kept, one of it.
        assertEquals(150, PlayerState.countItem(220));
        assertEquals(1, PlayerState.countItem(219));
        // The bot stops on the basket's spot.
        assertEquals(365, PlayerState.current().x);
        assertEquals(335, PlayerState.current().y);
        assertTrue(ChatTabs.logFor(3).lines.contains("Xong!"));
    }
}
