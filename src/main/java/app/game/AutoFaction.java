package app.game;

/**
 * Quest line automation up to level 20. With a faction set, the level 9 step joins that faction.
 */
public class AutoFaction extends ScanHandler {
    /**
     * Set only by the constructors and stays fixed. 0 means no faction, and then the level 9 step
     * stops instead of joining.
     */
    private int faction;
    private static final String[] factionNames = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};

    // Per-faction lookup tables (indexed by faction 1–6)
    private static final int[] mapIds            = {0, 1, 1, 72, 72, 27, 27};
    private static final int[] tabIds            = {0, 9, 9, 10, 10, 11, 11};
    private static final int[] useSecondary      = {0, 0, 1, 0, 1, 0, 1};
    private static final int[] weaponItemIds     = {0, 94, 114, 99, 109, 105, 119};
    private static final int[] offhandItemIds    = {-1, 40, 49, 58, 67, 76, 85};

    // Skill book IDs per class, learned once mastery reaches 15 (A) and 20 (B)
    private static int[] skillBookIdsA = {-1, 41, 50, 59, 68, 77, 86};
    private static int[] skillBookIdsB = {-1, 42, 51, 60, 69, 78, 87};

    /** Sums the small weights of the type-26 items (subtype up to 4) in the inventory. */
    private static int sumSmallItemWeight() {
        Item2[] inventory = Player.current().inventory;
        int total = 0;
        for (int i = 0; i < inventory.length; i++) {
            Item2 item;
            if ((item = inventory[i]) != null && item.info.type == 26 && item.info.subtype <= 4)
                total += GameState2.smallWeights[item.info.subtype];
        }
        return total;
    }

    public AutoFaction() {
        super.init();
        this.faction = 0;
    }

    public AutoFaction(int faction) {
        super.init();
        // Checked here so that every per-faction table lookup later stays inside indices 1 to 6.
        if (faction < 1 || faction > 6)
            throw new IllegalArgumentException("Phái phải từ 1 đến 6");
        this.faction = faction;
    }

    /** Joins the chosen faction: goes to its map, takes and equips the faction weapon, then drops low-level items. */
    private void runFactionSetup(Player player) {
        int targetMap  = mapIds[faction];
        int tabId      = tabIds[faction];
        int weaponId   = weaponItemIds[faction];
        int offhandId  = offhandItemIds[faction];

        if (MapInfo.mapId != targetMap) {
            goTo(targetMap, -2, -1, -1);
            return;
        }

        GameState2.setMode(5, 1, 0);

        // Use items of type 22 and 27
        for (int i = 0; i < player.inventory.length; i++) {
            Item2 item;
            if ((item = player.inventory[i]) != null && (item.info.type == 22 || item.info.type == 27))
                PacketSender.sender().useItemById(item.serial);
        }

        Sleeper.sleep(1000);
        Item2 equipped;
        if ((equipped = player.equipped[1]) != null) {
            PacketSender.sender().useItemType((int) equipped.info.type);
            Sleeper.sleep(2000);
        }

        // The task may have been stopped or replaced during the sleeps above. Each later check
        // bails out rather than keep sending actions for a task that is no longer active.
        if (GameState.activeTask != this) return;
        GameState2.setMode(tabId, 1, useSecondary[faction]);

        // Wait up to 10 s for the faction weapon to arrive.
        long deadline = System.currentTimeMillis() + 10000;
        while (GameState.activeTask == this
                && GameState.findItem(weaponId) == null
                && System.currentTimeMillis() < deadline) {
            Sleeper.sleep(100);
        }
        if (GameState.activeTask != this) return;

        Item2 found;
        if ((found = GameState.findItem(weaponId)) == null) {
            GameState.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
            // Clearing the active task stops all automation, so the player has to restart it by
            // hand after fixing the cause.
            GameState.activeTask = null;
            return;
        }

        // The offhand item, if held, is used before the faction weapon.
        Item2 offhand;
        if ((offhand = GameState.findItem(offhandId)) != null)
            PacketSender.sender().useItemById(offhand.serial);

        PacketSender.sender().useItemById(found.serial);
        Sleeper.sleep(1000);
        if (GameState.activeTask != this) return;

        // Drop low-level items after joining the faction.
        GameState2.setMode(4, 0, 0);
        for (int i = 0; i < player.inventory.length; i++) {
            Item2 item;
            if ((item = player.inventory[i]) != null
                    && (item.info.type < 10 || item.info.type == 16 || item.info.type == 17 || item.info.subtype == 23))
                PacketSender.sender().dropStack(item.serial, item.count);
        }
    }

    @Override
    public boolean isEligible(Player player) {
        return player.level >= 17;
    }

    /**
     * Runs one step of the quest line for the player's current level.
     */
    public void handleEvent(Player player, int numberOfDoingThing, byte howMuch) {
        if (player.level < 9) {
            super.handleEvent(player, (byte) numberOfDoingThing, howMuch);
            return;
        }

        switch (player.level) {

            case 9: {
                // A nonzero class id means the faction is already joined, so the quest is
                // continued at map 28.
                if (player.classInfo.id != 0) {
                    if (MapInfo.mapId == 28) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(28, -1, -1, -1);
                    return;
                }
                if (this.faction == 0) {
                    GameState.showMessage("Hãy vào lớp!");
                    GameState.activeTask = null;
                    return;
                }
                runFactionSetup(player);
                return;
            }

            case 10: {
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 28) {
                        useItem(-1);
                        performAction(5, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(28, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 1) {
                    if (MapInfo.mapId == 4) {
                        useItem(-1);
                        performAction(6, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(4, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 2) {
                    if (MapInfo.mapId == 46) {
                        useItem(-1);
                        performAction(7, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(46, -1, -1, -1);
                    return;
                }
            }
            break;

            case 11: {
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 28) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(28, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 1) {
                    // Targets every non-null player in the list, one packet each.
                    for (int index = 0; index < GameState2.players.size(); index++) {
                        Player p1;
                        if ((p1 = (Player) GameState2.players.elementAt(index)) != null)
                            PacketSender.sender().targetPlayer(p1.id);
                    }
                }
            }
            break;

            case 12: {
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 3) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(3, -1, -1, -1);
                    return;
                }

                byte neededWeight = 0;
                int neededCount   = 0;
                int found         = 0;
                int itemId        = -1;
                Item2 item        = null;

                if (player.mode.id == 1) {
                    found  = 1;
                    // Indexed by classInfo.id 0 to 6. Unlike weaponItemIds, index 0 here is 194.
                    itemId = new int[] {194, 94, 114, 99, 109, 105, 119}[player.classInfo.id];
                    // found = 1 means the item is currently equipped. It is unequipped before
                    // upgrading and used again afterward.
                    if ((item = player.equipped[1]) == null) {
                        found = 0;
                        item  = GameState.findItem(itemId);
                    }
                } else if (player.mode.id == 2) {
                    found = 1;
                    itemId = 174;
                    if ((item = player.equipped[9]) == null) {
                        found = 0;
                        item  = GameState.findItem(174);
                    }
                } else if (player.mode.id == 3) {
                    found = 1;
                    itemId = (player.gender == 1) ? 124 : 125;
                    if ((item = player.equipped[8]) == null) {
                        found = 0;
                        item  = GameState.findItem(itemId);
                    }
                }

                // Also reached when mode id is not 1 to 3: item stays null and itemId stays -1.
                if (item == null) {
                    if (MapInfo.mapId == 4) {
                        useItem(itemId);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(4, -1, -1, -1);
                    return;
                }

                if (item.isSmall()) {
                    // The table weight is halved into a byte. Halves above 127 wrap negative, and
                    // odd weights lose 1: 9 becomes 4.
                    neededWeight = (byte) (GameState2.smallWeights[item.id] / 2);
                    neededCount  = GameState2.smallCounts[item.id];
                } else if (item.isMedium()) {
                    neededWeight = (byte) (GameState2.mediumWeights[item.id] / 2);
                    neededCount  = GameState2.mediumCounts[item.id];
                } else if (item.isLarge()) {
                    neededWeight = (byte) (GameState2.largeWeights[item.id] / 2);
                    neededCount  = GameState2.largeCounts[item.id];
                }

                // Doubled because up to two attempts each consume at least neededWeight. For a
                // table weight of 9, neededWeight is 4, so 8 is required. The count check likewise
                // needs capacity for twice the table count.
                if ((neededWeight << 1) > sumSmallItemWeight() || (neededCount << 1) > player.capacity) {
                    if (MapInfo.mapId == 46) {
                        useItem(1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(46, -1, -1, -1);
                    return;
                }

                if (MapInfo.mapId != 22) {
                    goTo(22, -2, -1, -1);
                    return;
                }

                if (found != 0) {
                    PacketSender.sender().useItemType((int) item.info.type);
                    Sleeper.sleep(2000);
                }

                int startId = item.id;
                GameState2.setMode(6, 0, 0);
                Sleeper.sleep(2000);
                GameState2.pendingItem = item;

                // Up to two upgrade attempts while the item ID stays the same.
                for (int attempt = 0; attempt < 2 && item.id == startId; attempt++) {
                    GameState2.pendingStack = new Item2[18];
                    int slotIndex   = 0;
                    int weightSum   = 0;
                    // Takes whole items until the sum reaches neededWeight, so the last item can
                    // overshoot it.
                    for (int slot = 0; slot < player.inventory.length && weightSum < neededWeight; slot++) {
                        Item2 candidate;
                        if ((candidate = player.inventory[slot]) != null
                                && candidate.info.type == 26
                                && candidate.info.subtype <= 3) {
                            // Clearing the slot keeps the next attempt from picking the same item
                            // again.
                            player.inventory[slot]           = null;
                            GameState2.pendingStack[slotIndex++] = candidate;
                            weightSum               += GameState2.smallWeights[candidate.info.subtype];
                        }
                    }
                    // Resends every 3 s. The loop ends only when something else clears
                    // pendingStack[0].
                    do {
                        Sleeper.sleep(1000);
                        PacketSender.sender().sendStack(GameState2.pendingItem, GameState2.pendingStack, false);
                        Sleeper.sleep(2000);
                    } while (GameState2.pendingStack[0] != null);
                }

                GameState2.pendingItem = null;
                PacketSender.sender().useItemById(item.serial);
                // A higher id means the upgrade took. Otherwise the case falls through to break
                // and the step repeats on a later call.
                if (item.id > startId) {
                    SleepGate.waitMove();
                    return;
                }
            }
            break;

            case 13: {
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 4) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(4, -1, -1, -1);
                    return;
                }

                // Mode 1 goes to map 56 and mode 2 to map 0. Every other mode goes to map 73.
                int targetMap = (player.mode.id == 1) ? 56 : (player.mode.id == 2) ? 0 : 73;

                if (MapInfo.mapId != targetMap) {
                    if (MapInfo.mapId != numberOfDoingThing) {
                        goTo(numberOfDoingThing, -2, -1, -1);
                        return;
                    }
                    // Tops the stage up to 10 at a cost of 300 capacity per missing stage. At
                    // stage 7 that needs 900 capacity and sends 3.
                    if (GameState2.stage < 10 && player.capacity >= 300 * (10 - GameState2.stage)) {
                        GameState2.setMode(3, 0, 0);
                        PacketSender.sender().sendStat(7, 1, 10 - GameState2.stage);
                        Sleeper.sleep(2000);
                        return;
                    }
                    GameState2.setMode(howMuch, 0, 0);
                    PacketSender.sender().setStatus(howMuch, 0);
                    MapInfo.waitForMapLoad();
                    return;
                }

                // Recovery is triggered below half, but only while alive, so a dead player with hp
                // 0 is left alone.
                if (player.hp < player.maxHp / 2 && player.hp > 0)
                    AutoRecovery.recoverHp();
                if (player.mp < player.maxMp / 2 && player.hp > 0)
                    AutoRecovery.recoverMp();

                Player target;
                if (GameState2.players.size() > 0 && (target = (Player) GameState2.players.elementAt(0)) != null) {
                    app.game.pendingSkill skill = CombatBot.pendingSkill;
                    // Move closer when the target is out of skill range.
                    if (MathUtil.absValue(player.x - target.x) > skill.width
                            || MathUtil.absValue(player.y - target.y) > skill.height) {
                        if (player.mode.id == 2) {
                            // In mode 2, an unreachable target is handled by walking to a fixed
                            // point and confirming the panel selection instead of chasing it.
                            if (!Player.isReachable(target)) {
                                Player.moveTo(974, 240);
                                Sleeper.sleep(500);
                                Screens.current.panel.select(-1);
                                Sleeper.sleep(250);
                                Screens.current.panel.confirm(-1);
                                Sleeper.sleep(500);
                                return;
                            }
                            // A target at or beyond the map's pixel width is approached at 50
                            // pixels inside the edge.
                            Player.moveTo(target.x < MapInfo.mapPixelWidth ? target.x : MapInfo.mapPixelWidth - 50, target.y);
                        } else {
                            Player.moveTo(target.x < MapInfo.mapPixelWidth ? target.x : MapInfo.mapPixelWidth - 50, target.y);
                        }
                    }
                    // The target goes in the ally list while the target list stays empty.
                    CombatBot.skillTargets.removeAllElements();
                    CombatBot.skillAllies.removeAllElements();
                    CombatBot.skillAllies.addElement(target);
                    PacketSender.sender().sendTargets(CombatBot.skillTargets, CombatBot.skillAllies, 1);
                    // Fires only after the cooldown has passed since the last start. Otherwise the
                    // step ends without casting.
                    if (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMs) {
                        skill.startedAt = System.currentTimeMillis();
                        skill.active = true;
                        return;
                    }
                }
            }
            break;

            case 14: {
                // Learn the first skill book if held
                Item2 item;
                if (player.mastery >= 15 && (item = GameState.findItem(skillBookIdsA[player.classInfo.id])) != null) {
                    GameState.showMessage("Học sách kĩ năng");
                    PacketSender.sender().useItemById(item.serial);
                    Sleeper.sleep(1000);
                }
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 29) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(29, -1, -1, -1);
                } else if (player.mode.id == 1) {
                    if (MapInfo.mapId == 29) {
                        // Needs at least two free slots. A full bag stops automation.
                        if (GameState.freeSlots() > 1) {
                            if (Sleeper.hasItem(212)) {
                                useItem(212);
                                return;
                            }
                            handleWeather(MapInfo.weatherType);
                        } else {
                            GameState.showMessage("Hành trang đầy, dừng auto");
                            GameState.activeTask = null;
                        }
                    }
                    goTo(29, fallback, -1, -1);
                } else if (player.mode.id == 2) {
                    if (MapInfo.mapId == 40) {
                        // Action 15 is sent before item 213 is used.
                        performAction(15, packArgs(Player.argA, Player.argB, Player.argC));
                        useItem(213);
                        return;
                    }
                    goTo(40, -1, -1, -1);
                }
            }
            break;

            case 15: {
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 63) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(63, -1, -1, -1);
                    return;
                }
                if (MapInfo.mapId != numberOfDoingThing) {
                    goTo(numberOfDoingThing, -2, -1, -1);
                    return;
                }
                GameState2.setMode(howMuch, 0, 0);
                SleepGate.waitMove();
                CombatBot.returnToSafeSpot();
            }
            break;

            case 16: {
                // Learn the second skill book if held
                Item2 item;
                // The second book needs mastery 20, just as the first needs 15 in the level 14
                // step.
                if (player.mastery >= 20 && (item = GameState.findItem(skillBookIdsB[player.classInfo.id])) != null) {
                    GameState.showMessage("Học sách kĩ năng");
                    PacketSender.sender().useItemById(item.serial);
                    Sleeper.sleep(1000);
                }
                if (player.mode.id == 0) {
                    if (MapInfo.mapId == 63) {
                        useItem(-1);
                        performAction(-1, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(63, -1, -1, -1);
                } else if (player.mode.id == 1) {
                    if (MapInfo.mapId == 63) {
                        useItem(-1);
                        performAction(23, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(63, -1, -1, -1);
                } else if (player.mode.id == 2) {
                    if (MapInfo.mapId == 47) {
                        useItem(-1);
                        performAction(24, packArgs(Player.argA, Player.argB, Player.argC));
                        return;
                    }
                    goTo(47, -1, -1, -1);
                }
            }
            break;
        }
    }

    @Override
    public String toString() {
        if (faction != 0)
            return "Auto 20 Class " + factionNames[faction];
        return "Auto NV 20";
    }
}
