package bot;

/**
 * Repeatedly uses one item at the interval read from BotConfig.delayMs,
 * up to the slot's quantity. Stops when the game screen is left or
 * GameData.remaining() drops to zero.
 */
public class TimedRepeatTask implements Runnable
{
	private EquipSlot target;

	private long lastTime;

	TimedRepeatTask(final EquipSlot target)
	{
		this.target = target;
	}

	public final void run()
	{
		try
		{
			int i = 0;
			do
			{
				if (!(GameState.currentScreen instanceof GameCanvas))
				{
					return;
				}
				// lastTime starts at 0, so the first use is immediate; the sleep spaces later uses
				// at least delayMs apart.
				if (System.currentTimeMillis() - lastTime >= BotConfig.delayMs)
				{
					ActionDispatcher.getInstance().dispatch(target.itemId);

					Thread.sleep(BotConfig.delayMs);

					lastTime = System.currentTimeMillis();
					++i;
					// Checked only after a use, so a quantity of 0 or less still allows one use;
					// quantity is reread each time.
					if (i >= target.quantity)
					{
						return;
					}
				}
			}
			while (GameData.remaining() > 0);
		}
		catch (InterruptedException ex)
		{
		}
	}
}
