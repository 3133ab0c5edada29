package game.core;

public class AutoQuest53 extends CombatBot {
    /**
     * Static, so it is shared by all instances and refreshZone does not reset it.
     */
    private static int stepIndex = 0;
    /**
     * Stand points pair by stepIndex with the pickup points in targetX/targetY.
     */
    private int[] posX = new int[]{535, 760};
    private int[] posY = new int[]{528, 504};
    private int[] targetX = new int[]{503, 745};
    private int[] targetY = new int[]{528, 480};
    private static int lastCount;

    public void refreshZone() {
        super.reset();
        pendingMap = 42;
        pendingZone = 0;
        lastCount = Player.getItemCount(347);
    }

    protected void tick() {

        if (CombatBot.isSelfUntargetable()) {
            CombatBot.updateZoneState(true);
        } else if (pendingMap == MapManager.mapId) {
            // Runs on map 42 until 99 of item 347 are held.
            if (Player.getItemCount(347) < 99) {
                if (Player.current().x == posX[stepIndex] && Player.current().y == posY[stepIndex]) {
                    applyPendingDelay();
                    // The step advances only once the count of 347 has risen, i.e. a pickup went
                    // through.
                    if (Player.getItemCount(347) > lastCount) {
                        lastCount = Player.getItemCount(347);
                        ++stepIndex;
                        // After the last point, it wraps to the first and moves on to the next
                        // zone, cycling 0 to 29.
                        if (stepIndex >= posX.length) {
                            stepIndex = 0;
                            ++pendingZone;
                            if (pendingZone > 29) {
                                pendingZone = 0;
                            }
                            switchZone(pendingZone);
                        }
                    }
                } else {
                    Player.moveTo(posX[stepIndex], posY[stepIndex]);
                }
            } else {
                BotHelper.showMessage("Xong!");
                BotHelper.pendingMessage = null;
            }
        } else {
            handleMapChange(42, -1, -1, -1);
        }
    }

    /**
     * Picks up every unfinished actor with frame set 347 lying exactly on the current step's
     * pickup point.
     */
    void applyPendingDelay() {
        for (int i = 0; i < GameState2.actors.size(); ++i) {
            ActorMove actor;
            if ((actor = (ActorMove) GameState2.actors.elementAt(i)) != null && !actor.done && actor.frameSet.id == 347 && actor.targetX == targetX[stepIndex] && actor.targetY == targetY[stepIndex]) {
                Player.current().pickTarget = actor;
                ActionSender.instance().pickUp(actor.id);
            }
        }

    }

    public String toString() {
        return "Auto NV 53";
    }
}
