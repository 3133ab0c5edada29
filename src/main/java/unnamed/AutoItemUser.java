/*
 * Keeps the player in a recorded zone and room and spends a chosen item there on every tick.
 * matchesMobType stores the item id, the mode and the current location, and onTick later compares
 * against that location, walking back through moveToMap whenever the player is elsewhere. While
 * the cooldown tick count is 5 or less, onTick only drops qualifying unlocked items through
 * beginRecall. Mode 0 uses the item only when no active mob of the shared itemType exists and
 * otherwise targets one. Mode 1 uses it every tick.
 */
package unnamed;

// Tự động sử dụng vật phẩm
public class AutoItemUser extends AutoCombat {
	private int itemId;
	private int mode;

	/**
	 * Static, so it is shared by every instance; findSkillItem compares it against each mob's
	 * typeId.
	 */
	public static int itemType;

	/**
	 * Call this before ticking starts: it captures Location.zone and Location.room as the place
	 * onTick must stay in.
	 */
	public void matchesMobType(int itemId, int mode) {
		super.prepare();
		this.itemId = itemId;
		this.zoneId = Location.zone;
		this.zoneDestination = Location.room;
		this.mode = mode;
	}

	/**
	 * For each unlocked slot whose template id passes isSpecialCode, asks ItemFilterController to
	 * drop it. It pauses 50 ms only after a request that returns true.
	 */
	void beginRecall() {
		Actor player = Actor.current();

		for (int i = 0; i < player.items.length; i++) {
			ItemSlot item = player.items[i];
			if (item != null && !item.locked && ItemClassifier.isSpecialCode(item.template.id) && ItemFilterController.requestDrop(item.slot, item)) {
				Delay.pause(50);
			}
		}
	}

	/**
	 * Returns on the first unlocked item matching any positive entry of AppUtil.itemIds; zero or
	 * negative entries never match.
	 */
	boolean hasItemInSlots() {
		Actor player = Actor.current();

		for (int i = 0; i < player.items.length; i++) {
			ItemSlot item = player.items[i];
			for (int j = 0; j < AppUtil.itemIds.length; j++) {
				if (item != null && AppUtil.itemIds[j] > 0 && item.template.id == AppUtil.itemIds[j] && !item.locked) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Skips mobs in state 0 or 1 and keeps overwriting target, so the last matching mob in list
	 * order wins; null means none.
	 */
	private static Mob findSkillItem() {
		Mob target = null;
		for (int i = 0; i < AnimationTable.mobs.size(); i++) {
			Mob current;
			if ((current = (Mob) AnimationTable.mobs.elementAt(i)).state == 0 || current.state == 1) {
				continue;
			}

			if (current.typeId == itemType) {
				target = current;
			}
		}
		return target;
	}

	protected void onTick() {
		Actor player = Actor.current();

		if (isUnavailable(player)) {
			if (Actor.reviveEnabled) {
				handleReviveWait(false);
			}
			return;
		}
		if (player.dead && Actor.autoReturnEnabled) {
			returnToTown();
			return;
		}

		if (zoneId == Location.zone && zoneDestination == Location.room) {
			// Returning here means neither item mode runs until getCooldownTicks rises above 5.
			if (AppUtil.getCooldownTicks() <= 5) {
				if (this.hasItemInSlots()) {
					this.beginRecall();
					Delay.pause(200);
				}
				return;
			}

			if (this.mode == 0) {
				if (AppUtil.hasRemainingItem(this.itemId)) {
					if (findSkillItem() == null) {
						ActionSender.getInstance().useItem(AppUtil.getItemEntry(this.itemId).code);
						Delay.pause(300);
					} else {
						selectTarget(itemType, isNearQueuedMob(Actor.mapId, Actor.posX, Actor.posY));
					}
				} else {
					AppUtil.showMessage("Đã hết vật phẩm cần sử dụng");
					AppUtil.pendingTarget = null;
				}
			}

			// A plain if rather than else-if, but mode holds one value, so at most one branch runs
			// per tick.
			if (this.mode == 1) {
				if (AppUtil.hasRemainingItem(this.itemId)) {
					ActionSender.getInstance().useItem(AppUtil.getItemEntry(this.itemId).code);
					Delay.pause(25);
				} else {
					AppUtil.showMessage("Đã hết vật phẩm cần sử dụng");
					AppUtil.pendingTarget = null;
				}
			}
		} else {
			moveToMap(this.zoneId, this.zoneDestination, -1, -1);
		}
	}

	public String toString() {
		return "Auto vpsk";
	}

}
