package app.game;

public class RepeatActionRunner implements Runnable {
    int count = 0;
    ActionSlot slot;
    private long lastActionTime;

    public RepeatActionRunner(ActionSlot actionSlot) {
        this.slot = actionSlot;
    }

    /**
     * Sends the slot's action at most Settings.maxRepeats times in total, because count is never
     * reset. Runs only while in the ActorList state with a non-empty queue, and sleeps
     * delayMillis after each send.
     */
    public void run() {
        while (count < Settings.maxRepeats && GameCanvas.currentScreen instanceof ActorList && GameClient.getQueueSize() > 0) {
            if (System.currentTimeMillis() - this.lastActionTime >= Settings.delayMillis) {
                ActionSender.getInstance().sendUseItem(this.slot.index);
                this.count++;
                this.lastActionTime = System.currentTimeMillis();
                Sleeper.sleep(Settings.delayMillis);
            }
        }
    }
}
