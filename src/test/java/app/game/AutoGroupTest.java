package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Auto nhóm from the in-game menu, role "Mời vào nhóm": the group tick invites the listed member
 * standing in the zone (a second player, PeerClient) until he is in the party, which the in-game
 * screen then lists.
 */
public class AutoGroupTest {

    @Test
    public void invitesTheListedMemberAgainUntilHeJoins() throws Exception {
        TestGame.enterMap();
        PeerClient member = new PeerClient();
        member.enter("test2", "123456");
        TestGame.await("Cungthu in sight", () -> Sleeper.findByName("Cungthu") != null, 5000);

        BuffReviveTest.open(AutoMenu.GROUP_SETTINGS, "Auto nhóm");
        // Row 0 of the status choice is the inviting role.
        TestGame.select("Trạng thái:", 0, true);
        TestGame.submitForm("Cungthu");
        TestGame.await("back in the game", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent() == GameScreen.screen, 3000);
        // the first invite is refused: no party
        TestGame.await("the first invite", () -> member.partyInvites == 1, 2000);
        // Half a second for a party update that must not arrive.
        Thread.sleep(500);
        assertEquals(0, ActorList.party.size());

        // From now on the member accepts, so the next tick's invite forms the party.
        member.acceptParties = true;
        // Seven seconds leaves room for one more group tick.
        TestGame.await("the party, after the next tick", () -> ActorList.party.size() == 2, 7000);
        // Exactly two invites: one refused and one accepted, with none after joining.
        assertEquals(2, member.partyInvites);
        // The inviter is listed first, then the member.
        assertEquals("Kiemkhach", ((PartyMember) ActorList.party.elementAt(0)).name);
        assertEquals("Cungthu", ((PartyMember) ActorList.party.elementAt(1)).name);
        TestGame.await("the member's party", () -> member.party.length == 2, 1000);
        assertArrayEquals(new String[] {"Kiemkhach", "Cungthu"}, member.party);
        member.close();
    }
}
