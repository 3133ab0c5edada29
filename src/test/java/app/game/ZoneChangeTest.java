package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Zone change from the in-game menu ("Chuyển khu"): the list shows the zones with their players,
 * and the chosen one runs MoveSyncTask, which walks to the zone keeper and asks for the zone. A
 * second change right after it is refused by the server's wait, with its message.
 */
public class ZoneChangeTest {

    @Test
    public void theMenuChangesZoneAtTheKeeperAndASecondChangeMustWait() throws Exception {
        TestGame.enterMap();
        PlayerState me = PlayerState.current();
        PlayerState keeper = ActorList.findPlayerByType(13);
        // The character starts away from the keeper, so the equal x below shows MoveSyncTask
        // walked there.
        assertTrue(Math.abs(keeper.x - me.x) > 22);

        chooseZone(1);
        TestGame.await("zone 1", () -> MapManager.zoneId == 1, 15000);
        assertEquals(keeper.x, me.x);

        chooseZone(2);
        ChatLog system = ChatTabs.logFor(3);
        TestGame.await("the refusal", () -> system.lines.toString().contains("Hãy chờ"), 15000);
        // The refused change leaves the zone as it was.
        assertEquals(1, MapManager.zoneId);
    }

    /** Menu (left soft key), down to "Chuyển khu", then the zone's row once the counts came. */
    private static void chooseZone(int zone) throws Exception {
        TestGame.press(-6);
        TestGame.await("the menu", AutoMenu::isOpen, 3000);
        // At most 10 presses, so a menu lacking the row cannot hang the test.
        for (int i = 0; i < 10 && !"Chuyển khu".equals(selectedRow()); i++) {
            TestGame.press(-2);
        }
        TestGame.press(-5);
        TestGame.await("the zone counts", () -> ActorList.zoneCounts != null, 5000);
        Thread.sleep(200);
        // The first row is zone 0, so zone presses down reach that zone's row.
        for (int i = 0; i < zone; i++) {
            TestGame.press(-2);
        }
        TestGame.press(-5);
    }

    /**
     * Reads AutoMenu's private fields by name, so renaming items or selected breaks this at run
     * time.
     */
    private static String selectedRow() throws ReflectiveOperationException {
        AutoMenu menu = AutoMenu.getInstance();
        java.lang.reflect.Field items = AutoMenu.class.getDeclaredField("items");
        java.lang.reflect.Field selected = AutoMenu.class.getDeclaredField("selected");
        items.setAccessible(true);
        selected.setAccessible(true);
        return ((MenuItem) ((java.util.Vector<?>) items.get(menu)).elementAt(selected.getInt(menu))).textId;
    }
}
