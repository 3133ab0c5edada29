/*
 * Collects item 220 on map 24 until 150 are held, by standing at (365, 335) and using item 219.
 * The pending flag allows one use, then waits until the count of 220 rises above lastItemCount
 * before allowing another. If 219 is not held, the bot clears itself without a message.
 */
package app.game;

public class AutoQuest55Task extends CombatBot {
    private static int lastItemCount;
    private static boolean pending;

    public void beginZoneMove() {
        super.resetState();
        homeZone = 24;
        targetZone = 0;
        // The baseline is static, so every instance shares it, and beginZoneMove re-reads it.
        lastItemCount = PlayerState.countItem(220);
        pending = true;
    }

    protected void runTick() {
        if (CombatBot.isSelfDeadOrIdle()) {
            processZoneState(true);
        } else if (homeZone == MapManager.mapId) {
            if (PlayerState.countItem(220) < 150) {
                if (PlayerState.current().x == 365 && PlayerState.current().y == 335) {
                    if (pending) {
                        ActionSlot basket = PlayerState.getItem(219);
                        if (basket == null) {
                            GameClient.bot = null;
                            return;
                        }
                        ActionSender.getInstance().sendUseItem(basket.index);
                        Sleeper.sleep(1000L);
                        pending = false;
                    }
                    // For example, with a baseline of 10, a count of 11 sets the baseline to 11
                    // and re-arms pending, so 219 is used on the next tick. If the count never
                    // rises, 219 is not used again.
                    if (PlayerState.countItem(220) > lastItemCount) {
                        lastItemCount = PlayerState.countItem(220);
                        pending = true;
                    }
                } else {
                    PlayerState.moveTo(365, 335);
                }
            } else {
                GameClient.showMessage("Xong!");
                GameClient.bot = null;
            }
        } else {
            handleZoneRemap(24, -1, -1, -1);
        }
    }

    public String toString() {
        return "Auto NV 55";
    }
}
