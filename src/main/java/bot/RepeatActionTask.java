/*
 * Uses the target slot's item again and again, at most BotConfig.repeatCount times and at least
 * BotConfig.delayMs apart, while a GameCanvas is the current screen and GameData.remaining() is
 * positive. The loop spins between uses, and lastTime starts at 0, so the first use happens at
 * once.
 */
package bot;

public class RepeatActionTask implements Runnable {
    int counter;
    EquipSlot target;
    private long lastTime;

    public RepeatActionTask(EquipSlot equipSlot) {
        counter = 0;
        target = equipSlot;
    }

    public void run() {
        while (counter < BotConfig.repeatCount && GameState.currentScreen instanceof GameCanvas && GameData.remaining() > 0) {
            if (System.currentTimeMillis() - lastTime >= BotConfig.delayMs) {
                ActionDispatcher.getInstance().dispatch(target.itemId);
                ++counter;
                Delay.pause(BotConfig.delayMs);
                lastTime = System.currentTimeMillis();
            }
        }
    }
}
