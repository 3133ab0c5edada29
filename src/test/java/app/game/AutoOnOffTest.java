package app.game;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Hẹn giờ On-Off from the in-game menu: at the OFF time the game logs out, keeping the running bot
 * aside; at the ON time it logs in again and the bot goes on. Both times are this minute here, so
 * the schedule tick logs out and back in at once.
 */
public class AutoOnOffTest {

    @Test
    public void logsOutAtTheOffTimeAndBackInAtTheOnTime() throws Exception {
        TestGame.enterMap();
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_ATTACK, null);
        assertTrue(GameClient.bot instanceof AutoAttack);
        String session = TestGame.gameServer.command("who");
        // Session #1 is this first login of test1.
        assertTrue(session, session.startsWith("#1 test1/Kiemkhach"));

        // Ten seconds of margin, so both OFF and ON still fall in this minute when the tick runs.
        while (AutoHunt.getVietnamCalendarField(Calendar.SECOND) >= 50) {
            Thread.sleep(500);
        }
        int hour = AutoHunt.getVietnamCalendarField(Calendar.HOUR_OF_DAY);
        int minute = AutoHunt.getVietnamCalendarField(Calendar.MINUTE);
        // The minute is zero-padded, e.g. 9:05.
        String now = hour + ":" + (minute < 10 ? "0" : "") + minute;
        BuffReviveTest.open(AutoMenu.ON_OFF_SETTINGS, "Auto On-Off");
        // Both rows, 0 and 1, are switched on.
        TestGame.select("Auto On/Off", 0, true);
        TestGame.select("Auto On/Off", 1, true);
        TestGame.submitForm(now, now);

        // A session #2 shows a logout and a new login, not a kept connection.
        TestGame.await("a new session of test1", () -> TestGame.gameServer.command("who").startsWith("#2 test1/Kiemkhach"), 30000);
        TestGame.await("back in the map", () -> GameClient.isInGame(), 15000);
        // The bot kept aside at logout is back.
        TestGame.await("the bot going on", () -> GameClient.bot instanceof AutoAttack, 5000);
    }
}
