/*
 * Gathers item 347 on map 42 until 99 are held, visiting two waypoints per zone. At each waypoint
 * it tries to pick up drops that land at the paired stop point. When the item count rises above
 * lastProgress, stepIndex moves to the next waypoint. After the last waypoint it switches to the
 * next zone. On any other map it calls handleZoneRemap, and a dead or idle player goes to
 * processZoneState.
 */
package app.game;

public class AutoQuest53Task extends CombatBot {
    /**
     * stepIndex and lastProgress are static and shared by all instances, and beginZoneMove resets
     * lastProgress but not stepIndex.
     */
    private static int stepIndex = 0;
    /**
     * Index i pairs waypoint i, where the player stands, with stop point i, where drops must land.
     * All four arrays must stay the same length.
     */
    private int[] waypointX = new int[]{535, 760};
    private int[] waypointY = new int[]{528, 504};
    private int[] stopX = new int[]{503, 745};
    private int[] stopY = new int[]{528, 480};
    private static int lastProgress;

    public void beginZoneMove() {
        super.resetState();
        homeZone = 42;
        targetZone = 0;
        lastProgress = PlayerState.countItem(347);
    }

    protected void runTick() {
        if (CombatBot.isSelfDeadOrIdle()) {
            processZoneState(true);
        } else if (homeZone == MapManager.mapId) {
            if (PlayerState.countItem(347) < 99) {
                if (PlayerState.current().x == waypointX[stepIndex]
                        && PlayerState.current().y == waypointY[stepIndex]) {
                    applyPendingDelay();
                    // Only a higher count advances. If no pickup succeeds, the player stays on
                    // this waypoint and tries again every tick.
                    if (PlayerState.countItem(347) > lastProgress) {
                        lastProgress = PlayerState.countItem(347);
                        stepIndex++;
                        if (stepIndex >= waypointX.length) {
                            stepIndex = 0;
                            // Zones are visited in turn, for example 29 goes to 30 and wraps back
                            // to 0.
                            targetZone++;
                            if (targetZone > 29) {
                                targetZone = 0;
                            }
                            switchZone(targetZone);
                        }
                    }
                } else {
                    PlayerState.moveTo(waypointX[stepIndex], waypointY[stepIndex]);
                }
            } else {
                GameClient.showMessage("Xong!");
                GameClient.bot = null;
            }
        } else {
            handleZoneRemap(42, -1, -1, -1);
        }
    }

    // Picks up every unfinished drop of item 347 lying at the current step's spot.
    void applyPendingDelay() {
        for (int i = 0; i < ActorList.itemDrops.size(); i++) {
            Tween drop;
            // A drop matches only if it is unfinished, has sprite 347 and lands exactly on the
            // current step's stop point. With several matches, targetItem ends on the last one
            // while a pickup is sent for each.
            if ((drop = (Tween) ActorList.itemDrops.elementAt(i)) != null && !drop.finished && drop.sprite.id == 347
                    && drop.targetX == stopX[stepIndex] && drop.targetY == stopY[stepIndex]) {
                PlayerState.current().targetItem = drop;
                ActionSender.getInstance().sendPickup(drop.id);
            }
        }
    }

    public String toString() {
        return "Auto NV 53";
    }
}
