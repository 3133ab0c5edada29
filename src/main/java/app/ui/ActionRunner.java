/*
 * Uses the item in one bag slot over and over on its own thread while the game state lasts,
 * actions are still pending and the count stays below BotConfig.maxRuns.
 */
package app.ui;

public class ActionRunner implements Runnable {
	int runCount =0;
	BagSlot action;
	private long lastTime;
	public ActionRunner(BagSlot action) {
		this.action = action;
	}

	public void run() {
		while (runCount < BotConfig.maxRuns && Game.state instanceof GameState) {
			if (BotActions.pendingCount() > 0) {
				// lastTime starts at 0, so the first use happens at once, and the sleep keeps
				// later uses at least delayMillis apart.
				if (System.currentTimeMillis() - lastTime >= BotConfig.delayMillis) {
					PacketSender.getInstance().useItem(action.slot);
					runCount++;
					Sleeper.sleep(BotConfig.delayMillis); // sleep thời gian delay
					lastTime = System.currentTimeMillis();
				}
			} else {
				// hết pending thì dừng luôn
				break;
			}
		}
	}
}
