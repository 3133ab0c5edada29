package unnamed;

/**
 * Sends up to skill.quantity item uses, spaced by BotConfig.repeatDelay. The body runs once before
 * pendingCount is checked, and lastTime starts at 0, so the first use goes out at once.
 */
public class ActionRepeater implements Runnable {
    private ItemSlot skill;
    private long lastTime;

    ActionRepeater(ItemSlot skill) {
        this.skill = skill;
    }

    public final void run() {
        try {
            int count = 0;

            do {
                // Leaving the AnimationTable screen ends the loop, even with uses left.
                if (!(Game.screen instanceof AnimationTable)) {
                    return;
                }

                if (System.currentTimeMillis() - this.lastTime >= (long)BotConfig.repeatDelay) {
                    ActionSender.getInstance().sendItemUse(this.skill.slotCode);
                    Thread.sleep((long)BotConfig.repeatDelay);
                    this.lastTime = System.currentTimeMillis();
                    ++count;
                    if (count >= this.skill.quantity) {
                        return;
                    }
                }
            } while (AppUtil.pendingCount() > 0);
        } catch (InterruptedException e) {
        }
    }
}
