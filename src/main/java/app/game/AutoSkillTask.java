package app.game;

/**
 * Runs while the player stays in the zone captured at setup. Mode 0 uses the item in skillSlot
 * until a matching BuffState exists, then casts skillId. Mode 1 uses the item on every tick.
 */
public class AutoSkillTask extends CombatBot {

    private int skillSlot;
    private int mode;

    public static int skillId;

    /**
     * resetState runs first. The current map and weather are then stored as the zone that runTick
     * returns the player to.
     */
    public void matchesTargetFilter(int slot, int number) {
        super.resetState();
        skillSlot = slot;
        homeZone = MapManager.mapId;
        targetZone = MapManager.weatherType;
        mode = number;
    }

    void beginZoneMove() {
        int x = 0;
        PlayerState char_ = PlayerState.current();
        for (x = 0; x < char_.items.length; x++) {
            ActionSlot n = char_.items[x];
            if (n != null && !n.consumed) {
                // Items outside the filter category are left alone. Each accepted drop request is
                // followed by a 50 ms pause.
                if (!SellDecision.isFilterCategory(n.item.id)) {
                } else if (FilterController.requestDrop(n.index, n)) {
                    Sleeper.sleep(50);
                }
            }

        }
    }

    /**
     * True when any unconsumed item's id equals a positive entry in buffIds. Zero or negative
     * entries are ignored. The local skillId hides the static field.
     */
    boolean hasActiveEffect() {
        int x = 0;
        int y = 0;
        int skillId = 0;
        PlayerState role = PlayerState.current();
        for (x = 0; x < role.items.length; x++) {
            ActionSlot n = role.items[x];
            for (y = 0; y < GameClient.buffIds.length; y++) {
                skillId = GameClient.buffIds[y];
                if (skillId > 0) {
                    if (n != null && n.item.id == skillId && !n.consumed) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the last match in the list, or null if none. Every element of monsters is cast to
     * BuffState.
     */
    private static BuffState findSkillItem() {
        BuffState itm = null;
        for (int x = 0; x < ActorList.monsters.size(); x++) {
            BuffState item = (BuffState) ActorList.monsters.elementAt(x);
            if (item.status != 0) {
                if (item.status != 1 && item.templateId == skillId) {
                    itm = item;
                }
            }
        }
        return itm;
    }

    /**
     * The order of checks sets priority: death or idle, start map, zone drift, low HP, then the
     * item or skill step.
     */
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
        if (homeZone != MapManager.mapId || targetZone != MapManager.weatherType) {
            handleZoneRemap(homeZone, targetZone, -1, -1);
            return;
        }

        // At 5% HP or less nothing is used. If a buff item is held, filtered items are dropped.
        if (GameClient.hpPercent() <= 5) {
            if (hasActiveEffect()) {
                beginZoneMove();
                Sleeper.sleep(200);
            }
            return;
        }

        if (mode == 0) {
            if (!GameClient.hasItem(skillSlot)) {
                GameClient.showMessage("Đã hết vật phẩm cần sử dụng");
                GameClient.bot = null;
            } else {
                if (findSkillItem() == null) {
                    ActionSender.getInstance().sendUseItem(GameClient.findItem(skillSlot).index);
                    Sleeper.sleep(300);
                } else {
                    castSkillAt(skillId, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));

                }
            }
        }
        // Separate from the mode 0 branch, so any mode other than 0 or 1 does nothing.
        if (mode == 1) {
            if (!GameClient.hasItem(skillSlot)) {
                GameClient.showMessage("Đã hết vật phẩm cần sử dụng");
                GameClient.bot = null;
            } else {
                ActionSender.getInstance().sendUseItem(GameClient.findItem(skillSlot).index);
                Sleeper.sleep(25);
            }
        }
    }

    public String toString() {
        return "Auto vpsk";
    }
}
