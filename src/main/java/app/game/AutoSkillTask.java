/*
 * A CombatBot tick task that keeps the player at a stored map and zone and, while there, spends a
 * chosen item and casts a skill. setUp must run before any tick: it resets base state and records
 * itemId, mode and the current map and zone. Each runTick first handles a dead or idle player, a
 * pending start map and any drift from the stored place, and at low HP only tries to drop filtered
 * items; otherwise it applies the mode logic. Running out of the item shows a message and sets
 * GameClient.bot to null.
 */
package app.game;

/**
 * Runs while the player stays in the zone captured at setup. Mode 0 uses the item itemId
 * until a matching BuffState exists, then casts skillId. Mode 1 uses the item on every tick.
 */
public class AutoSkillTask extends CombatBot {

    private int itemId;
    private int mode;

    /**
     * Static, so it is shared by every instance: setting it for one task changes it for all, and
     * both findSkillMonster and castSkillAt read it.
     */
    public static int skillId;

    /**
     * resetState runs first. The current map and zone are then stored as the place that runTick
     * returns the player to.
     */
    public void setUp(int itemId, int mode) {
        super.resetState();
        this.itemId = itemId;
        homeZone = MapManager.mapId;
        targetZone = MapManager.zoneId;
        this.mode = mode;
    }

    /**
     * Requests a drop for each unconsumed slot whose item id is a filter category, pausing 50 ms
     * after each accepted request; slots outside the filter fall into the empty branch and are
     * left alone.
     */
    void dropFilteredItems() {
        int i = 0;
        PlayerState me = PlayerState.current();
        for (i = 0; i < me.items.length; i++) {
            ActionSlot slot = me.items[i];
            if (slot != null && !slot.consumed) {
                if (!SellDecision.isFilterCategory(slot.item.id)) {
                } else if (FilterController.requestDrop(slot.index, slot)) {
                    Sleeper.sleep(50);
                }
            }

        }
    }

    /**
     * True when any unconsumed item's id equals a positive entry in buffIds. Zero or negative
     * entries are ignored.
     */
    boolean hasBuffItem() {
        int i = 0;
        int j = 0;
        int buffId = 0;
        PlayerState me = PlayerState.current();
        for (i = 0; i < me.items.length; i++) {
            ActionSlot slot = me.items[i];
            for (j = 0; j < GameClient.buffIds.length; j++) {
                buffId = GameClient.buffIds[j];
                if (buffId > 0) {
                    if (slot != null && slot.item.id == buffId && !slot.consumed) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the last monster whose status is neither 0 nor 1 and whose templateId equals
     * skillId, or null if there is none; a later match overwrites an earlier one.
     */
    private static BuffState findSkillMonster() {
        BuffState match = null;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState monster = (BuffState) ActorList.monsters.elementAt(i);
            if (monster.status != 0) {
                if (monster.status != 1 && monster.templateId == skillId) {
                    match = monster;
                }
            }
        }
        return match;
    }

    protected void runTick() {
        if (CombatBot.isDeadOrIdle(PlayerState.current())) {
            if (PlayerState.zoneChanged) {
                CombatBot.processZoneState(false);
                return;
            }
            return;
        }
        if (PlayerState.current().needsStart && PlayerState.startPending) {
            ensureStartMap();
            return;
        }
        // homeZone holds the map id and targetZone the zone id captured in setUp; a change in
        // either sends the player back before anything else runs this tick.
        if (homeZone != MapManager.mapId || targetZone != MapManager.zoneId) {
            handleZoneRemap(homeZone, targetZone, -1, -1);
            return;
        }

        // At 5 percent HP or less, no item or skill is used this tick; filtered items are dropped
        // only when a buff item is held.
        if (GameClient.hpPercent() <= 5) {
            if (hasBuffItem()) {
                dropFilteredItems();
                Sleeper.sleep(200);
            }
            return;
        }

        // Modes 0 and 1 are tested separately, so any other mode value does nothing past the
        // checks above.
        if (mode == 0) {
            if (!GameClient.hasItem(itemId)) {
                GameClient.showMessage("Đã hết vật phẩm cần sử dụng");
                GameClient.bot = null;
            } else {
                if (findSkillMonster() == null) {
                    // With no match yet, one of the item is used and the task waits 300 ms before
                    // the next tick looks again.
                    ActionSender.getInstance().sendUseItem(GameClient.findItem(itemId).index);
                    Sleeper.sleep(300);
                } else {
                    castSkillAt(skillId, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));

                }
            }
        }
        if (mode == 1) {
            if (!GameClient.hasItem(itemId)) {
                GameClient.showMessage("Đã hết vật phẩm cần sử dụng");
                GameClient.bot = null;
            } else {
                ActionSender.getInstance().sendUseItem(GameClient.findItem(itemId).index);
                Sleeper.sleep(25);
            }
        }
    }

    public String toString() {
        return "Auto vpsk";
    }
}
