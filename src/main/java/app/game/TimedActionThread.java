/*
 * Uses the slot's item once per Settings.delayMillis until slot.count uses are sent, the screen
 * stops being an ActorList, or the queue is empty after a pass. lastActionTime starts at 0, so the
 * first use happens at once. The do-while lets the first pass run even when the queue is empty.
 */
package app.game;

public class TimedActionThread implements Runnable {
    private ActionSlot slot;
    private long lastActionTime;

    TimedActionThread(ActionSlot slot) {
        this.slot = slot;
    }

    public final void run() {
        try {
            int i = 0;
            do {
                if (!(GameCanvas.currentScreen instanceof ActorList)) {
                    return;
                }
                if (System.currentTimeMillis() - this.lastActionTime >= Settings.delayMillis) {
                    ActionSender.getInstance().sendUseItem(this.slot.index);
                    this.lastActionTime = System.currentTimeMillis();
                    Thread.sleep(Settings.delayMillis);
                    i++;
                    // For example, a slot.count of 3 sends three uses. A count of 0 or less still
                    // sends one, because the check comes after the send.
                    if (i >= this.slot.count) {
                        return;
                    }
                }
            } while (GameClient.getQueueSize() > 0);
        } catch (InterruptedException e) {
        }
    }
}
