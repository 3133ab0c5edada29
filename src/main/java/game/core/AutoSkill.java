/*
 * A CombatBot that keeps using one inventory item, chosen by matchesFlags, while staying in the
 * map and zone where it started. Each tick runs guards in a fixed order: untargetable player, busy
 * auto-jump, changed map or zone, then low HP. Only when all of them pass does mode 0 use the item
 * and fight matching entries, or mode 1 use it every 25 ms. Running out of the item logs a message
 * and clears BotHelper.pendingUse.
 */
package game.core;

public class AutoSkill extends CombatBot {
    private int skillId;
    private int mode;
    public static int skillType;

    void refreshZone() {
        Player player = Player.current();
        for (int i = 0; i < player.inventory.length; ++i) {
            Item2 item = player.inventory[i];
            // Because of short-circuiting, requestDrop runs only for non-null, unlocked items
            // whose template is flagged. The 50 ms pause follows each request it accepts.
            if (item == null || item.locked || !SellRules.isFlaggedType(item.template.id) || !AutoFilter.requestDrop(item.slot, item)) {
                continue;
            }
            Sleeper.sleep(50L);
        }
    }

    boolean hasReadyItem() {
        Player player = Player.current();
        for (int i = 0; i < player.inventory.length; ++i) {
            Item2 item = player.inventory[i];
            for (int j = 0; j < BotHelper.readyItemIds.length; ++j) {
                // Non-positive ids in readyItemIds are ignored, and one unlocked item matching a
                // positive id is enough.
                if (item == null || BotHelper.readyItemIds[j] <= 0 || item.template.id != BotHelper.readyItemIds[j] || item.locked) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private static Choice findSelectedItem() {
        Choice found = null;
        for (int i = 0; i < GameState2.monsters.size(); ++i) {
            Choice entry;
            // Entries with state 0 or 1, or of another kind, are skipped. Since found is
            // overwritten on every match, the last match in the list is returned, or null if there
            // is none.
            if ((entry = (Choice)GameState2.monsters.elementAt(i)).state == 0 || entry.state == 1 || entry.kind != skillType) {
                continue;
            }
            found = entry;
        }
        return found;
    }

    public void matchesFlags(int itemId, int useMode) {
        super.reset();
        skillId = itemId;
        // The current map and zone are captured as the place tick keeps returning to.
        this.pendingMap = MapManager.mapId;
        this.pendingZone = MapManager.alignX;
        mode = useMode;
    }

    protected void tick() {
        if (isUntargetable(Player.current())) {
            if (Player.zoneChanged) {
                updateZoneState(false);
                return;
            }
            return;
        }
        if (Player.current().busy && Player.autoJump) {
            ensureBuffs();
            return;
        }
        // Leaving the captured map or zone hands control to handleMapChange before any other step.
        if (this.pendingMap != MapManager.mapId || this.pendingZone != MapManager.alignX) {
            handleMapChange(this.pendingMap, this.pendingZone, -1, -1);
            return;
        }
        // At an HP ratio of 5 or below the bot only runs refreshZone and waits 200 ms, and only
        // when a ready item exists.
        if (BotHelper.getHpRatio() <= 5) {
            if (hasReadyItem()) {
                refreshZone();
                Sleeper.sleep(200L);
            }
            return;
        }
        if (mode == 0) {
            if (BotHelper.hasItem(skillId)) {
                // With no matching entry present, the item is used and the bot waits 300 ms;
                // otherwise it attacks entries of kind skillType.
                if (findSelectedItem() == null) {
                    ActionSender.getInstance().useItem(BotHelper.getItemEntry(skillId).code);
                    Sleeper.sleep(300L);
                } else {
                    targetAndCast(skillType, isThreatened(Player.posX, Player.posY, Player.posZ));
                }
            } else {
                BotHelper.log("Đã hết vật phẩm cần sử dụng");
                BotHelper.pendingUse = null;
            }
        }
        if (mode == 1) {
            if (BotHelper.hasItem(skillId)) {
                ActionSender.getInstance().useItem(BotHelper.getItemEntry(skillId).code);
                Sleeper.sleep(25L);
            } else {
                BotHelper.log("Đã hết vật phẩm cần sử dụng");
                BotHelper.pendingUse = null;
            }
        }
    }

    public String toString() {
        return "Auto vpsk";
    }
}
