package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto NV 53" from the in-game menu: Kiemkhach (93 of the 99 Lá bùa cổ) travels to map 42 (road
 * guide, then portals), picks up the charm lying at each of the two spots from its waypoints,
 * changes zone after each round, and stops itself with "Xong!" at 99.
 */
public class Quest53Test {

    @Test
    public void travelsCollectsTo99AcrossZonesAndStops() throws Exception {
        TestGame.enterMap();
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.QUEST_53, null);
        TestGame.await("the bot running", () -> GameClient.bot instanceof AutoQuest53Task, 3000);
        TestGame.await("map 42", () -> MapManager.mapId == 42, 20000);
        // The zone on arrival; the bot must change it at least once before it finishes.
        int firstZone = MapManager.zoneId;
        TestGame.await("the next zone", () -> MapManager.zoneId != firstZone, 20000);
        TestGame.await("the bot stopping itself", () -> GameClient.bot == null, 30000);
        // The run ends at exactly 99 of item 347, still in map 42.
        assertEquals(99, PlayerState.countItem(347));
        assertEquals(42, MapManager.mapId);
        assertTrue(ChatTabs.logFor(3).lines.contains("Xong!"));
    }
}
