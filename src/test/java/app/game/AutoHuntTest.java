package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto hang động" for a level 35 character (test5, /acc.txt line 3): from the village the cave
 * keeper takes it into the cave of its level (map 91), where it hunts.
 */
public class AutoHuntTest {

    @Test
    public void goesToTheCaveOfItsLevelAndHunts() throws Exception {
        TestGame.enterMap("3");
        // The cave is picked by level, so map 91 depends on level 35.
        assertEquals(35, PlayerState.current().level);

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_AUTO, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_HUNT, null);
        assertTrue(GameClient.bot instanceof AutoHunt);
        // The label carries the character's level.
        assertEquals("Auto hang động 35", GameClient.bot.toString());

        TestGame.await("the cave", () -> MapManager.mapId == 91, 10000);
        // the exp (PK_INFO, PlayerState.playerHp) grows with each kill
        final int exp = PlayerState.current().playerHp;
        TestGame.await("a kill in the cave", () -> PlayerState.current().playerHp != exp, 20000);
        assertEquals(91, MapManager.mapId);
    }
}
