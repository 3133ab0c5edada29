package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * "Auto thảm sát" on the nearest monster's type: it kills that type and picks up the drops; at
 * the boss time set in "Giờ boss" it hands over to the cave hunt.
 */
public class AutoMassacreTest {

    @Test
    public void killsOneTypeThenHuntsAtBossTime() throws Exception {
        TestGame.enterMap("3");
        assertTrue(MapManager.goMap(2));
        TestGame.await("map 2", () -> MapManager.mapId == 2, 10000);
        TestGame.await("monsters in sight", () -> ActorList.monsters.size() > 0, 5000);
        BuffState nearest = AutoMenu.focusedOrNearestMonster();

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.OPEN_AUTO, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_MASSACRE, null);
        assertTrue(GameClient.bot instanceof AutoMassacre);
        assertEquals(nearest.templateId, ((AutoMassacre) GameClient.bot).targetType);

        // yên picked up go to the gold (SELF_INFO, PlayerState.capacity)
        final int gold = PlayerState.current().capacity;
        TestGame.await("a kill and its yên picked up", () -> PlayerState.current().capacity > gold, 60000);

        // the boss time is now (Vietnam time), not at the last seconds of a minute
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(500);
        }
        BuffReviveTest.open(AutoMenu.BOSS_SCHEDULE, "Giờ boss");
        TestGame.select("Giờ boss (giờ VN)", 0, true);
        TestGame.submitForm(AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY) + ":"
                + AutoHunt.getVietnamCalendarField(Calendar.MINUTE));
        assertEquals(1, Sleeper.readInts("bossSchedule", 8)[0]);
        TestGame.await("the hunt", () -> GameClient.bot instanceof AutoHunt, 5000);
        TestGame.await("the cave", () -> MapManager.mapId == 91, 15000);
    }
}
