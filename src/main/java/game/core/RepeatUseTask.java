package game.core;

public class RepeatUseTask implements Runnable {
    int count = 0;
    Item2 item;
    private long lastUse;

    public RepeatUseTask(Item2 item) {
        this.item = item;
    }

    /**
     * Uses the item at most BotConfig.maxRepeat times, stopping early once the game leaves
     * GameState2 or BotHelper.remaining() reaches zero.
     */
    public void run() {
        while (count < game.core.BotConfig.maxRepeat
                && game.core.GameState.instance instanceof GameState2
                && game.core.BotHelper.remaining() > 0) {
            if (System.currentTimeMillis() - lastUse >= game.core.BotConfig.repeatDelay) {
                game.core.ActionSender.instance().useItem(item.slot);
                count++;
                game.core.Sleeper.sleep(game.core.BotConfig.repeatDelay);
                lastUse = System.currentTimeMillis();
            }
        }
    }

}
