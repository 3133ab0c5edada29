package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * AutoReceive from the in-game menu takes what another player (PeerClient) trades to it; whom
 * it trades with is decided by the lists of the settings menu: a name on neither list is refused,
 * a name on the priority list accepted, a name on the block list refused even when also a
 * priority name.
 */
public class AutoReceiveTest {

    @Test
    public void receivesFromPriorityNamesAndRefusesOthers() throws Exception {
        TestGame.enterMap();
        PeerClient peer = new PeerClient();
        peer.enter("test2", "123456");
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);
        int me = PlayerState.current().id;
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.RECEIVE, null);
        TestGame.await("AutoReceive running", () -> GameClient.bot instanceof AutoReceive, 5000);

        peer.inviteToTrade(me);
        TestGame.await("a refusal", () -> peer.lastInfo.contains("từ chối"), 5000);
        assertEquals(0, peer.tradesOpened);

        addName(AutoMenu.PRIORITY_LIST, PriorityListForm.getInstance(), "Cungthu");
        int rice = PlayerState.countItem(275);
        int hats = PlayerState.countItem(110);
        int gold = TradeTaskTest.goldOf("Kiemkhach");
        peer.offerSlots = new int[] {peer.slotOf(275), peer.slotOf(110)};
        peer.offerMoney = 300;
        peer.inviteToTrade(me);
        TestGame.await("the trade done", () -> peer.tradesDone == 1, 15000);
        TestGame.await("the items received", () -> PlayerState.countItem(275) == rice + 3
                && PlayerState.countItem(110) == hats + 1, 3000);
        assertEquals(gold + 300, TradeTaskTest.goldOf("Kiemkhach"));
        assertTrue(GameClient.bot instanceof AutoReceive);

        addName(AutoMenu.BLOCK_LIST, BlockListForm.getInstance(), "Cungthu");
        peer.lastInfo = "";
        peer.inviteToTrade(me);
        TestGame.await("a refusal", () -> peer.lastInfo.contains("từ chối"), 5000);
        assertEquals(1, peer.tradesOpened);
        peer.close();
    }

    /** Settings menu entry -> Thêm -> the name -> OK -> Xong, as the user does on the list form. */
    private static void addName(int menuId, CommandListener list, String name) throws Exception {
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(menuId, null);
        list.commandAction(command(list, "cmdAdd"), (Displayable) field(list, "listForm"));
        ((TextField) field(list, "nameField")).setString(name);
        list.commandAction(command(list, "cmdOk"), (Displayable) field(list, "addForm"));
        list.commandAction(command(list, "cmdDone"), (Displayable) field(list, "listForm"));
    }

    private static Command command(Object owner, String name) throws Exception {
        return (Command) field(owner, name);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
