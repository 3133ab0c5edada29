/*
 * Combat task that attacks players. setMode saves the current map and zone as home, and each tick
 * returns there before attacking in the chosen mode, which toString labels "Tele" for 1.
 */
package game.core;

public class AttackPlayerTask extends CombatBot
{
	public void setMode(int m)
	{
		super.reset();
		pendingMap = MapManager.mapId;
		pendingZone = MapManager.alignX;
		mode = m;
	}

	protected void tick()
	{
		Player p = Player.current();
		if (isUntargetable(p))
		{
			updateZoneState(true);
			return;
		}
		// Returning home is only attempted while Player.mapChangeAllowed is set.
		if (Player.mapChangeAllowed
				&& (MapManager.mapId != pendingMap
						|| MapManager.alignX != pendingZone))
		{
			handleMapChange(pendingMap, pendingZone, -1, -1);
			return;
		}
		handleSkillTarget(mode);
	}

	public String toString()
	{
		return "Auto đánh người(" + (mode == 1 ? "Tele" : "Di chuyển") + ")";
	}

	public int mode;
}
