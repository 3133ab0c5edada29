/*
 * Uses the item in one bag slot up to task.count times on its own thread, spaced by
 * BotConfig.delayMillis, and stops early when the game state ends or no actions are pending.
 */
package app.ui;

class TimedAction implements Runnable {
	private BagSlot task;
	private long lastTime;
	TimedAction(BagSlot task) {
		this.task = task;
	}
	public final void run() {
		try {
			int sent = 0;
			do {
				if (!(Game.state instanceof GameState)) {
					break;
				}

				if (System.currentTimeMillis() - lastTime >= BotConfig.delayMillis) {
					PacketSender.getInstance().useItem(task.slot);
					Thread.sleep(BotConfig.delayMillis);
					lastTime = System.currentTimeMillis();
					sent++;

					// Nếu đủ số lượng yêu cầu thì dừng
					if (sent >= task.count) {
						break;
					}
				}
			} while (BotActions.pendingCount() > 0);
		} catch (InterruptedException ignored) {
		}
	}
}
