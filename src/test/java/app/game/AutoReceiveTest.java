package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * AutoReceive from the in-game menu takes what another player (PeerClient) on the priority list
 * trades to it: it locks an empty offer, waits for the partner's offer, confirms, and goes on
 * waiting for the next trade. (Whom the invites are accepted from: InviteListsTest.)
 */
public class AutoReceiveTest {

    @Test
    public void receivesTheItemsAndMoneyAPriorityNameTrades() throws Exception {
        TestGame.enterMap();
        PeerClient peer = new PeerClient();
        peer.enter("test2", "123456");
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);
        // Trades are taken only from names on the priority list.
        InviteListsTest.addName(AutoMenu.PRIORITY_LIST, "Danh sách ưu tiên", "Cungthu");
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.RECEIVE, null);
        TestGame.await("AutoReceive running", () -> GameClient.bot instanceof AutoReceive, 5000);

        int rice = PlayerState.countItem(275);
        int hats = PlayerState.countItem(110);
        int gold = TradeTaskTest.goldOf("Kiemkhach");
        // Slots are looked up on the peer, since its inventory order is its own.
        peer.offerSlots = new int[] {peer.slotOf(275), peer.slotOf(110)};
        peer.offerMoney = 300;
        peer.inviteToTrade(PlayerState.current().id);
        TestGame.await("the trade done", () -> peer.tradesDone == 1, 15000);
        // Rice arrives as three and the peer is left with none, so the whole stack moves.
        TestGame.await("the items received", () -> PlayerState.countItem(275) == rice + 3
                && PlayerState.countItem(110) == hats + 1, 3000);
        assertEquals(gold + 300, TradeTaskTest.goldOf("Kiemkhach"));
        assertEquals(0, peer.count(275));
        // Still running after the trade, waiting for the next one.
        assertTrue(GameClient.bot instanceof AutoReceive);
        peer.close();
    }
}
