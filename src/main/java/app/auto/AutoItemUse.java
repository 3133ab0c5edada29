/*
 * Repeatedly uses an item from a chosen slot while the character stays at the map and zone
 * recorded when the run was set up. matchesLootType must be called first: it stores the slot, the
 * mode and the current location. Each runTick then handles inactivity and town trips, walks back
 * through handleRemap when the location differs, stops at very low health, or uses the item. In
 * mode 0 the item is used only when findActiveItem finds no entry of the static kind; in mode 1 it
 * is used on every tick.
 */
package app.auto;

public class AutoItemUse extends FarmBot {	
    private int slot;
    private int mode3;
	public static int kind;
	
	/**
	 * Captures GameMap.currentMapId and borderStyleA at call time; runTick compares against these,
	 * so calling this somewhere else moves the working spot.
	 */
	public void matchesLootType(int vitpham, int mode) {
        super.beginRound();
        this.slot = vitpham;
        this.targetZone = GameMap.currentMapId;
        this.currentZone = GameMap.borderStyleA;
		this.mode3 = mode;
	}
	
    /** Gửi yêu cầu cho từng vật phẩm hợp lệ chưa khóa, nghỉ 50ms sau mỗi yêu cầu được nhận. */
    void resetWithCooldown() {
        PlayerState l = PlayerState.current();
        for (int i = 0; i < l.items.length; i++) {
            ItemSlot s = l.items[i];
            if (s == null || s.locked) continue;
            if (!SellRules.isCategoryA(s.item.id)) continue;
            // The 50ms pause follows only accepted requests; refused ones move straight on to the
            // next slot.
            if (ItemFilter.requestDrop(s.index, s)) {
                Pause.sleep(50);
                continue;
            }
		}
	}
	
    boolean hasUsableItems() {
        PlayerState l = PlayerState.current();
        for (int i = 0; i < l.items.length; i++) {
            ItemSlot s = l.items[i];
			for (int j = 0; j < BotSettings.buffItemIds.length; j++) {
				// Ids of zero or below in buffItemIds are skipped, so they never match a slot.
				if (s == null || BotSettings.buffItemIds[j] <= 0) continue;
				if (s.item.id == BotSettings.buffItemIds[j] && !s.locked) return true;
			}
		}
		return false;
	}
	
    private static ItemEntry2 findActiveItem() {
        ItemEntry2 result = null;
        // Scanning continues after a match, so the last entry of the wanted kind wins; the result
        // is null when none matches.
        for (int i = 0; i < Game2.itemList.size(); i++) {
            ItemEntry2 item = (ItemEntry2) Game2.itemList.elementAt(i);
            if (item.type == 0 || item.type == 1) continue;
    if (item.kind == kind) {
             result = item;
          
     }
  }
  return result;
}

	protected void runTick() {
        if (FarmBot.isInactive(PlayerState.current())) {
            if (PlayerState.ready) {
                FarmBot.tickZoneState(false);
            }
            return;
        }
        if (PlayerState.current().busy && PlayerState.inTown) {
            this.returnToTown();
            return;
        }
		boolean nearMonster = false;
        if (this.targetZone == GameMap.currentMapId && this.currentZone == GameMap.borderStyleA) {
            // At 5% health or below the tick ends here whether or not items were handled, so no
            // item is used until health rises.
            if (BotSettings.getHealthPercent() <= 5) {
	            if (this.hasUsableItems()) {
		            this.resetWithCooldown();
		            Pause.sleep(200);
				}
                return;
			}
			if (mode3 == 0) {
                if (BotSettings.hasItemsFor(this.slot)) {
                  // While a matching entry is active, mode 0 casts with the kind instead of using
                  // another item.
                  if (findActiveItem() == null) {
                            Downloader.getInstance().useItem(BotSettings.getItemSlot(this.slot).index);
				
                            Pause.sleep(300);
				  } else {
            nearMonster = this .isNearMonsterBlocked (PlayerState.posX,
                            PlayerState.posY, PlayerState.posZ);
                    this.castSkill(kind, nearMonster);
				  }
				} else {
                    BotSettings.showMessage("\u0110\u00e3 hết vật phẩm cần sử dụng");
                    BotSettings.currentItem = null;
				}
			}
			if (mode3 == 1) {
                if (BotSettings.hasItemsFor(this.slot)) {
                    Downloader.getInstance().useItem(BotSettings.getItemSlot(this.slot).index);
                    // Mode 1 has no active-entry check and repeats every tick after a 25ms pause.
                    Pause.sleep(25);
				} else {
	        BotSettings.showMessage("Đã hết vật phẩm cần sử dụng");
	        BotSettings.currentItem = null;
				}
			}
            } else {
                // Outside the recorded map or zone, handleRemap is asked to go back to the stored
                // target.
                this.handleRemap(this.targetZone, this.currentZone, -1, -1);
            }
        }

    public String toString() {
        return "Auto vpsk";
    }
}
