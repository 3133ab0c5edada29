/*
 * Uses item 219 while standing at (365, 335) on map 24 until 150 of item 220 are held. The ready2
 * flag allows one use at a time: it is cleared after a use and set again only when the count of
 * item 220 rises above lastExp. Running out of item 219 ends the task without a message.
 */
package bot;

/**
 * Auto Mission 55
 * <p> Uses item 219 at (365, 335) on map 24 until 150 of item 220 are held.
 */
public class AutoQuest55 extends CombatBot
{
	private static int lastExp;

	private static boolean ready2;

	public void throttleSwitch()
	{
		super.enterMap();
		currentMap = 24;
		targetMap = 0;
		// Baseline, so that only gains after entering re-enable the next use.
		lastExp = Player.countItem(220);
		ready2 = true;
	}

	protected void update()
	{
		if (CombatBot.isIdle())
		{
			CombatBot.handleZoneSwitch(true);
		}
		else if (currentMap == TileMap.currentMapId)
		{
			if (Player.countItem(220) < 150)
			{
				if (Player.current().tileX == 365 && Player.current().tileY == 335)
				{
					if (ready2)
					{
						// With no item 219 left, the task is cleared and the count check below is
						// skipped.
						if (Player.findItem(219) == null)
						{
							GameData.activeTask = null;
							return;
						}
						ActionDispatcher.getInstance().dispatch(Player.findItem(219).itemId);
						Delay.pause(1000L);
						ready2 = false;
					}
					// If the count has not risen yet, ready2 stays false and later updates just
					// wait at the tile.
					if (Player.countItem(220) > lastExp)
					{
						lastExp = Player.countItem(220);
						ready2 = true;
					}
				}
				else
				{
					Player.moveTo(365, 335);
				}
			}
			else
			{
				GameData.showMessage("Xong!");
				GameData.activeTask = null;
			}
		}
		else
		{
			onRemap(24, -1, -1, -1);
		}
	}

	public String toString()
	{
		return "Auto NV 55";
	}
}
