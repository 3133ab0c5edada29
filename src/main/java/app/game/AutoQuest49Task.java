package app.game;

public class AutoQuest49Task extends CombatBot {
    public final void beginZoneMove() {
        super.resetState();
    }

    /**
     * Runs until item 267 is held. When 266 is also missing, the item-20 calls are made; otherwise
     * the player moves 168 below NPC 20 and uses 266. The pauses pace each tick.
     */
    protected void runTick() {
        if (PlayerState.current().hp <= 0) {
            processZoneState(true);
        } else if (PlayerState.current().findItemIndex(267) == -1) {
            if (PlayerState.current().findItemIndex(266) == -1) {
                ActorList.useItem(20, 0, 0);
                ActionSender.getInstance().sendItemUse(20, 0, 0);
                Bootstrap.pause(1000L);
            } else {
                PlayerState.moveTo(ActorList.findNpc(20).mapX, ActorList.findNpc(20).mapY + 168);
                Bootstrap.pause(500L);
                ActionSender.getInstance().sendAction(PlayerState.getItem(266).actionCode);
                Bootstrap.pause(2500L);
            }
        } else {
            GameClient.showMessage("Xong!");
            GameClient.pendingMessage = null;
        }
    }

    public String toString() {
        return "Auto Nhiệm vụ 49";
    }
}
