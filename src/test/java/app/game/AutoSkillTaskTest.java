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
        // The three fields are the item id, the boss template and the mode, in form order.
        TestGame.submitForm("560", "8", "0");
        TestGame.await("AutoSkillTask running", () -> GameClient.bot instanceof AutoSkillTask, 5000);
        TestGame.await("the first boss called", () -> boss() != null, 5000);
        int first = boss().id;
        // A new id is what marks the second boss. The dead first one drops off the list, so boss()
        // is null between the two calls. 40 s covers the whole fight.
        TestGame.await("the first boss dead and the second called", () -> boss() != null && boss().id != first,
                40000);
        // The bot stops on its own once the bag has no 560 left, without fighting the last boss.
        TestGame.await("AutoSkillTask stopping itself", () -> GameClient.bot == null, 5000);
        assertEquals(0, PlayerState.countItem(560));
        // the second boss, called by the last item, is left standing: the bot stops at once
        assertTrue(boss().hp > 0);
    }

    /** The boss 8 on the monster list (the client drops dead monsters from it), or null. */
    private static BuffState boss() {
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            if (m.templateId == 8) {
                return m;
            }
        }
        return null;
    }
}
