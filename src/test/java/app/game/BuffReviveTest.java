package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Auto buff from the in-game menu (BuffSettingsForm "Lưu" starts and stops ReviveBuffTask). The
 * healer Daosi (test4, acc.txt line 2) joins Cungthu's party (a second player, PeerClient) by
 * auto-group's "Xin vào nhóm", then revives Cungthu when he dies and heals him, its leader.
 */
public class BuffReviveTest {

    @Test
    public void revivesAndHealsTheLeaderUntilSwitchedOff() throws Exception {
        // "2" picks the second account line, Daosi's, so the healer is the local player.
        TestGame.start("2");
        TestGame.press(-6);
        TestGame.await("language screen", () -> GameCanvas.currentScreen instanceof LanguageScreen, 5000);
        TestGame.press(-5);
        TestGame.await("Daosi in the map", () -> GameCanvas.currentScreen == ActorList.IN_GAME
                && MapManager.mapId == 1 && "Daosi".equals(PlayerState.current().name), 20000);
        PeerClient leader = new PeerClient();
        // Cungthu has to accept Daosi's ask to join, or the party never forms.
        leader.acceptParties = true;
        leader.enter("test2", "123456");
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);

        // asks Cungthu to take it in: Cungthu leads the party
        open(AutoMenu.GROUP_SETTINGS, "Auto nhóm");
        // State 0 switches auto-group on; 1 switches it off, as the buff form does at the end.
        TestGame.select("Trạng thái:", 0, true);
        TestGame.select("Vai trò:", 1, true);
        TestGame.submitForm("Cungthu");
        // Leader first: Cungthu must head the party, because the buff heals its leader.
        TestGame.await("the party led by Cungthu", () -> ActorList.party.size() == 2
                && "Cungthu".equals(((PartyMember) ActorList.party.firstElement()).name), 8000);

        open(AutoMenu.BUFF_SETTINGS, "Auto buff");
        TestGame.select("Trạng thái:", 0, true);
        // Option 1 is the one whose bot reads "Buff HS Xa".
        TestGame.select("Tùy chọn:", 1, true);
        TestGame.submitForm("");
        assertTrue(GameClient.bot instanceof ReviveBuffTask);
        assertEquals("Buff HS Xa", GameClient.bot.toString());

        assertEquals("Cungthu is dead", TestGame.gameServer.command("kill Cungthu"));
        TestGame.await("Cungthu dead", () -> leader.hp == 0, 3000);
        TestGame.await("Cungthu revived", () -> leader.hp > 0, 10000);
        // The hp after revival is the base. The heal must add at least 400 on top of it, since the
        // level bonus only raises that.
        int revived = leader.hp;
        // Chữa lành (skill 52) heals 400 + 10 per level of the healer
        TestGame.await("Cungthu healed", () -> leader.hp >= revived + 400, 10000);

        open(AutoMenu.BUFF_SETTINGS, "Auto buff");
        TestGame.select("Trạng thái:", 1, true);
        TestGame.submitForm();
        assertNull(GameClient.bot);
        leader.close();
    }

    /** Opens a settings form from the in-game menu, as the user does. */
    static void open(int menuId, String title) throws InterruptedException {
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_SETTINGS, null);
        AutoMenu.getInstance().onAction(menuId, null);
        // Returns only once the form with that title is current, so the selects and submit that
        // follow act on it.
        TestGame.await(title, () -> {
            javax.microedition.lcdui.Displayable d = lib.Display.getDisplay(GameMidlet.instance).getCurrent();
            return d != null && title.equals(d.getTitle());
        }, 3000);
    }
}
