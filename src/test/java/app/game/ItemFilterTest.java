package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The filter on "Bán ở trường/làng" (chosen in the menu) with a nearly full bag (test5): the
 * massacre goes back to the village (a fall, then the respawn), sells there the low equipment
 * SellDecision rejects, locked or not, and goes back to its spot.
 */
public class ItemFilterTest {

    @Test
    public void fullBagReturnsToTheVillageSellsAndGoesBack() throws Exception {
        TestGame.enterMap("3");
        // The cave keeper, NPC 0, is in sight before the trip to map 91.
        TestGame.await("the cave keeper in sight", () -> ActorList.findNpc(0) != null, 5000);
        assertTrue(MapManager.goMap(91));
        TestGame.await("the cave", () -> MapManager.mapId == 91, 10000);
        TestGame.await("monsters in sight", () -> ActorList.monsters.size() > 0, 5000);
        // At most 4 free slots is the nearly full bag that sends the bot home.
        assertTrue(GameClient.freeSlots() <= 4);

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_SETTINGS, null);
        AutoMenu.getInstance().onAction(AutoMenu.ITEM_FILTER, null);
        // Mode 1 is the village sell; it is also saved under "filterMode".
        AutoMenu.getInstance().onAction(AutoMenu.FILTER_MODE_CHOICE, Integer.valueOf(1));
        assertEquals(1, FilterController.getMode());
        assertEquals(1, ConfigStore.readInt("filterMode"));

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_AUTO, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_MASSACRE, null);
        assertTrue(GameClient.bot instanceof AutoMassacre);

        TestGame.await("the village", () -> MapManager.mapId == 1, 10000);
        TestGame.await("the low equipment sold", () -> GameClient.findItem(100) == null
                && GameClient.findItem(140) == null && GameClient.findItem(121) == null, 10000);
        // 40 s covers the fall, the respawn, the selling and the walk back.
        TestGame.await("back in the cave", () -> MapManager.mapId == 91, 40000);
        assertFalse(FilterController.isReturning());
        // More than 15 free slots shows the sale emptied the bag, not just one slot.
        assertTrue(GameClient.freeSlots() > 15);
        assertNull(GameClient.findItem(110));
        assertTrue(GameClient.bot instanceof AutoMassacre);
    }
}
