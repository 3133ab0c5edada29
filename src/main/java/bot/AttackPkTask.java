/*
 * Keeps the character at a fixed spot in the configured PK map and fight zone and attacks nearby
 * eligible players from there. throttleSwitch loads the map, zone and spot from Config. update
 * remaps when the character is off target and walks to the spot. Once it is there, update runs the
 * attack step and then auto-attack.
 */
package bot;

public class AttackPkTask extends BotTask {
	// lan tan cong gan nhat
	private static long lastPkTime;
	@Override
	public void throttleSwitch() {
		enterMap();
		this.currentMap = Config.pkMap;
		this.targetMap = Config.pkFightZone;
		this.posX = Config.pkX;
		this.posY = Config.pkY;
	}
	@Override
	protected void update() {
		if (isPlayerIdle(Player.current())) {
			handleZoneSwitch(true);
			return;
		}
		if (MapInfo.currentMapId != currentMap
				|| MapInfo.spawnType != targetMap) {
			onRemap(currentMap, targetMap, -1, -1);
			return;
		}
		if (Player.current().x != Config.pkX
				|| Player.current().y != Config.pkY) {
			// A -1 coordinate means no spot is set yet, so the current position becomes the spot
			// instead of a move.
			if (Config.pkX != -1 && Config.pkY != -1)
				Player.moveTo(Config.pkX, Config.pkY);
			else {
				Config.pkX = Player.current().x;
				Config.pkY = Player.current().y;
			}
			Sleeper.sleep(500);
		} else {
			applyZoneCooldown();
			GameState.autoAttack();
		}
	}
	/** Tan cong cac nguoi choi gan do (toi da 300ms mot lan). */
	private void applyZoneCooldown() {
		if (System.currentTimeMillis() - lastPkTime < 300) return;
		// The number of targets per packet follows pendingSkill's maxTargets, or 1 when no skill
		// is pending.
		int maxTargets = pendingSkill != null ? pendingSkill.maxTargets : 1;
		SyncVector players2 = new SyncVector();
		final Player me = Player.current();
		for (int i = 0; i < GameState2.players.size()
				&& players2.size() < maxTargets; i++) {
			Player target = (Player) GameState2.players.elementAt(i);
			// Skips self, dead players, statuses 14, 5 and 15, anyone whose pkType is not 3,
			// anyone more than 50 px away on either axis, friends and blacklisted names.
			if (target == null || target.id == me.id
					|| target.hp <= 0
					|| target.status == 14
					|| target.status == 5
					|| target.status == 15
					|| target.pkType != 3
					|| Math.abs(me.x - target.x) > 50
					|| Math.abs(me.y - target.y) > 50
					|| GameState.isFriend(target.name)
					|| Blacklist.contains(target.name)) continue;
			players2.addElement(target);
		}
		if (players2.size() > 0) {
			// The monster list is empty, so only players are attacked; the timer advances only
			// when a packet was sent.
			PacketSender.getInstance().sendAttack(new SyncVector(), players2, 2);
			lastPkTime = System.currentTimeMillis();
		}
	}
	public String toString() {
		return "Auto đánh PK";
	}
}
