package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cài đặt skill from the in-game menu: the skills saved go on the skill bar, and a bot started from
 * the menu fights with the first one.
 */
public class SkillBarTest {

    @Test
    public void savedSkillsGoOnTheBarAndTheBotUsesTheFirst() throws Exception {
        TestGame.enterMap();
        // Map 3 is Đồi Cỏ, where the hares are.
        assertTrue(MapManager.goMap(3));
        // next to the first hare of Đồi Cỏ (x 300): Tự đánh fights where it stands
        PlayerState.walkTo(300, PlayerState.current().y);
        BuffReviveTest.open(AutoMenu.SKILL_SETTINGS, "Cài đặt Skill");
        TestGame.select("Bật auto skill", 0, true);
        // Kiemkhach (job 1) knows 0, 5 (Kiếm phong), 6 and 7
        TestGame.submitForm("5", "7");
        TestGame.await("the game screen", () -> lib.Display.getDisplay(GameMidlet.instance).getCurrent() == GameScreen.screen, 3000);
        // The saved ids fill bar slots 0 and 1 in the order they were given.
        assertEquals(5, ActorList.skillAt(0).info.id);
        assertEquals(7, ActorList.skillAt(1).info.id);

        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_ATTACK, null);
        assertTrue(GameClient.bot instanceof AutoAttack);
        Skill kiemPhong = PlayerState.current().getSkill(5);
        // A startedAt above 0 shows that the first saved skill was cast; skill 7 is not checked.
        TestGame.await("Kiếm phong cast by the bot", () -> kiemPhong.startedAt > 0, 15000);
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.STOP, null);
    }
}
