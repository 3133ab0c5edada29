package app.game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The priority and block lists from the in-game menu, applied to the duel, party and trade
 * invites of another player (PeerClient): unlisted names are refused, priority names accepted,
 * and a blocked name is refused even when it is on the priority list too, until unblocked.
 */
public class InviteListsTest {
    /**
     * The text the inviter gets. It is counted, not just looked for, since every refusal repeats
     * it.
     */
    static final String REFUSED = "Kiemkhach đã từ chối lời mời.";

    @Test
    public void invitesFollowThePriorityAndBlockLists() throws Exception {
        TestGame.enterMap();
        PeerClient other = new PeerClient();
        other.enter("test2", "123456");
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);
        int me = PlayerState.current().id;

        other.invite(PeerClient.DUEL_INVITE, me);
        // Cungthu is on no list yet, so the duel is refused.
        awaitRefusals(other, 1);

        addName(AutoMenu.PRIORITY_LIST, "Danh sách ưu tiên", "Cungthu");
        other.invite(PeerClient.DUEL_INVITE, me);
        TestGame.await("the duel accepted", () -> other.infos.contains("Kiemkhach nhận lời tỉ thí."), 3000);
        // The accepted duel pairs the two: partyId becomes the other's id.
        TestGame.await("paired for the duel", () -> PlayerState.current().partyId == other.id, 3000);
        other.invite(PeerClient.PARTY_INVITE, me);
        TestGame.await("the party", () -> ActorList.party.size() == 2, 3000);

        addName(AutoMenu.BLOCK_LIST, "Danh sách chặn lời mời", "Cungthu");
        other.invite(PeerClient.TRADE_INVITE, me);
        // Cungthu is now on both lists; the block wins, giving the second refusal.
        awaitRefusals(other, 2);
        assertFalse(ActorList.tradeOpen);

        // unblocked (Xóa, once more on the empty list, Xong): the priority list counts again
        BuffReviveTest.open(AutoMenu.BLOCK_LIST, "Danh sách chặn lời mời");
        // The first Xóa removes Cungthu; the second, on the empty list, must change nothing.
        TestGame.choose("Xóa");
        TestGame.choose("Xóa");
        TestGame.choose("Xong");
        other.invite(PeerClient.TRADE_INVITE, me);
        TestGame.await("the trade open", () -> ActorList.tradeOpen, 3000);
        other.close();
    }

    private static void awaitRefusals(PeerClient other, int n) throws InterruptedException {
        TestGame.await(n + " refusals", () -> count(other, REFUSED) == n, 3000);
    }

    private static int count(PeerClient other, String text) {
        // Iterating a synchronizedList needs its lock, since the reader thread adds while this
        // counts.
        synchronized (other.infos) {
            int n = 0;
            for (String s : other.infos) {
                if (s.equals(text)) {
                    n++;
                }
            }
            return n;
        }
    }

    /** A list form from the menu: Thêm, the name, OK, Xong, as the user does. */
    static void addName(int menuId, String title, String name) throws Exception {
        BuffReviveTest.open(menuId, title);
        TestGame.choose("Thêm");
        // The add form is known by a title starting "Thêm".
        TestGame.await("the add form", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent().getTitle().startsWith("Thêm"), 3000);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) lib.Display.getDisplay(GameMidlet.instance).getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(name);
        TestGame.choose("OK");
        // Back on the list form before Xong closes it.
        TestGame.await(title, () -> title.equals(lib.Display.getDisplay(GameMidlet.instance).getCurrent().getTitle()), 3000);
        TestGame.choose("Xong");
        TestGame.await("the game screen", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent() == GameScreen.screen, 3000);
    }
}
