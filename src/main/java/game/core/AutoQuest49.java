package game.core;

public class AutoQuest49 extends CombatBot {
    public final void refreshZone() {
        super.reset();
    }

    /**
     * Loops until item 267 is held: without item 266 it acts on slot 20, with it it stands 168
     * below slot 20 and uses 266.
     */
    protected void tick() {
        if (Player.current().hp <= 0) {
            CombatBot.updateZoneState(true);
        } else if (Player.current().indexOf(267) == -1) {
            if (Player.current().indexOf(266) == -1) {
                GameState2.sendSlotAction(20, 0, 0);
                ActionSender.instance().sendAction(20, 0, 0);
                Sleeper.sleep(1000L);
            } else {
                Player.moveTo(GameState2.slotAt(20).x, GameState2.slotAt(20).y + 168);
                Sleeper.sleep(500L);
                ActionSender.instance().useItem(Player.getItem(266).slot);
                Sleeper.sleep(2500L);
            }
        } else {
            BotHelper.showMessage("Xong!");
            // Cleared after the final message.
            BotHelper.pendingMessage = null;
        }
    }

    public String toString() {
        return "Auto Nhiệm vụ 49";
    }
}
