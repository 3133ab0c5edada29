package unnamed;

public class AutoQuest55 extends AutoCombat {
    private static int savedProgress;
    /**
     * armed allows one use of item 219 per gain. It is set again only when the count of item 220
     * rises above savedProgress.
     */
    private static boolean armed;

    public void beginRecall() {
        super.prepare();
        this.zoneId = 24;
        this.zoneDestination = 0;
        savedProgress = Actor.countItem(220);
        armed = true;
    }

    protected void onTick() {
        if (AutoCombat.isSelfUnavailable()) {
            handleReviveWait(true);
        } else if (this.zoneId == Location.currentZone) {
            // The run finishes once 150 of item 220 are held.
            if (Actor.countItem(220) < 150) {
                if (Actor.current().posX == 365 && Actor.current().posY == 335) {
                    if (armed) {
                        // With no item 219 left, the run stops by clearing the overlay, without
                        // the finish notice.
                        if (Actor.findItem(219) == null) {
                            AppUtil.overlay = null;
                            return;
                        }
                        ActionSender.getInstance().sendItemUse(Actor.findItem(219).slotCode);
                        Delay.pause(1000L);
                        armed = false;
                    }

                    if (Actor.countItem(220) > savedProgress) {
                        savedProgress = Actor.countItem(220);
                        armed = true;
                    }
                } else {
                    Actor.moveTo(365, 335);
                }
            } else {
                AppUtil.showNotice("Xong!");
                AppUtil.overlay = null;
            }
        } else {
            this.moveToMap(24, -1, -1, -1);
        }

    }

    public String toString() {
        return "Auto NV 55";
    }
}
