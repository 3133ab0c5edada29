package game.core;

public class TimedUseTask implements Runnable {
    private Item2 item;
    private long lastUse;

    TimedUseTask(Item2 item) {
        this.item = item;
    }

    /**
     * Uses the item up to item.count times, read on each pass; stops when the game leaves
     * GameState2 or remaining() reaches zero. An interrupt ends it quietly.
     */
    public final void run() {
        try {
            int i = 0;
            while (GameState.instance instanceof GameState2) {
                if (System.currentTimeMillis() - lastUse >= game.core.BotConfig.repeatDelay) {
                    game.core.ActionSender.instance().useItem(item.slot);
                    Thread.sleep(game.core.BotConfig.repeatDelay);
                    lastUse = System.currentTimeMillis();
                    if (++i >= item.count) {
                        break;
                    }
                }

                if (game.core.BotHelper.remaining() <= 0) {
                    break;
                }
            }
        } catch (InterruptedException ex) {
        }

    }
}
