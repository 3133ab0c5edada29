/*
 * Automates gathering item 347 on map 42 until 99 are held. Each update first recovers through a
 * zone switch when the bot is idle, and returns to map 42 if the player is elsewhere. Otherwise it
 * walks to the target tile of the current stage, and once there picks up matching items lying at
 * that stage's item position. A rise in the item count moves on to the next stage. After the last
 * stage it advances to the next zone, counting 0 to 29 and wrapping. The stage and lastCount
 * values are static, so every instance shares them.
 */
package bot;

/**
 * Auto Mission 53
 * <p> Collects item 347 on map 42 until 99 are held, cycling through zones.
 */
public class AutoQuest53 extends CombatBot
{
	/**
	 * Index into the four coordinate arrays. It is reset to 0 once it passes the last stage.
	 */
	private static int stage;

	private int[] targetX;

	private int[] targetY;

	private int[] itemX;

	private int[] itemY;

	private static int lastCount;
	static
	{
		AutoQuest53.stage = 0;
		lastCount = 0;
	}

	public AutoQuest53()
	{
		// Stage i stands at (targetX[i], targetY[i]) and collects the item lying at (itemX[i],
		// itemY[i]); for example, stage 0 stands at (535, 528) and picks up at (503, 528).
		this.targetX = new int[] { 535, 760 };
		this.targetY = new int[] { 528, 504 };
		this.itemX = new int[] { 503, 745 };
		this.itemY = new int[] { 528, 480 };
	}

	public void throttleSwitch()
	{
		super.enterMap();
		currentMap = 42;
		targetMap = 0;
		// Baseline count, so that only items gained after entering count as stage progress.
		lastCount = Player.countItem(347);
	}

	protected void update()
	{
		if (CombatBot.isIdle())
		{
			CombatBot.handleZoneSwitch(true);
		}
		else if (currentMap == TileMap.currentMapId)
		{
			if (Player.countItem(347) < 99)
			{
				if (Player.current().tileX == this.targetX[stage] && Player.current().tileY == this.targetY[stage])
				{
					applyZoneCooldown();
					if (Player.countItem(347) > lastCount)
					{
						lastCount = Player.countItem(347);
						// Example: stage goes from 0 to 1, then from 1 to 2, which equals the
						// array length, so it resets to 0 and the zone advances; zone 29 wraps
						// back to 0.
						++stage;
						if (stage >= this.targetX.length)
						{
							stage = 0;
							++targetMap;
							if (targetMap > 29)
							{
								targetMap = 0;
							}
							moveToZone(targetMap);
						}
					}
				}
				else
				{
					Player.moveTo(this.targetX[stage], this.targetY[stage]);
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
			onRemap(42, -1, -1, -1);
		}
	}

	void applyZoneCooldown()
	{
		for (int i = 0; i < GameCanvas.tweens.size(); ++i)
		{
			final Tween tween;
			// Only an unfinished entry with curve id 347 lying exactly at this stage's item
			// coordinates is claimed, and its speed value is sent as the pickup argument.
			if ((tween = (Tween) GameCanvas.tweens.elementAt(i)) != null && !tween.finished && tween.curve.id == 347 && tween.currentValue == this.itemX[stage] && tween.currentY == this.itemY[stage])
			{
				Player.current().pendingItem = tween;
				ActionDispatcher.getInstance().sendPickup(tween.speed);
			}
		}
	}

	public String toString()
	{
		return "Auto NV 53";
	}
}
