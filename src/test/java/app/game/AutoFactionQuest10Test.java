package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * "Auto môn phái" on Nhapmon (test7, acc.txt line 5), class Kiếm at quest 10: it hunts on maps 28,
 * 4 (the Khỉ đá, template 6) and 46, challenges the players of its zone (quest 11), upgrades its
 * weapon at the smith of map 22 with the materials it picked up (quest 12), and enters the faction
 * areas 56, 0 and 73 from its school with the stage topped up, beating the rival there (quest 13).
 */
public class AutoFactionQuest10Test {

    @Test
    public void playsQuests10To13() throws Exception {
        TestGame.enterMap("5");
        PlayerState me = PlayerState.current();
        // The chain below starts from quest 10 at step 0.
        TestGame.await("quest 10", () -> me.taskIndex == 10 && me.mode.id == 0, 3000);
        ActorList.IN_GAME.onAction(ActorList.ACTION_MENU, null);
        AutoMenu.getInstance().onAction(AutoMenu.AUTO_FACTION, null);
        AutoMenu.getInstance().onAction(AutoMenu.FACTION_CHOICE, new Integer(0));
        // The timeouts are long because each step needs travel and many kills.
        TestGame.await("quest 10 step 1 on map 4", () -> me.mode.id == 1 && MapManager.mapId == 4, 90000);
        TestGame.await("quest 10 step 2 on map 46", () -> me.mode.id == 2 && MapManager.mapId == 46, 90000);
        TestGame.await("quest 11 step 1", () -> me.taskIndex == 11 && me.mode.id == 1, 120000);
        TestGame.await("quest 12", () -> me.taskIndex == 12, 20000);
        TestGame.await("quest 12 step 1 at the smith", () -> me.mode.id == 1 && MapManager.mapId == 22, 120000);
        // Upgrade level 1 in the worn slot 1 shows the weapon went back on after the smith.
        TestGame.await("the weapon upgraded and worn again", () -> me.taskIndex == 13
                && me.equipment[1] != null && me.equipment[1].upgradeLevel == 1, 30000);
        TestGame.await("quest 13 step 1 in the area 56", () -> me.mode.id == 1 && MapManager.mapId == 56, 120000);
        TestGame.await("quest 13 step 2 in the area 0", () -> me.mode.id == 2 && MapManager.mapId == 0, 120000);
        TestGame.await("quest 13 step 3 in the area 73", () -> me.mode.id == 3 && MapManager.mapId == 73, 120000);
        TestGame.await("quest 14", () -> me.taskIndex == 14, 60000);
        // The upgrade keeps item id 94.
        assertEquals(94, me.equipment[1].item.id);
        // The bot is still running at quest 14 and is stopped here.
        AutoMenu.getInstance().onAction(AutoMenu.STOP, null);
    }
}
