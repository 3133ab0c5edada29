package unnamed;

public class AutoQuest49 extends AutoCombat {
    public final void beginRecall() {
        super.prepare();
    }

    /**
     * Each tick waits for revive while HP is 0 or less. While skill 267 is missing, it casts skill
     * 20, or it walks 168 below point 20 and uses item 266 once 266 is known. Having 267 ends the
     * run.
     */
    protected void onTick() {
        if (Actor.current().hp <= 0) {
            handleReviveWait(true);
        } else if (Actor.current().indexOfSkill(267) == -1) {
            if (Actor.current().indexOfSkill(266) == -1) {
                AnimationTable.applySkill(20, 0, 0);
                ActionSender.getInstance().sendSkill(20, 0, 0);
                Delay.pause(1000L);
            } else {
                Actor.moveTo(AnimationTable.getPoint(20).posX, AnimationTable.getPoint(20).posY + 168);
                Delay.pause(500L);
                ActionSender.getInstance().sendItemUse(Actor.findItem(266).slotCode);
                Delay.pause(2500L);
            }
        } else {
            AppUtil.showNotice("Xong!");
            AppUtil.overlay = null;
        }
    }

    public String toString() {
        return "Auto Nhiệm vụ 49";
    }
}
