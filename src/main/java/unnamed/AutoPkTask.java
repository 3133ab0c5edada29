/*
 * Drives a player-attacking loop gated on an experience percentage and the character's level.
 * While the percentage passes and the level is at most 10, it goes to a fixed map, zone and spot
 * and attacks nearby living players at most every 300 ms. Otherwise it retreats to the return zone
 * on the same map and waits at the spot. When the percentage check fails, it resets the stance and
 * restores savedTask if there is one, else finishes. Constants.TARGET_X/Y are shared and are
 * filled from the current position when unset.
 */
package unnamed;

public class AutoPkTask extends AutoCombat
{   
    /**
     * Static, so the 300 ms throttle is shared by every instance of this task.
     */
    private static long lastAttackTime2 = 0;
    /**
     * Keeps the task in the retreat branch once set. It is recomputed there as level > 6, so a
     * character at level 8 keeps retreating until its level is 6 or lower.
     */
    private boolean lowHp = false;
    public static AutoCombat savedTask;

    public void beginRecall() {
        super.prepare();
        super.zoneDestination = Constants.RETURN_ZONE;
        super.zoneId = Constants.PK_MAP;
    }
    
    protected void onTick() {
        // Uses expGain when positive, else expTotal, scaled to a percentage of the class's table
        // entry. For example, 30 against a table value of 200 gives 15, which passes; 32 gives 16
        // and ends the loop.
        long expGain = (Actor.current().expGain > 0 ? Actor.current().expGain : Actor.current().expTotal) * 100 / AnimationTable.expTable[Actor.current().classIndex];
        if ((Actor.current().expGain > 0 && Math.abs(expGain) <= 15) || (Actor.current().expGain <= 0 && Math.abs(expGain) >= 0)) {
            if (Actor.current().level <= 10 && !lowHp) {
                if (AutoCombat.isUnavailable(Actor.current())) {
                    AutoCombat.handleReviveWait(true);
                } else if (Location.mapId == Constants.PK_MAP && Location.zoneId == Constants.PK_ZONE) {
                    if (Actor.current().posX == Constants.TARGET_X && Actor.current().posY == Constants.TARGET_Y) {
                        // Players are attacked at most once per 300 ms; ticks in between only
                        // sleep.
                        if (System.currentTimeMillis() - lastAttackTime2 >= 300) {
                            SyncVector targets = new SyncVector();
                            for (int i = 0; i < AnimationTable.players.size(); i++) {
                                Actor actor = (Actor) AnimationTable.players.elementAt(i);
                                if (actor.hp > 0 && Math.abs(Actor.current().posX - actor.posX) <= 50 && Math.abs(Actor.current().posY - actor.posY) <= 50) {
                                    // The size check runs before adding, so with maxTargets 3
                                    // additions happen at sizes 0 through 3, giving up to 4
                                    // targets.
                                    if (targets.size() <= AutoCombat.autoSkill.maxTargets) {
                                        targets.addElement(actor);
                                    }
                                }
                            }
                            if (targets.size() > 0) {
                                // The first argument is an empty list and the players go second.
                                // The timestamp moves only when something was sent, so a tick with
                                // nobody in range retries on the next tick.
                                ActionSender.getSender().sendAttack(new SyncVector(), targets, 2);
                                lastAttackTime2 = System.currentTimeMillis();
                            }
                        }
                        Delay.sleep(100);
                    } else {
                        ActionSender.getSender().sendStance(3);
                        // A value of -1 means no spot is recorded yet. Instead of moving, the
                        // current position becomes the spot for every later tick.
                        if (Constants.TARGET_X != -1 && Constants.TARGET_Y != -1) {
                            Actor.moveTo(Constants.TARGET_X, Constants.TARGET_Y);
                        } else {
                            Constants.TARGET_X = Actor.current().posX;
                            Constants.TARGET_Y = Actor.current().posY;
                        }
                        Delay.sleep(500);
                    }
                } else {
                    moveToMap(Constants.PK_MAP, Constants.PK_ZONE, -1, -1);
                }
            } else {
                // Recomputed on every retreat tick; together with the level <= 10 gate above, this
                // gives hysteresis between levels 6 and 10.
                lowHp = Actor.current().level > 6;
                if (AutoCombat.isUnavailable(Actor.current())) {
                    AutoCombat.handleReviveWait(true);
                } else if (Location.mapId != Constants.PK_MAP || Location.zoneId != Constants.RETURN_ZONE) {
                    moveToMap(Constants.PK_MAP, Constants.RETURN_ZONE, -1, -1);
                } else if (Actor.current().posX != Constants.TARGET_X || Actor.current().posY != Constants.TARGET_Y) {
                    ActionSender.getSender().sendStance(3);
                    if (Constants.TARGET_X != -1 && Constants.TARGET_Y != -1) {
                        Actor.moveTo(Constants.TARGET_X, Constants.TARGET_Y);
                    } else {
                        Constants.TARGET_X = Actor.current().posX;
                        Constants.TARGET_Y = Actor.current().posY;
                    }
                    Delay.sleep(500);
                } else {
                    AppUtil.continueRoutine();
                }
            }
        } else {
            ActionSender.getSender().sendStance(0);
            AppUtil.log("Đã pk xong!!");
            
            // savedTask is cleared after being put back, so a later run of this branch cannot
            // restore the same task twice.
            if (savedTask != null) {
                // Trả lại task trước đó
                AppUtil.currentTask = savedTask;
                AppUtil.taskCount++; 
                savedTask = null;
            } else {
                AppUtil.finishTask();
            }
        }
    }

    public String toString() {
        return "Auto PK âm";
    }
}
