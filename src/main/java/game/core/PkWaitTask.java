/*
 * Waits on a fixed spot for PK without attacking. Each tick restores the map and Config.zoneId,
 * then walks to Config's target point and only holds position once there. An unset point (-1) is
 * replaced by the current position.
 */
package game.core;

public class PkWaitTask extends CombatBot
{
	public PkWaitTask()
	{
	}

	public void refreshZone()
	{
		super.reset();
		pendingMap = Config.mapId;
		pendingZone = Config.zoneId;
		lastX = Config.targetX;
		lastY = Config.targetY;
	}

	protected void tick()
	{
		Player p = Player.current();
		if (isUntargetable(p))
		{
			updateZoneState(true);
			return;
		}
		if (MapManager.mapId != pendingMap || MapManager.alignX != pendingZone)
		{
			handleMapChange(pendingMap, pendingZone, -1, -1);
			return;
		}
		// Đã ở đúng vị trí → đứng giữ chỗ chờ PK
		if (Player.current().posX == Config.targetX
				&& Player.current().posY == Config.targetY)
		{
			BotHelper.holdPosition();
			return;
		}
		if (Config.targetX != -1 && Config.targetY != -1)
		{
			Player.current().moveTo(Config.targetX, Config.targetY);
		}
		else
		{
			Config.targetX = Player.current().posX;
			Config.targetY = Player.current().posY;
		}
		// Paces move attempts to at most two per second.
		Sleeper.sleep(500);
	}

	public String toString()
	{
		return "Auto chờ PK";
	}
}
