/*
 * Holds a fixed PK spot and attacks players near it. refreshZone copies the map, the attack zone
 * and the target point from Config. Each tick restores the map and zone first, then walks to the
 * target point. Once standing exactly on that point, it hits eligible players and holds position.
 */
package game.core;

public class PkAttackTask extends CombatBot
{
	public PkAttackTask()
	{
	}

	public void refreshZone()
	{
		super.reset();
		pendingMap = Config.mapId;
		pendingZone = Config.attackZoneId;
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
		// Đã ở đúng vị trí → đánh người xung quanh rồi giữ chỗ
		if (Player.current().posX == Config.targetX
				&& Player.current().posY == Config.targetY)
		{
			applyPendingDelay();
			BotHelper.holdPosition();
			return;
		}
		if (Config.targetX != -1 && Config.targetY != -1)
		{
			Player.current().moveTo(Config.targetX, Config.targetY);
		}
		else
		{
			// Both coordinates are -1 when unset. The current position becomes the spot, so the
			// next tick finds the player already on it.
			Config.targetX = Player.current().posX;
			Config.targetY = Player.current().posY;
		}
		Sleeper.sleep(500);
	}

	private static long lastPkAttackTime;

	private void applyPendingDelay()
	{
		long now = System.currentTimeMillis();
		// The timestamp is static, so sends are limited to one per 300 ms across all instances.
		if (now - lastPkAttackTime < 300L)
			return;
		// pendingSkill.mode caps how many players are hit. Without a pending skill, only one is
		// hit.
		int hitCount = (pendingSkill != null) ? pendingSkill.mode : 1;
		ObjectList monsters = new ObjectList();
		Player me = Player.current();
		for (int i = 0; i < GameState2.nearbyPlayers.size() && monsters.size() < hitCount; i++)
		{
			Player e = (Player) GameState2.nearbyPlayers.elementAt(i);
			// Skips self, dead players, kinds 14, 5 and 15, any team other than 3, and anyone more
			// than 50 units away on either axis.
			if (e == null || e.id == me.id || e.hp <= 0
					|| e.kind == 14 || e.kind == 5
					|| e.kind == 15
					|| e.team != 3
					|| Math.abs(me.posX - e.posX) > 50
					|| Math.abs(me.posY - e.posY) > 50)
				continue;

			if (BotHelper.isTargetedName(e.name) || BlacklistChecker.isBlacklisted(e.name))
				continue;
			monsters.addElement(e);
		}
		if (monsters.size() > 0)
		{
			ActionSender.instance().sendAttack(new ObjectList(), monsters, 2);
			lastPkAttackTime = System.currentTimeMillis();
		}
	}

	public String toString()
	{
		return "Auto đánh PK";
	}
}
