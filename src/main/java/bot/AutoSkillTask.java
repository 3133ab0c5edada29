/*
 * Drives an automated loop that stays on one recorded map and spawn type and keeps using an
 * inventory item chosen by index. It either uses the item alone or follows it with an attack on a
 * monster whose id matches skillId. matchesMonsterType must run first to record the location,
 * index and mode. update then checks idle, death, location and HP in that order before acting,
 * with fixed sleeps pacing each step.
 */
package bot;

public class AutoSkillTask extends CombatBot {
	private int targetIndex;
	private int mode; // 0=dùng vật phẩm rồi đánh, 1=chỉ dùng vật phẩm

	/**
	 * Static, so it is shared by every instance: findSkillItem matches monsters against it and
	 * update attacks it.
	 */
	public static int skillId;

	/**
	 * targetIndex: chỉ số vật phẩm cần dùng
	 * mode: 0=dùng vật phẩm rồi đánh, 1=chỉ dùng vật phẩm
	 */
	public void matchesMonsterType(int targetIndex, int mode) {
		super.enterMap();
		this.targetIndex = targetIndex;
		this.currentMap = TileMap.currentMapId;
		this.targetMap = TileMap.spawnType;
		this.mode = mode;
	}

	/**
	 * Called only from update when HP is 5% or lower; asks AutoFilter to drop each unlocked item
	 * whose id ItemFilter lists, pausing 50 ms after each accepted request.
	 */
	void throttleSwitch() {
		Player player = Player.current();
		for (int i = 0; i < player.inventory.length; i++) {
			Item2 item = player.inventory[i];
			if (item == null || item.locked) continue;
			if (!ItemFilter.isListedId(item.info.id)) continue;
			if (AutoFilter.requestDrop(item.code, item)) {
				Sleeper.sleep(50);
			}
		}
	}

	boolean hasBuffSkill() {
		Player player = Player.current();
		for (int i = 0; i < player.inventory.length; i++) {
			Item2 item = player.inventory[i];
			int j = 0;
			while (j < GameState.buffIds.length) {
				// Entries of zero or less in buffIds are skipped, so they never match an item.
				if (item != null && GameState.buffIds[j] > 0 && item.info.id == GameState.buffIds[j]
				    && !item.locked) {
					return true;
				}
				j++;
			}
		}
		return false;
	}

	private static Monster findSkillItem() {
		Monster best = null;
		for (int i = 0; i < GameCanvas.monsters.size(); i++) {
			Monster item = (Monster) GameCanvas.monsters.elementAt(i);
			// States 0 and 1 are excluded; later matches overwrite earlier ones, so the last
			// qualifying monster in the list is returned, or null if none.
			if (item.state != 0 && item.state != 1 && item.id == skillId) {
				best = item;
			}
		}
		return best;
	}

	protected void update() {
		if (CombatBot.isPlayerIdle(Player.current())) {
			if (Player.autoRecover) {
				CombatBot.handleZoneSwitch(false);
			}
			return;
		}
		if (Player.current().dead && Player.hasPendingAction) {
			returnHome();
			return;
		}

		// Any change of map id or spawn type sends control to onRemap instead of acting.
		if (currentMap == TileMap.currentMapId && targetMap == TileMap.spawnType) {
			if (GameState.hpPercent() <= 5) {
				if (hasBuffSkill()) {
					throttleSwitch();
					Sleeper.sleep(200);
				}
				return;
			}

			if (mode == 0) {
				if (GameState.hasPotionSlot(targetIndex)) {
					// Kiểm tra vật phẩm skill đang tồn tại trong map
					if (findSkillItem() == null) {
						// Chưa có => dùng vật phẩm skill
						ActionDispatcher.getInstance().sendUseItem(GameState.potionSlot(targetIndex).code);
						Sleeper.sleep(300);
					} else {
						// Đã có => tấn công mục tiêu skillId
						boolean blocked = isBlockedByMob(Player.attackX, Player.attackY, Player.attackZ);
						attackAtPoint(skillId, blocked);
					}
				} else {
					GameState.showMessage("Đã hết vật phẩm cần sử dụng");
					GameState.pendingPotion = null;
				}
			}

			if (mode == 1) {
				// Dùng vật phẩm liên tục
				if (GameState.hasPotionSlot(targetIndex)) {
					ActionDispatcher.getInstance().sendUseItem(GameState.potionSlot(targetIndex).code);
					Sleeper.sleep(25);
				} else {
					GameState.showMessage("Đã hết vật phẩm cần sử dụng");
					GameState.pendingPotion = null;
				}
			}
		} else {
			onRemap(currentMap, targetMap, -1, -1);
		}
	}

	public String toString() {
		return "Auto vpsk";
	}
}
