package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto NV 49" from the in-game menu, on Kiemkhach (test1) in the home village: it takes the
 * letter (266) from NPC 20, opens it at the spot 168 px below the NPC, gets the answer (267) and
 * stops itself with "Xong!".
 */
public class Quest49Test {

    @Test
    public void takesOpensTheLetterAndStops() throws Exception {
        TestGame.enterMap();
        // Starts with none of item 267, ends with exactly one, and the letter 266 must be used up.
        assertEquals(0, PlayerState.countItem(267));
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.QUEST_49, null);
        TestGame.await("the bot running", () -> GameClient.bot instanceof AutoQuest49Task, 3000);
        TestGame.await("the bot stopping itself", () -> GameClient.bot == null, 20000);
        assertEquals(1, PlayerState.countItem(267));
        assertEquals(0, PlayerState.countItem(266));
        Npc elder = ActorList.findNpc(20);
        assertEquals(elder.x, PlayerState.current().x);
        // The letter is opened 168 px below NPC 20, at the NPC's own x.
        assertEquals(elder.y + 168, PlayerState.current().y);
        assertTrue(ChatTabs.logFor(3).lines.contains("Xong!"));
    }
}
