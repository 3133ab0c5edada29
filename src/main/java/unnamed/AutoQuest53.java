package unnamed;

public class AutoQuest53 extends AutoCombat {
    /**
     * stepIndex and lastProgress are static, so every instance shares them. beginRecall resets
     * lastProgress but not stepIndex.
     */
    private static int stepIndex = 0;
    /**
     * posX2/posY2 are the stand positions and targetX/targetY the drop positions for the same
     * step. All four arrays are indexed by stepIndex and must keep one length.
     */
    private int[] posX2 = new int[]{535, 760};
    private int[] posY2 = new int[]{528, 504};
    private int[] targetX = new int[]{503, 745};
    private int[] targetY = new int[]{528, 480};
    private static int lastProgress;

    public void beginRecall() {
        super.prepare();
        this.zoneId = 42;
        this.zoneDestination = 0;
        lastProgress = Actor.countItem(347);
    }

    protected void onTick() {
        if (AutoCombat.isSelfUnavailable()) {
            handleReviveWait(true);
        } else if (this.zoneId == Location.currentZone) {
            if (Actor.countItem(347) < 99) {
                if (Actor.current().posX == this.posX2[stepIndex] && Actor.current().posY == this.posY2[stepIndex]) {
                    this.applyPendingDelay();
                    // A step advances only when the count of item 347 rises. After the last step
                    // the index wraps to 0 and the next zone is chosen.
                    if (Actor.countItem(347) > lastProgress) {
                        lastProgress = Actor.countItem(347);
                        ++stepIndex;
                        if (stepIndex >= this.posX2.length) {
                            stepIndex = 0;
                            ++this.zoneDestination;
                            // Zones cycle 0 to 29, then back to 0.
                            if (this.zoneDestination > 29) {
                                this.zoneDestination = 0;
                            }

                            this.switchZone(this.zoneDestination);
                        }
                    }
                } else {
                    Actor.moveTo(this.posX2[stepIndex], this.posY2[stepIndex]);
                }
            } else {
                AppUtil.showNotice("Xong!");
                AppUtil.overlay = null;
            }
        } else {
            this.moveToMap(42, -1, -1, -1);
        }

    }

    /**
     * Sends a pickup for every unfinished drop of item 347 lying exactly at the current step's
     * target position.
     */
    void applyPendingDelay() {
        for(int i = 0; i < AnimationTable.drops.size(); ++i) {
            ItemSlot2 drop;
            if ((drop = (ItemSlot2)AnimationTable.drops.elementAt(i)) != null && !drop.finished && drop.sprite.id == 347 && drop.curX == this.targetX[stepIndex] && drop.curY == this.targetY[stepIndex]) {
                Actor.current().pickupTarget = drop;
                ActionSender.getInstance().sendPickup(drop.itemId);
            }
        }

    }

    public String toString() {
        return "Auto NV 53";
    }
}
