package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * TradeTask from the in-game menu: it walks to the player named, trades away every unlocked item
 * of the type given (a second player, PeerClient, accepts and locks some money), then stops.
 */
public class TradeTaskTest {

    @Test
    public void givesEveryItemOfTheTypeToThePlayerNamedThenStops() throws Exception {
        TestGame.enterMap();
        PeerClient peer = new PeerClient();
        peer.acceptTrades = true;
        peer.offerMoney = 120;
        peer.enter("test2", "123456");
        // The trade partner must be in sight first, since the task finds it by name.
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);
        // Counts and gold are taken before the trade, so the checks below hold whatever the
        // accounts already had.
        int small = peer.count(13);
        int large = peer.count(14);
        int peerGold = peer.gold;
        int myGold = goldOf("Kiemkhach");

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.TRADE, null);
        TestGame.submitForm("Cungthu", "16");
        TestGame.await("TradeTask running", () -> GameClient.bot instanceof TradeTask, 5000);
        TestGame.await("TradeTask stopping itself", () -> GameClient.bot == null, 20000);

        // the two stacks of hp potions (type 16: 20 small, 5 large) changed hands in one trade
        TestGame.await("the peer's bag", () -> peer.count(13) == small + 20 && peer.count(14) == large + 5, 3000);
        assertEquals(1, peer.tradesDone);
        assertEquals(0, GameClient.countItemsOfType(16));
        assertEquals(peerGold - 120, peer.gold);
        assertEquals(myGold + 120, goldOf("Kiemkhach"));
        peer.close();
    }

    /** The character's gold as the stand-in's operator command "who" reports it. */
    static int goldOf(String name) {
        for (String line : TestGame.gameServer.command("who").split("\n")) {
            // The trailing space keeps a longer name that starts with this one from matching.
            if (line.contains("/" + name + " ")) {
                // " gold " is 6 characters, so a line ending "gold 350" gives 350.
                return Integer.parseInt(line.substring(line.indexOf(" gold ") + 6).trim());
            }
        }
        throw new AssertionError(name + " is not online");
    }
}
