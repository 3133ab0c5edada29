/*
 * Runnable that sends this.action with a second parameter through ActionSender, after preparing
 * the player. When AnimationTable.findActor(13) yields an actor whose kind is not 15, the local
 * player walks to it if it is more than 22 units away on either axis, and the parameter stays -1.
 * Otherwise the action goes out only in the listed Location ids, with the parameter taken from
 * AppUtil.findSlot(37), or from findSlot(35) if that fails; in every other case run returns
 * without sending. Before sending it waits out AutoCombat's remaining zone wait, and afterward it
 * sleeps 100 ms.
 */
package unnamed;

final class RefreshTask implements Runnable {

    private final int action;

    RefreshTask(int action) {
        this.action = action;
    }

    @Override
    public final void run() {
        int param2 = -1;
        Actor target = AnimationTable.findActor(13);
        if (target == null || target.kind == 15) {
            if (Location.id == 99 || Location.id == 103
                    || Location.id == 134 || Location.id == 135
                    || Location.id == 136 || Location.id == 137) {
                param2 = AppUtil.findSlot(37);
                if (param2 < 0)
                    param2 = AppUtil.findSlot(35);
                if (param2 < 0)
                    return;
            } else {
                return;
            }
        } else {
            int dx = Math.abs(target.x - Actor.getLocal().x);
            int dy = Math.abs(target.y - Actor.getLocal().y);
            if (dx > 22 || dy > 22) {
                Actor.moveTo(target.x, target.y);
            }
        }
        long zoneWaitMs = AutoCombat.zoneWaitRemainingNow();
        if (zoneWaitMs > 0) {
            Delay.pause(zoneWaitMs);
        }
        ActionSender.get().send(this.action, param2);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
