package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The item repeaters from the in-game menu: "Dùng vật phẩm N lần" uses an item N times
 * (RepeatActionRunner) or, with no N, as many times as its stack holds (TimedActionThread);
 * "ActionLoop" picks the first option of NPC 30 (the cook of the home map) N times.
 */
public class ItemRepeatTest {

    @Test
    public void usesAnItemNTimesOrTheWholeStackAndLoopsTheNpcOption() throws Exception {
        TestGame.enterMap();
        assertEquals(3, PlayerState.countItem(276));
        assertEquals(2, PlayerState.countItem(257));

        open(AutoMenu.REPEAT_ITEM);
        // 276 used twice from a stack of 3 leaves 1.
        TestGame.submitForm("276", "2", "200");
        TestGame.await("276 used twice", () -> PlayerState.countItem(276) == 1, 5000);
        // An empty queue means the runner is done. The count is checked again then, to catch a
        // third use.
        TestGame.await("the runner done", () -> GameClient.getQueueSize() == 0, 3000);
        assertEquals(1, PlayerState.countItem(276));
        assertEquals(2, Settings.maxRepeats);

        open(AutoMenu.REPEAT_ITEM);
        // No N: the whole stack of 2 is used.
        TestGame.submitForm("257", "", "200");
        TestGame.await("the stack of 257 used up", () -> PlayerState.countItem(257) == 0, 5000);
        TestGame.await("the thread done", () -> GameClient.getQueueSize() == 0, 3000);

        int rice = PlayerState.countItem(275);
        int gold = TradeTaskTest.goldOf("Kiemkhach");
        open(AutoMenu.ACTION_LOOP);
        TestGame.submitForm("3");
        TestGame.await("three rounds", () -> PlayerState.countItem(275) == rice + 3, 5000);
        // A second's wait shows no fourth round follows the third.
        Thread.sleep(1000);
        assertEquals(rice + 3, PlayerState.countItem(275));
        // Each round costs 50 gold: 3 rounds take 150.
        assertEquals(gold - 3 * 50, TradeTaskTest.goldOf("Kiemkhach"));
    }

    private static void open(int menuId) {
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(menuId, null);
    }
}
