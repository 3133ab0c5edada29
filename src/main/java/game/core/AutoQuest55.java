package game.core;

public class AutoQuest55 extends CombatBot {
    private static int lastValue;
    private static boolean ready;

    public void refreshZone() {
        super.reset();
        pendingMap = 24;
        pendingZone = 0;
        lastValue = Player.getItemCount(220);
        ready = true;
    }

    protected void tick() {
        if (CombatBot.isSelfUntargetable()) {
            CombatBot.updateZoneState(true);
        } else if (pendingMap == MapManager.mapId) {
            // Runs on map 24 until 150 of item 220 are held, standing at (365, 335).
            if (Player.getItemCount(220) < 150) {
                if (Player.current().x == 365 && Player.current().y == 335) {
                    // The ready flag stops item 219 from being used again until the count of 220
                    // rises.
                    if (ready) {
                        if (Player.getItem(219) == null) {
                            BotHelper.pendingMessage = null;
                            return;
                        }
                        ActionSender.instance().useItem(Player.getItem(219).slot);
                        Sleeper.sleep(1000L);
                        ready = false;
                    }
                    if (Player.getItemCount(220) > lastValue) {
                        lastValue = Player.getItemCount(220);
                        ready = true;
                    }
                } else {
                    Player.moveTo(365, 335);
                }
            } else {
                BotHelper.showMessage("Xong!");
                BotHelper.pendingMessage = null;
            }
        } else {
            handleMapChange(24, -1, -1, -1);
        }
    }

    public String toString() {
        return "Auto NV 55";
    }
}
