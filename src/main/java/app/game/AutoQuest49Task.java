/*
 * Works a quest each tick until item 267 is held. If item 266 is also missing, it requests it from
 * NPC 20 through a menu reply. Once 266 is held, it walks near that NPC and uses it. When 267
 * appears, it shows a message and clears GameClient.bot to stop itself.
 */
package app.game;

public class AutoQuest49Task extends CombatBot {
    public final void beginZoneMove() {
        super.resetState();
    }

    protected void runTick() {
        if (PlayerState.current().hp <= 0) {
            processZoneState(true);
        } else if (PlayerState.current().findItemIndex(267) == -1) {
            if (PlayerState.current().findItemIndex(266) == -1) {
                ActorList.selectMenu(20, 0, 0);
                ActionSender.getInstance().sendNpcReply(20, 0, 0);
                Sleeper.sleep(1000L);
            } else {
                // The walk target is NPC 20's position moved 168 along y, and findNpc runs once
                // per coordinate.
                PlayerState.moveTo(ActorList.findNpc(20).x, ActorList.findNpc(20).y + 168);
                Sleeper.sleep(500L);
                ActionSender.getInstance().sendUseItem(PlayerState.getItem(266).index);
                Sleeper.sleep(2500L);
            }
        } else {
            GameClient.showMessage("Xong!");
            GameClient.bot = null;
        }
    }

    public String toString() {
        return "Auto Nhiệm vụ 49";
    }
}
