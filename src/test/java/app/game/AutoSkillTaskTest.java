package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Auto vpsk" (AutoSkillTask, mode 0) from the in-game menu: it uses the item that calls the boss
 * (560 calls boss 8), fights the boss until it dies, uses the next item, and stops itself when no
 * item is left.
 */
public class AutoSkillTaskTest {

    @Test
    public void callsTheBossWithTheItemFightsItAndStopsWhenNoItemIsLeft() throws Exception {
        TestGame.enterMap();
        assertEquals(2, PlayerState.countItem(560));
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.SKILL_ITEM, null);
        TestGame.submitForm("560", "8", "0");
        TestGame.await("AutoSkillTask running", () -> GameClient.bot instanceof AutoSkillTask, 5000);
        TestGame.await("the first boss dead", () -> bosses(true) == 1, 40000);
        TestGame.await("AutoSkillTask stopping itself", () -> GameClient.bot == null, 10000);
        assertEquals(0, PlayerState.countItem(560));
        // the second boss, called by the last item, is left standing: the bot stops at once
        assertTrue(bosses(false) == 1);
    }

    /** Bosses 8 on the monster list, dead or alive. */
    private static int bosses(boolean dead) {
        int n = 0;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            if (m.templateId == 8 && (m.status == 0) == dead) {
                n++;
            }
        }
        return n;
    }
}
