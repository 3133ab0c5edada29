/*
 * Runs a hunt driven by the item returned by Actor.findItem(1). The item's price becomes the mob
 * type to select and its quantity the map to hunt on. It fights there with MP- and HP-triggered
 * skills until the item's minLevel reaches its maxLevel. Without the item, it plays an animation
 * and rechecks on a loaded map, or travels to map 1 otherwise. A negative map id ends the task.
 */
package unnamed;

public final class AutoSkillTask extends AutoCombat {
    public int targetSkill;
    private ItemData currentQuest;

    public final void beginRecall() {
        super.prepare();
        this.currentQuest = Actor.findItem(1);
        if (this.currentQuest != null) {
            this.targetSkill = this.currentQuest.price;
            this.zoneId = this.currentQuest.quantity;
            // The current zone is kept only on the item's map in a zone that is a multiple of 5;
            // otherwise zone 5 is used. For example, zone 10 stays 10, while zone 7 leads to 5.
            if (Location.mapId == this.currentQuest.quantity && Location.zoneId % 5 == 0) {
                this.zoneDestination = Location.zoneId;
                return;
            }
        }

        this.zoneDestination = 5;
    }

    public void onPrepared() {
        // Rereads the item before the parent's preparation so a changed or newly obtained item is
        // picked up.
        this.currentQuest = Actor.findItem(1);
        super.onPrepared();
    }

    public final void onTick() {
        if (this.currentQuest == null) {
            if (Location.isLoaded(Location.mapId)) {
                AnimationTable.playAnimation(25, 2, 0);
                // Waits up to 2 s on the shared delay gate; ThreadGate.releaseDelay can end the
                // wait early. The item is then reread, and the tick ends either way.
                ThreadGate.sleepDelay(2000L);
                this.currentQuest = Actor.findItem(1);
                if (this.currentQuest == null) {
                    return;
                }
                this.targetSkill = this.currentQuest.price;
                this.zoneId = this.currentQuest.quantity;
                if (Location.mapId == this.currentQuest.quantity && Location.zoneId % 5 == 0) {
                    this.zoneDestination = Location.zoneId;
                }

                return;
            }

            // There is no return after travelling, so this tick still falls through to the checks
            // below with the zoneId already held.
            moveToMap(1, -2, -1, -1);
        }

        if (this.zoneId >= 0) {
            if (AutoCombat.isUnavailable(Actor.current())) {
                if (Actor.dead) {
                    AutoCombat.handleReviveWait(true);
                }

            } else if (Location.mapId == this.zoneId && Location.zoneId == this.zoneDestination) {
                // The item's minLevel reaching its maxLevel is what ends the task here.
                if (this.currentQuest != null && this.currentQuest.minLevel >= this.currentQuest.maxLevel) {
                    AppUtil.log("Xong Tà Thú");
                    AppUtil.finishTask();
                } else {
                    selectTarget(this.targetSkill, 8);
                    // Thresholds are percentages in integer math. With maxMp 1000 and mpThreshold
                    // 30, the first skill is tried below 300 MP.
                    if (Actor.current().mp < Actor.current().maxMp * Actor.mpThreshold / 100) {
                        SkillCaster.tryCastFirstSkill();
                    }

                    if (Actor.current().hp < Actor.current().maxHp * Actor.hpThreshold / 100) {
                        int nowSeconds = (int) (System.currentTimeMillis() / 1000L);

                        for (int i = 0; i < Actor.current().effects.size(); ++i) {
                            Effect e = (Effect) Actor.current().effects.elementAt(i);
                            // Remaining time is the effect's duration minus seconds since it
                            // started. An effect of kind 21 lasting 10 s that started 9 s ago has
                            // 1 s left, so the second skill is cast. With 2 s or more left, the
                            // tick ends without casting.
                            if (e.kind.id == 21 && e.remaining - (nowSeconds - e.startTime) >= 2) {
                                return;
                            }
                        }

                        SkillCaster.tryCastSecondSkill();
                    }
                }
            } else {
                moveToMap(this.zoneId, this.zoneDestination, this.posX, this.posY);
            }
        } else {
            AppUtil.finishTask();
        }
    }

    public final String toString() {
        return "Auto Tà Thú";
    }
}
