package bot;

/**
 * Drives quest steps for player levels 9 to 16. A sectIndex of 0 means no sect was chosen; 1 to 6
 * select a column of the tables below.
 */
public class SectAutoTask extends BaseAutoTask {
    private int sectIndex;

    /**
     * Parallel tables indexed by sectIndex. Entry 0 is a placeholder for "no sect", so every table
     * must keep 7 entries in the same order.
     */
    private static final String[] sectNames = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};
    /**
     * Used as the map id that performSectSetup travels to.
     */
    private static final int[] sectTypeCodes = {0, 1, 1, 72, 72, 27, 27};
    /**
     * Used as the mode and action code in performSectSetup, and read again as the action in cases
     * 13 and 15.
     */
    private static final int[] sectLevels = {0, 9, 9, 10, 10, 11, 11};
    private static final int[] sectSlotIndexes = {0, 0, 1, 0, 1, 0, 1};
    private static final int[] sectItemIds = {0, 94, 114, 99, 109, 105, 119};
    private static final int[] sectPrimaryIds = {-1, 40, 49, 58, 67, 76, 85};
    /**
     * These two tables are indexed by player.classInfo.type, not sectIndex. Entry 0 is -1, so
     * class 0 never finds a book.
     */
    private static int[] skillBookIdsA = {-1, 41, 50, 59, 68, 77, 86};
    private static int[] skillBookIdsB = {-1, 42, 51, 60, 69, 78, 87};

    /**
     * Sums the weights of type-26 items with tier 0 to 4, so slotWeights needs at least 5 entries.
     * The stacking loop only gathers tiers up to 3, so this total can exceed what is actually
     * gathered.
     */
    private static int totalStackCount() {
        EquipSlot[] items = Player.current().inventory;
        int total = 0;
        for (int i = 0; i < items.length; i++) {
            EquipSlot slot;
            if ((slot = items[i]) != null && slot.info.type == 26 && slot.info.tier <= 4) {
                total += GameCanvas.slotWeights[slot.info.tier];
            }
        }
        return total;
    }

    public SectAutoTask() {
        super.init();
        this.sectIndex = 0;
    }

    /**
     * Only 1 to 6 are accepted; the no-argument constructor is the only way to get sectIndex 0.
     */
    public SectAutoTask(int sect) {
        super.init();
        if (sect >= 1 && sect <= 6) {
            this.sectIndex = sect;
            return;
        }
        throw new IllegalArgumentException("Phái phải từ 1 đến 6");
    }

    /**
     * Joins the sect in several blocking steps. If the player is on the wrong map it only requests
     * travel and returns, relying on a later event to call it again.
     */
    private void performSectSetup(Player player) {
        int mapId = sectTypeCodes[this.sectIndex];
        int action = sectLevels[this.sectIndex];
        int sectWeaponId = sectItemIds[this.sectIndex];
        int sectNpcId = sectPrimaryIds[this.sectIndex];

        if (TileMap.currentMapId != mapId) {
            requestMap(mapId, -2, -1, -1);
            return;
        }
        GameCanvas.setMode(5, 1, 0);
        EquipSlot slot;
        for (int i = 0; i < player.inventory.length; i++) {
            slot = player.inventory[i];
            if (slot != null && (slot.info.type == 22 || slot.info.type == 27)) {
                ActionDispatcher.instance().useItem(slot.id);
            }
        }
        // Gives the item uses above time to apply before the equipped slot is read.
        Sleeper.sleep(1000L);
        slot = player.equipped[1];
        if (slot != null) {
            ActionDispatcher.instance().sendSkill(slot.info.type);
            Sleeper.sleep(2000L);
        }
        // The task can be stopped or replaced during any sleep, so activeTask is rechecked after
        // each wait before sending more actions.
        if (GameData.activeTask != this) {
            return;
        }

        GameCanvas.setMode(action, 1, sectSlotIndexes[this.sectIndex]);
        // Polls every 100 ms for up to 10 s, about 100 checks, for the weapon to appear.
        long deadline = System.currentTimeMillis() + 10000L;
        while (GameData.activeTask == this && GameData.findItem(sectWeaponId) == null && System.currentTimeMillis() < deadline) {
            Sleeper.sleep(100L);
        }
        if (GameData.activeTask != this) {
            return;
        }

        EquipSlot weaponSlot;
        if ((weaponSlot = GameData.findItem(sectWeaponId)) == null) {
            GameData.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
            // Clearing activeTask stops the automation until it is started again.
            GameData.activeTask = null;
            return;
        }

        EquipSlot sectNpcSlot = GameData.findItem(sectNpcId);
        if (sectNpcSlot != null) {
            ActionDispatcher.instance().useItem(sectNpcSlot.id);
        }
        ActionDispatcher.instance().useItem(weaponSlot.id);
        Sleeper.sleep(1000L);

        if (GameData.activeTask != this) {
            return;
        }

        // Sells every inventory item of type below 10, type 16 or 17, or tier 23, each with its
        // full count.
        GameCanvas.setMode(4, 0, 0);
        for (int i = 0; i < player.inventory.length; i++) {
            EquipSlot slot2 = player.inventory[i];
            if (slot2 != null && (slot2.info.type < 10 || slot2.info.type == 16 || slot2.info.type == 17 || slot2.info.tier == 23)) {
                ActionDispatcher.instance().sellItem(slot2.id, slot2.count);
            }
        }
    }

    /**
     * Only players at level 17 or above are accepted, even though handleEvent acts on levels 9 to
     * 16.
     */
    public boolean canHandle(Player player) {
        return player.level >= 17;
    }

    public void handleEvent(Player player, int mapId, byte action) {
        // Levels below 9 go to the base class. mapId is narrowed to byte there, so values above
        // 127 wrap around.
        if (player.level < 9) {
            super.handleEvent(player, (byte) mapId, action);
            return;
        }

        EquipSlot stable;
        int stableNpc;
        EquipSlot missing;
        byte missingTier;
        // Only levels 9 to 16 have a case; any other level does nothing.
        switch (player.level) {
            case 9:
                if (player.classInfo.type != 0) {
                    if (TileMap.currentMapId == 28) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(28, -1, -1, -1);
                    }
                } else if (this.sectIndex == 0) {
                    GameData.showMessage("Hãy vào lớp!");
                    GameData.activeTask = null;
                } else {
                    performSectSetup(player);
                }
                return;
            case 10:
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 28) {
                        useSlot(-1);
                        performAction(5, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(28, -1, -1, -1);
                    }
                } else if (player.path.type == 1) {
                    if (TileMap.currentMapId == 4) {
                        useSlot(-1);
                        performAction(6, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(4, -1, -1, -1);
                    }
                } else if (player.path.type == 2) {
                    if (TileMap.currentMapId == 46) {
                        useSlot(-1);
                        performAction(7, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(46, -1, -1, -1);
                    }
                }
                return;
            case 11:
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 28) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(28, -1, -1, -1);
                    }
                } else if (player.path.type == 1) {
                    for (int i = 0; i < GameCanvas.players.size(); i++) {
                        Player nearby;
                        if ((nearby = (Player) GameCanvas.players.elementAt(i)) != null) {
                            ActionDispatcher.instance().targetPlayer(nearby.id);
                        }
                    }
                }
                return;
            case 12:
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 3) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(3, -1, -1, -1);
                    }
                    return;
                }

                boolean missingGear = false;
                int missingId = -1;
                missing = null;
                if (player.path.type == 1) {
                    missingGear = true;
                    // Indexed by classInfo.type. Index 0 gives 194, and the rest match
                    // sectItemIds.
                    missingId = new int[]{194, 94, 114, 99, 109, 105, 119}[player.classInfo.type];
                    // missingGear stays true only when the item is taken from an equipped slot. An
                    // item found in the inventory instead skips the sendSkill step below.
                    if ((missing = player.equipped[1]) == null) {
                        missingGear = false;
                        missing = GameData.findItem(missingId);
                    }
                } else if (player.path.type == 2) {
                    missingGear = true;
                    missingId = 174;
                    if ((missing = player.equipped[9]) == null) {
                        missingGear = false;
                        missing = GameData.findItem(174);
                    }
                } else if (player.path.type == 3) {
                    missingGear = true;
                    // Gender 1 uses 124; every other value uses 125.
                    missingId = player.gender == 1 ? 124 : 125;
                    if ((missing = player.equipped[8]) == null) {
                        missingGear = false;
                        missing = GameData.findItem(missingId);
                    }
                }

                // If the item is neither equipped nor carried, the player farms on map 4 instead.
                if (missing == null) {
                    if (TileMap.currentMapId == 4) {
                        useSlot(missingId);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(4, -1, -1, -1);
                    }
                    return;
                }

                missingTier = 0;
                int cost = 0;
                if (missing.isStackA()) {
                    // Half the weight, rounded down. The check below shifts it back, so a weight
                    // of 7 gives 3 and is compared as 6.
                    missingTier = (byte) (GameCanvas.slotWeights[missing.stackIndex] / 2);
                    cost = GameCanvas.upgradeCostsA[missing.stackIndex];
                } else if (missing.isStackB()) {
                    missingTier = (byte) (GameCanvas.slotWeightsB[missing.stackIndex] / 2);
                    cost = GameCanvas.upgradeCostsB[missing.stackIndex];
                } else if (missing.isStackC()) {
                    missingTier = (byte) (GameCanvas.slotWeightsC[missing.stackIndex] / 2);
                    cost = GameCanvas.upgradeCostsC[missing.stackIndex];
                }

                // Requires twice the cost in money, e.g. a cost of 500 needs at least 1000. Falls
                // back to farming on map 46 if stones or money run short.
                if (missingTier << 1 > totalStackCount() || cost << 1 > player.money) {
                    if (TileMap.currentMapId == 46) {
                        useSlot(1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(46, -1, -1, -1);
                    }
                    return;
                }
                if (TileMap.currentMapId != 22) {
                    requestMap(22, -2, -1, -1);
                    return;
                }
                if (missingGear) {
                    ActionDispatcher.instance().sendSkill(missing.info.type);
                    Sleeper.sleep(2000L);
                }
                // Kept so that a rise in stackIndex can be detected as a successful upgrade.
                int oldStackIndex = missing.stackIndex;
                GameCanvas.setMode(6, 0, 0);
                Sleeper.sleep(2000L);
                GameCanvas.stackInProgress = missing;
                // at most two upgrade attempts, stopping once the item level changes
                for (int attempt = 0; attempt < 2 && missing.stackIndex == oldStackIndex && GameData.activeTask == this; attempt++) {
                    GameCanvas.stackBuffer = new EquipSlot[18];
                    int filled = 0;
                    int gathered = 0;
                    // Stops as soon as the gathered weight reaches missingTier; the last stone can
                    // push it past that value.
                    for (int i = 0; i < player.inventory.length && gathered < missingTier && filled < GameCanvas.stackBuffer.length; i++) {
                        EquipSlot stone;
                        if ((stone = player.inventory[i]) != null && stone.info.type == 26 && stone.info.tier <= 4) {
                            // The stone is removed from the local inventory as it moves into the
                            // buffer.
                            player.inventory[i] = null;
                            GameCanvas.stackBuffer[filled++] = stone;
                            gathered += GameCanvas.slotWeights[stone.info.tier];
                        }
                    }
                    // resend until the buffer has been consumed or the task is no longer active
                    do {
                        Sleeper.sleep(1000L);
                        ActionDispatcher.instance().sendStack(GameCanvas.stackInProgress, GameCanvas.stackBuffer, false);
                        Sleeper.sleep(2000L);
                    } while (GameCanvas.stackBuffer[0] != null && GameData.activeTask == this);
                }
                GameCanvas.stackInProgress = null;
                ActionDispatcher.instance().useItem(missing.id);
                // Only a higher stackIndex ends the step. Otherwise control leaves the switch, and
                // the next event retries from the checks above.
                if (missing.stackIndex > oldStackIndex) {
                    PacketWaiter.finish();
                    return;
                }
                break;
            case 13:
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 4) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(4, -1, -1, -1);
                    }
                    return;
                }
                // Despite its name, this holds a map id: 56 for path 1, 0 for path 2, 73
                // otherwise.
                stableNpc = player.path.type == 1 ? 56 : player.path.type == 2 ? 0 : 73;
                if (TileMap.currentMapId != stableNpc) {
                    // mapId here is the method parameter, not the sect table.
                    if (TileMap.currentMapId != mapId) {
                        requestMap(mapId, -2, -1, -1);
                    } else if (GameCanvas.upgradeLevel < 10 && player.money >= 300 * (10 - GameCanvas.upgradeLevel)) {
                        GameCanvas.setMode(3, 0, 0);
                        ActionDispatcher.instance().sendEvent(7, 1, 10 - GameCanvas.upgradeLevel);
                        Sleeper.sleep(2000L);
                    } else {
                        GameCanvas.setMode(action, 0, 0);
                        ActionDispatcher.instance().sendAction(action, 0);
                        TileMap.waitForMapLoad();
                    }
                    return;
                }
                // Potions are used below half of the maximum, and only while hp is above 0.
                if (player.hp < player.maxHp / 2 && player.hp > 0) {
                    AutoRecovery.useHpPotion();
                }
                if (player.mp < player.maxMp / 2 && player.hp > 0) {
                    AutoRecovery.useMpPotion();
                }
                Player target;
                // Always targets the first entry in players.
                if (GameCanvas.players.size() > 0 && (target = (Player) GameCanvas.players.elementAt(0)) != null) {
                    Skill skillRef = CombatBot.pendingSkill;
                    if (TrigMath.absValue(player.posX - target.posX) > skillRef.rangeX || TrigMath.absValue(player.posY - target.posY) > skillRef.rangeY) {
                        if (player.path.type == 2) {
                            if (!Player.isSafe(target)) {
                                Player.moveTo(974, 240);
                                Sleeper.sleep(500L);
                                Screens.instance.shop.pressKey(-1);
                                Sleeper.sleep(250L);
                                Screens.instance.shop.releaseKey(-1);
                                Sleeper.sleep(500L);
                                return;
                            }
                            // Clamps x, so a target beyond the map width is approached at width
                            // minus 50.
                            Player.moveTo(target.posX < TileMap.mapPixelWidth ? target.posX : TileMap.mapPixelWidth - 50, target.posY);
                        } else {
                            Player.moveTo(target.posX < TileMap.mapPixelWidth ? target.posX : TileMap.mapPixelWidth - 50, target.posY);
                        }
                    }
                    CombatBot.targetList.removeAllElements();
                    CombatBot.pickList.removeAllElements();
                    CombatBot.pickList.addElement(target);
                    ActionDispatcher.instance().sendTargets(CombatBot.targetList, CombatBot.pickList, 1);
                    // Sets ready only once per cooldown period, restarting the timer when it does.
                    if (System.currentTimeMillis() - skillRef.lastCastTime >= skillRef.cooldownMs) {
                        skillRef.lastCastTime = System.currentTimeMillis();
                        skillRef.ready = true;
                    }
                }
                return;
            case 14:
                // The first book needs skillLevel 15; case 16 uses the second book at 20.
                if (player.skillLevel >= 15 && (stable = GameData.findItem(skillBookIdsA[player.classInfo.type])) != null) {
                    GameData.showMessage("Học sách kĩ năng");
                    ActionDispatcher.instance().useItem(stable.id);
                    Sleeper.sleep(1000L);
                }
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 29) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(29, -1, -1, -1);
                    }
                    return;
                }

                stableNpc = player.path.type;
                if (stableNpc == 1) {
                    if (TileMap.currentMapId == 29) {
                        // With itemCount at 1 or below, the task stops. requestMap below still
                        // runs after that.
                        if (GameData.itemCount() > 1) {
                            if (Sleeper.canUse(212)) {
                                useSlot(212);
                                return;
                            }
                            // After switching zone, control falls through to request map 29 with
                            // pendingSlot.
                            switchZone(TileMap.spawnType);
                        } else {
                            GameData.showMessage("Hành trang đầy, dừng auto");
                            GameData.activeTask = null;
                        }
                    }
                    requestMap(29, pendingSlot, -1, -1);
                } else if (stableNpc == 2) {
                    if (TileMap.currentMapId == 40) {
                        performAction(15, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                        useSlot(213);
                    } else {
                        requestMap(40, -1, -1, -1);
                    }
                }
                return;
            case 15:
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 63) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(63, -1, -1, -1);
                    }
                } else if (TileMap.currentMapId != mapId) {
                    requestMap(mapId, -2, -1, -1);
                } else {
                    GameCanvas.setMode(action, 0, 0);
                    PacketWaiter.finish();
                    CombatBot.escapeDanger();
                }
                return;
            case 16:
                if (player.skillLevel >= 20 && (stable = GameData.findItem(skillBookIdsB[player.classInfo.type])) != null) {
                    GameData.showMessage("Học sách kĩ năng");
                    ActionDispatcher.instance().useItem(stable.id);
                    Sleeper.sleep(1000L);
                }
                if (player.path.type == 0) {
                    if (TileMap.currentMapId == 63) {
                        useSlot(-1);
                        performAction(-1, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(63, -1, -1, -1);
                    }
                } else if (player.path.type == 1) {
                    if (TileMap.currentMapId == 63) {
                        useSlot(-1);
                        performAction(23, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(63, -1, -1, -1);
                    }
                } else if (player.path.type == 2) {
                    if (TileMap.currentMapId == 47) {
                        useSlot(-1);
                        performAction(24, pickTarget(Player.autoMobFilter, Player.autoMobRange, Player.autoMobLevel));
                    } else {
                        requestMap(47, -1, -1, -1);
                    }
                }
                return;
            default:
                break;
        }
    }

    public String toString() {
        // A sectIndex of 0 gives the generic label; otherwise the sect name is appended.
        if (this.sectIndex != 0) {
            return new StringBuffer().append("Auto 20 Class ").append(sectNames[this.sectIndex]).toString();
        }
        return "Auto NV 20";
    }
}
