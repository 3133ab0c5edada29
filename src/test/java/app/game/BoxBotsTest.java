package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The box bots from the in-game menu, at the box keeper (NPC 5) of the home map: "Cất đồ"
 * (StoreItemsTask) puts the items of a type into the box, "Lấy đồ" (AutoLoot) takes back the
 * items of one id, or all with no id; each stops itself after one pass.
 */
public class BoxBotsTest {

    @Test
    public void storesATypeThenTakesBackOneIdThenAll() throws Exception {
        TestGame.enterMap();
        // Integer.MIN_VALUE counts every slot, so this waits until the box has arrived with
        // something in it. The stones are counted only after that.
        TestGame.await("the box", () -> boxCount(Integer.MIN_VALUE) > 0, 5000);
        int stones = boxCount(10);
        assertEquals(3, PlayerState.countItem(275));
        assertEquals(3, PlayerState.countItem(276));

        run(AutoMenu.STORE, "18", StoreItemsTask.class);
        TestGame.await("the food stored", () -> boxCount(275) == 3 && boxCount(276) == 3, 3000);
        assertEquals(0, GameClient.countItemsOfType(18));
        Npc keeper = ActorList.findNpc(5);
        // The store pass walks to the keeper first, so the character ends within 22 pixels of NPC
        // 5 on x.
        assertTrue(Math.abs(keeper.x - PlayerState.current().x) <= 22);

        run(AutoMenu.LOOT, "275", AutoLoot.class);
        TestGame.await("275 back in the bag", () -> PlayerState.countItem(275) == 3, 3000);
        assertEquals(0, boxCount(275));
        assertEquals(3, boxCount(276));

        // An empty id makes AutoLoot take back everything left in the box.
        run(AutoMenu.LOOT, "", AutoLoot.class);
        TestGame.await("the box emptied", () -> boxCount(Integer.MIN_VALUE) == 0, 3000);
        assertEquals(3, PlayerState.countItem(276));
        // Every stone counted in the box at the start lands in the bag, on top of the 5 expected
        // there.
        assertEquals(stones + 5, PlayerState.countItem(10));
    }

    /** Menu entry -> its form -> OK; the bot runs and stops itself. */
    private static void run(int menuId, String input, Class<?> bot) throws Exception {
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(menuId, null);
        TestGame.submitForm(input);
        TestGame.await(bot.getSimpleName() + " running", () -> bot.isInstance(GameClient.bot), 5000);
        TestGame.await(bot.getSimpleName() + " stopping itself", () -> GameClient.bot == null, 10000);
    }

    /** How many of that template the box holds (Integer.MIN_VALUE: of all). */
    private static int boxCount(int templateId) {
        ActionSlot[] box = PlayerState.current().box;
        int n = 0;
        // The box is null until the server sends it, and empty slots are null. Both count 0.
        for (int i = 0; box != null && i < box.length; i++) {
            if (box[i] != null && (templateId == Integer.MIN_VALUE || box[i].item.id == templateId)) {
                n += box[i].count;
            }
        }
        return n;
    }
}
