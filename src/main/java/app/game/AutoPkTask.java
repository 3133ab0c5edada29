/*
 * Runs a PK routine at a configured map and coordinates from Config. Each tick first checks a
 * health percentage: the pet's hp when positive, else the player's hp, over the maximum for the
 * player's level. The run finishes only when pet hp is positive and that percentage is above 15 in
 * magnitude; it then restores savedTask if one is set, otherwise stops all tasks. Otherwise energy
 * decides between attacking nearby players in pkZone and calling attackNow in targetZone, walking
 * to the target point and changing map as needed.
 */
package app.game;

public class AutoPkTask extends CombatBot {
	/**
	 * Static, so the 300 ms attack spacing holds across instances.
	 */
	private static long lastAttackTime = 0;

	private boolean resting = false;
	public static CombatBot savedTask;

	public void beginZoneMove() {
		super.resetState();
		targetZone = Config.targetZone;

        this.homeZone = Config.homeMap;

	}

	@Override
	protected void runTick() {

		long hpPercent = (PlayerState.current().petHp > 0 ? PlayerState.current().petHp : PlayerState.current().playerHp)
				* 100 / ActorList.maxHpByLevel[PlayerState.current().level];
		// Example: petHp 300 with a maximum of 1000 gives 30, so the run finishes; petHp 0
		// satisfies the second clause and the run continues.
		if (!((PlayerState.current().petHp > 0 && Math.abs(hpPercent) <= 15)
				|| (PlayerState.current().petHp <= 0 && Math.abs(hpPercent) >= 0))) {
			ActionSender.getInstance().setRole(0);
			GameClient.showMessage("Đã pk xong!!");
			if (savedTask != null) {
				GameClient.bot = savedTask;
				GameClient.doneCount += 1;
				savedTask = null;
			} else {
				GameClient.stopAll();
			}
		} else if (PlayerState.current().energy <= 10 && !resting) {
			if (!CombatBot.isDeadOrIdle(PlayerState.current())) {
				if (MapManager.mapId == Config.homeMap && MapManager.zoneId == Config.pkZone) {

					if (PlayerState.current().x == Config.targetX && PlayerState.current().y == Config.targetY) {

						if (System.currentTimeMillis() - lastAttackTime >= 300) {
							SyncVector players = new SyncVector();

							for (int i = 0; i < ActorList.players.size(); i++) {

								PlayerState pkPlayer = (PlayerState) ActorList.players.elementAt(i);
								// Adds while the list holds at most pendingSkill.width entries, so
								// a width of 3 lets up to 4 players in.
								if (pkPlayer.hp > 0 && Math.abs(PlayerState.current().x - pkPlayer.x) <= 50 && Math.abs(PlayerState.current().y - pkPlayer.y) <= 50 && players.size() <= CombatBot.pendingSkill.width) {
									players.addElement(pkPlayer);
								}							
							 }
							if (players.size() > 0) {
								// Sends one attack with every player collected this tick.
								ActionSender.getInstance().sendSkillTargets(new SyncVector(), players, 2);
								lastAttackTime = System.currentTimeMillis();
							}
						}
						// nghỉ
						Sleeper.sleep(100);
						return;
					} else {
						// chạy tới toạ độ đích
						ActionSender.getInstance().setRole(3);
						if (Config.targetX != -1 && Config.targetY != -1) {
							PlayerState.walkTo(Config.targetX, Config.targetY);
						} else {
							Config.targetX = PlayerState.current().x;
							Config.targetY = PlayerState.current().y;
						}
						Sleeper.sleep(500);
						return;
					}

				} else {
					// nhảy tới bản đồ pk
					handleZoneRemap(Config.homeMap, Config.pkZone, -1, -1);

					return;
				}
			} else {
				CombatBot.processZoneState(true);
				return;
			}

		} else {
			// Hysteresis: energy 12 sets resting; later ticks stay in this branch and recompute
			// it, and only when energy reaches 6 or less does resting turn false and the PK branch
			// run again.
			resting = PlayerState.current().energy > 6 ? true : false;
			if (!CombatBot.isDeadOrIdle(PlayerState.current())) {
				if (MapManager.mapId == Config.homeMap && MapManager.zoneId == Config.targetZone) {

					if (PlayerState.current().x == Config.targetX && PlayerState.current().y == Config.targetY) {

						GameClient.attackNow();
						return;
					} else {
						// chạy tới toạ độ đích
						ActionSender.getInstance().setRole(3);
						if (Config.targetX != -1 && Config.targetY != -1) {
							PlayerState.walkTo(Config.targetX, Config.targetY);
						} else {
							Config.targetX = PlayerState.current().x;
							Config.targetY = PlayerState.current().y;
						}
						Sleeper.sleep(500);
						return;
					}

				} else {
					// nhảy tới bản đồ
					handleZoneRemap(Config.homeMap, Config.targetZone, -1, -1);

					return;
				}
			} else {
				CombatBot.processZoneState(true);
				return;
			}
		}

	}

	public String toString() {
		return "Auto PK âm";
	}

}
