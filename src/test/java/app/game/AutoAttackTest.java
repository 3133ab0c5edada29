package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Tự đánh" chosen with the keys in the in-game menu: it kills the monster at its spot and picks
 * up the drops; after a death it comes back to its spot and goes on; "Dừng auto" stops it. With
 * the filter on "Vứt tại chỗ" the low equipment is dropped and left lying.
 */
public class AutoAttackTest {

    @Test
    public void killsPicksUpResumesAfterDeathAndStops() throws Exception {
        TestGame.enterMap();
        assertTrue(MapManager.goMap(2));
        TestGame.await("map 2", () -> MapManager.mapId == 2, 10000);
        PlayerState me = PlayerState.current();
        int spotX = me.x;

        // Menu > Cài đặt > Lọc đồ > "Vứt tại chỗ"
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_SETTINGS, null);
        AutoMenu.getInstance().onAction(AutoMenu.ITEM_FILTER, null);
        AutoMenu.getInstance().onAction(AutoMenu.FILTER_MODE_CHOICE, Integer.valueOf(0));
        assertEquals(0, FilterController.getMode());
        assertFalse(AutoMenu.isOpen());

        // Menu > Auto > Tự đánh, with the keys
        TestGame.press(-6);
        TestGame.press(-5);
        TestGame.press(-5);
        assertTrue(GameClient.bot instanceof AutoAttack);
        assertEquals("Tự đánh", GameClient.bot.toString());

        // yên picked up go to the gold (SELF_INFO, PlayerState.capacity)
        final int gold = me.capacity;
        TestGame.await("a kill and its yên picked up", () -> PlayerState.current().capacity > gold, 60000);
        // the hat (Nón vải, level 1) the filter dropped stays on the ground
        TestGame.await("the hat dropped", () -> GameClient.findItem(110) == null, 5000);

        // off the bottom of the map: a fall kills, the character is back in the village
        PlayerState.moveTo(me.x, MapManager.mapPixelHeight);
        TestGame.await("the village after the death", () -> MapManager.mapId == 1, 10000);
        TestGame.await("back at the spot", () -> MapManager.mapId == 2 && me.hp > 0
                && Math.abs(PlayerState.current().x - spotX) <= 60, 15000);
        final int gold2 = PlayerState.current().capacity;
        TestGame.await("killing again", () -> PlayerState.current().capacity > gold2, 60000);
        assertNull(GameClient.findItem(110));

        // Menu > Dừng auto
        TestGame.press(-6);
        TestGame.press(-2);
        TestGame.press(-5);
        assertNull(GameClient.bot);
    }
}
