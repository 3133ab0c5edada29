/*
 * Drives a character through a quest line one step per call. handleEvent passes quests below 9 to
 * the ScanHandler base. For quests 9 to 16 it branches on player.mode.id and the current
 * MapManager.mapId, and either starts travel with handleZoneRemap or acts on the map it is already
 * on. Most branches do one action and return, so progress comes from repeated calls that reread
 * game state. GameClient.bot links the two: long waits keep going only while it still equals this,
 * and setting it to null stops the automation.
 */
package app.game;

/**
 * Quest line automation, quests 0 to 16 (PlayerState.taskIndex). With a faction set, quest 9 joins
 * that faction.
 */
public class AutoFaction extends ScanHandler {
    /**
     * 0 when built by the no-argument constructor; otherwise 1 to 6, as the other constructor
     * enforces. It indexes the per-faction tables and factionNames, and a value of 0 makes quest 9
     * stop instead of joining.
     */
    private int faction;
    /**
     * Entry 0 is never shown, because toString reads this table only when faction is non-zero.
     */
    private static final String[] factionNames = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};

    // Per-faction lookup tables (indexed by faction 1–6)
    private static final int[] mapIds            = {0, 1, 1, 72, 72, 27, 27};
    /**
     * Passed as the first argument of ActorList.selectMenu when runFactionSetup opens the faction
     * tab.
     */
    private static final int[] tabIds            = {0, 9, 9, 10, 10, 11, 11};
    /**
     * Third argument of that selectMenu call; factions 2, 4 and 6 pass 1 and the others pass 0.
     */
    private static final int[] useSecondary      = {0, 0, 1, 0, 1, 0, 1};
    private static final int[] weaponItemIds     = {0, 94, 114, 99, 109, 105, 119};
    /**
     * Entry 0 is never read here: runFactionSetup is reached only after case 9 has rejected
     * faction 0.
     */
    private static final int[] offhandItemIds    = {-1, 40, 49, 58, 67, 76, 85};

    // Skill book IDs per class, learned at character level 15 (A) and 20 (B)
    private static int[] skillBookIdsA = {-1, 41, 50, 59, 68, 77, 86};
    /**
     * Both book tables are indexed by player.job.jobId, not by faction, and entry 0 holds -1.
     */
    private static int[] skillBookIdsB = {-1, 42, 51, 60, 69, 78, 87};

    /** Sums the small weights of the type-26 items (subtype up to 4) in the inventory. */
    private static int sumSmallItemWeight() {
        // Reads the current player through PlayerState.current(), not a parameter, and adds one
        // weight per occupied slot without multiplying by item.count. For example, slots of
        // subtype 1 and subtype 3 give smallWeights[1] + smallWeights[3]. Case 12 compares this
        // total with the upgrade requirement.
        ActionSlot[] inventory = PlayerState.current().items;
        int total = 0;
        for (int i = 0; i < inventory.length; i++) {
            ActionSlot item;
            if ((item = inventory[i]) != null && item.item.type == 26 && item.item.subtype <= 4)
                total += GameClient.smallWeights[item.item.subtype];
        }
        return total;
    }

    public AutoFaction() {
        // Both constructors reset the inherited state before setting faction.
        super.resetState();
        this.faction = 0;
    }

    public AutoFaction(int faction) {
        super.resetState();
        // Rejects anything outside 1 to 6 so that every table lookup in runFactionSetup stays
        // within its seven entries.
        if (faction < 1 || faction > 6)
            throw new IllegalArgumentException("Phái phải từ 1 đến 6");
        this.faction = faction;
    }

    /** Joins the chosen faction: goes to its map, takes and equips the faction weapon, then drops low-level items. */
    private void runFactionSetup(PlayerState player) {
        int targetMap  = mapIds[faction];
        int tabId      = tabIds[faction];
        int weaponId   = weaponItemIds[faction];
        int offhandId  = offhandItemIds[faction];

        // Off the faction map, only travel is started; the next call re-enters here and continues
        // once the map matches.
        if (MapManager.mapId != targetMap) {
            handleZoneRemap(targetMap, -2, -1, -1);
            return;
        }

        ActorList.selectMenu(5, 1, 0);

        // Use items of type 22 and 27
        for (int i = 0; i < player.items.length; i++) {
            ActionSlot item;
            if ((item = player.items[i]) != null && (item.item.type == 22 || item.item.type == 27))
                ActionSender.getInstance().sendUseItem(item.index);
        }

        // The pause lets the preceding requests settle before the item in equipment slot 1 is
        // acted on by type, which gets its own 2 s wait.
        Sleeper.sleep(1000);
        ActionSlot equipped;
        if ((equipped = player.equipment[1]) != null) {
            ActionSender.getInstance().useItemType(equipped.item.type);
            Sleeper.sleep(2000);
        }

        // Each check after a sleep drops out if the user stopped the bot or swapped in another
        // handler during the wait.
        if (GameClient.bot != this) return;
        ActorList.selectMenu(tabId, 1, useSecondary[faction]);

        // Wait up to 10 s for the faction weapon to arrive.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms and ends on the first of three conditions: the weapon appears, the
        // bot is replaced, or 10 s pass.
        while (GameClient.bot == this
                && GameClient.findItem(weaponId) == null
                && System.currentTimeMillis() < deadline) {
            Sleeper.sleep(100);
        }
        if (GameClient.bot != this) return;

        ActionSlot found;
        // If the weapon is still missing after the wait, clearing GameClient.bot stops the whole
        // automation, not just this step.
        if ((found = GameClient.findItem(weaponId)) == null) {
            GameClient.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
            GameClient.bot = null;
            return;
        }

        ActionSlot offhand;
        // The offhand item, if present, is used before the weapon.
        if ((offhand = GameClient.findItem(offhandId)) != null)
            ActionSender.getInstance().sendUseItem(offhand.index);

        ActionSender.getInstance().sendUseItem(found.index);
        Sleeper.sleep(1000);
        if (GameClient.bot != this) return;

        // Drop low-level items after joining the faction.
        ActorList.selectMenu(4, 0, 0);
        // Drops whole stacks (item.count) of items whose type is below 10, 16 or 17, or whose
        // subtype is 23.
        for (int i = 0; i < player.items.length; i++) {
            ActionSlot item;
            if ((item = player.items[i]) != null
                    && (item.item.type < 10 || item.item.type == 16 || item.item.type == 17 || item.item.subtype == 23))
                ActionSender.getInstance().dropStack(item.index, item.count);
        }
    }

    @Override
    public boolean isEligible(PlayerState player) {
        // True only from taskIndex 17 up, once quests 0 to 16 handled here are past.
        return player.taskIndex >= 17;
    }

    /**
     * Runs one step of the quest line for the player's current quest (taskIndex) and its step.
     */
    public void handleEvent(PlayerState player, int mapId, byte npcId) {
        if (player.taskIndex < 9) {
            // mapId is narrowed to byte for the base call, so values above 127 wrap.
            super.handleEvent(player, (byte) mapId, npcId);
            return;
        }

        // A taskIndex above 16 matches no case, and the call does nothing.
        switch (player.taskIndex) {

            case 9: {
                // A non-zero jobId means the character already has a job, so the step is done on
                // map 28 and the faction setup is skipped.
                if (player.job.jobId != 0) {
                    if (MapManager.mapId == 28) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(28, -1, -1, -1);
                    return;
                }
                // Without a chosen faction the automation stops here, since there is no table row
                // to join with.
                if (this.faction == 0) {
                    GameClient.showMessage("Hãy vào lớp!");
                    GameClient.bot = null;
                    return;
                }
                runFactionSetup(player);
                return;
            }

            case 10: {
                // Mode ids 0, 1 and 2 map to maps 28, 4 and 46 with skill arguments 5, 6 and 7;
                // any other mode falls through to break with no action.
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 28) {
                        useItem(-1);
                        castSkillAt(5, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(28, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 1) {
                    if (MapManager.mapId == 4) {
                        useItem(-1);
                        castSkillAt(6, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(4, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 2) {
                    if (MapManager.mapId == 46) {
                        useItem(-1);
                        castSkillAt(7, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(46, -1, -1, -1);
                    return;
                }
            }
            break;

            case 11: {
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 28) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(28, -1, -1, -1);
                    return;
                }
                if (player.mode.id == 1) {
                    // Sends a target request for every non-null player in the actor list on every
                    // call, with no wait between requests.
                    for (int index = 0; index < ActorList.players.size(); index++) {
                        PlayerState other;
                        if ((other = (PlayerState) ActorList.players.elementAt(index)) != null)
                            ActionSender.getInstance().targetPlayer(other.id);
                    }
                }
            }
            break;

            case 12: {
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 3) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(3, -1, -1, -1);
                    return;
                }

                // neededWeight and neededCount stay 0 if the item is neither small, medium nor
                // large, and the requirement check below then always passes.
                byte neededWeight = 0;
                int neededCount   = 0;
                int found         = 0;
                int itemId        = -1;
                ActionSlot item        = null;

                // found is 1 when the item is taken from an equipment slot and 0 when it comes
                // from the inventory through findItem; either lookup may yield null.
                if (player.mode.id == 1) {
                    found  = 1;
                    // Indexed by job.jobId 0 to 6. Unlike weaponItemIds, index 0 here is 194.
                    itemId = new int[] {194, 94, 114, 99, 109, 105, 119}[player.job.jobId];
                    if ((item = player.equipment[1]) == null) {
                        found = 0;
                        item  = GameClient.findItem(itemId);
                    }
                } else if (player.mode.id == 2) {
                    found = 1;
                    itemId = 174;
                    if ((item = player.equipment[9]) == null) {
                        found = 0;
                        item  = GameClient.findItem(174);
                    }
                } else if (player.mode.id == 3) {
                    found = 1;
                    // Gender 1 selects 124; any other value selects 125.
                    itemId = (player.gender == 1) ? 124 : 125;
                    if ((item = player.equipment[8]) == null) {
                        found = 0;
                        item  = GameClient.findItem(itemId);
                    }
                }

                // With no item to upgrade, including a mode id outside 1 to 3, where itemId stays
                // -1, the step farms on map 4 using itemId.
                if (item == null) {
                    if (MapManager.mapId == 4) {
                        useItem(itemId);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(4, -1, -1, -1);
                    return;
                }

                if (item.isSmall()) {
                    // The requirement depends on the item's size class and its current
                    // upgradeLevel; it is halved into a byte here and doubled back in the check
                    // below.
                    neededWeight = (byte) (GameClient.smallWeights[item.upgradeLevel] / 2);
                    neededCount  = GameClient.smallCounts[item.upgradeLevel];
                } else if (item.isMedium()) {
                    neededWeight = (byte) (GameClient.mediumWeights[item.upgradeLevel] / 2);
                    neededCount  = GameClient.mediumCounts[item.upgradeLevel];
                } else if (item.isLarge()) {
                    neededWeight = (byte) (GameClient.largeWeights[item.upgradeLevel] / 2);
                    neededCount  = GameClient.largeCounts[item.upgradeLevel];
                }

                // Example: smallWeights[level] = 40 gives neededWeight 20, so 40 is compared with
                // sumSmallItemWeight(); a count entry of 5 requires capacity of at least 10. If
                // either falls short, the step farms on map 46 with useItem(1).
                if ((neededWeight << 1) > sumSmallItemWeight() || (neededCount << 1) > player.capacity) {
                    if (MapManager.mapId == 46) {
                        useItem(1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(46, -1, -1, -1);
                    return;
                }

                // Upgrading happens only on map 22, and this travel uses -2 like the other map
                // changes that lead to an NPC action.
                if (MapManager.mapId != 22) {
                    handleZoneRemap(22, -2, -1, -1);
                    return;
                }

                // An equipped item is first acted on by type, with a 2 s wait, before the upgrade
                // menu opens.
                if (found != 0) {
                    ActionSender.getInstance().useItemType(item.item.type);
                    Sleeper.sleep(2000);
                }

                // The starting upgradeLevel is kept so that a change in it during the loop can be
                // detected.
                int startId = item.upgradeLevel;
                ActorList.selectMenu(6, 0, 0);
                Sleeper.sleep(2000);
                // pendingItem stays set for the whole attempt loop and is cleared after it,
                // whether or not the upgrade succeeded.
                GameClient.pendingItem = item;

                // Up to two upgrade attempts while the item ID stays the same.
                for (int attempt = 0; attempt < 2 && item.upgradeLevel == startId && GameClient.bot == this; attempt++) {
                    // Each attempt starts with a fresh batch of 18 slots.
                    GameClient.pendingStack = new ActionSlot[18];
                    int slotIndex   = 0;
                    int weightSum   = 0;
                    // Takes whole items until the sum reaches neededWeight, so the last item can
                    // overshoot it. The batch holds at most 18 items.
                    for (int slot = 0; slot < player.items.length && weightSum < neededWeight
                            && slotIndex < GameClient.pendingStack.length; slot++) {
                        ActionSlot candidate;
                        if ((candidate = player.items[slot]) != null
                                && candidate.item.type == 26
                                && candidate.item.subtype <= 4) {
                            // The slot is cleared in the local inventory array so that a second
                            // attempt cannot pick the same item again. For example, with
                            // neededWeight 20 and weights 8, 8, 8, three items are taken for a
                            // total of 24.
                            player.items[slot]           = null;
                            GameClient.pendingStack[slotIndex++] = candidate;
                            weightSum               += GameClient.smallWeights[candidate.item.subtype];
                        }
                    }
                    // Resends every 3 s until something else clears pendingStack[0] or the task is
                    // stopped or replaced.
                    do {
                        Sleeper.sleep(1000);
                        ActionSender.getInstance().sendStack(GameClient.pendingItem, GameClient.pendingStack, false);
                        Sleeper.sleep(2000);
                    } while (GameClient.pendingStack[0] != null && GameClient.bot == this);
                }

                GameClient.pendingItem = null;
                ActionSender.getInstance().sendUseItem(item.index);
                // On success the step waits on SleepGate and returns; otherwise it breaks, and the
                // next call starts the whole quest 12 check again.
                if (item.upgradeLevel > startId) {
                    SleepGate.waitMove();
                    return;
                }
            }
            break;

            case 13: {
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 4) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(4, -1, -1, -1);
                    return;
                }

                // Mode 1 targets map 56, mode 2 map 0, and any other non-zero mode map 73.
                int targetMap = (player.mode.id == 1) ? 56 : (player.mode.id == 2) ? 0 : 73;

                if (MapManager.mapId != targetMap) {
                    // Away from the target map, the step first travels to the map the caller
                    // passed in, then deals with the NPC given by npcId.
                    if (MapManager.mapId != mapId) {
                        handleZoneRemap(mapId, -2, -1, -1);
                        return;
                    }
                    // Example: stage 7 needs capacity of at least 300 × 3 = 900 and sends 3. When
                    // stage is 10 or more, or capacity is short, the NPC is used instead.
                    if (GameClient.stage < 10 && player.capacity >= 300 * (10 - GameClient.stage)) {
                        ActorList.selectMenu(3, 0, 0);
                        ActionSender.getInstance().sendStat(7, 1, 10 - GameClient.stage);
                        Sleeper.sleep(2000);
                        return;
                    }
                    ActorList.selectMenu(npcId, 0, 0);
                    ActionSender.getInstance().setStatus(npcId, 0);
                    // Returns only after the map has loaded, so the next call sees the new mapId.
                    MapManager.waitForMapLoad();
                    return;
                }

                // Each restore is tried only while the character is alive and below half; maxHp 99
                // gives a threshold of 49 through integer division.
                if (player.hp < player.maxHp / 2 && player.hp > 0)
                    ActionCooldown.tryUseAttack();
                if (player.mp < player.maxMp / 2 && player.hp > 0)
                    ActionCooldown.tryUseSkill();

                PlayerState target;
                // Only the first entry in the players list is used as the target.
                if (ActorList.players.size() > 0 && (target = (PlayerState) ActorList.players.elementAt(0)) != null) {
                    Skill skill = CombatBot.pendingSkill;
                    // Move closer when the target is out of skill range.
                    if (TrigMath.absValue(player.x - target.x) > skill.screenX
                            || TrigMath.absValue(player.y - target.y) > skill.screenY) {
                        if (player.mode.id == 2) {
                            // In mode 2, an unreachable target leads to a fixed position and a
                            // select and confirm on the screen panel, and the call returns without
                            // attacking.
                            if (!PlayerState.isReachable(target)) {
                                PlayerState.moveTo(974, 240);
                                Sleeper.sleep(500);
                                GameScreen.screen.panel.select(-1);
                                Sleeper.sleep(250);
                                GameScreen.screen.panel.confirm(-1);
                                Sleeper.sleep(500);
                                return;
                            }
                            // A target x beyond the map width is clamped to 50 pixels inside the
                            // right edge.
                            PlayerState.moveTo(target.x < MapManager.mapPixelWidth ? target.x : MapManager.mapPixelWidth - 50, target.y);
                        } else {
                            PlayerState.moveTo(target.x < MapManager.mapPixelWidth ? target.x : MapManager.mapPixelWidth - 50, target.y);
                        }
                    }
                    // The lists are rebuilt with the target as the only ally entry and sent on
                    // every call, whether or not the skill is off cooldown.
                    CombatBot.skillTargets.removeAllElements();
                    CombatBot.skillAllies.removeAllElements();
                    CombatBot.skillAllies.addElement(target);
                    ActionSender.getInstance().sendSkillTargets(CombatBot.skillTargets, CombatBot.skillAllies, 1);
                    // The skill is restamped and marked active only after its cooldown has passed;
                    // otherwise control falls through to break.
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
                ActionSlot item;
                // The book is learned in the same call before the mode-specific step runs.
                if (player.level >= 15 && (item = GameClient.findItem(skillBookIdsA[player.job.jobId])) != null) {
                    GameClient.showMessage("Học sách kĩ năng");
                    ActionSender.getInstance().sendUseItem(item.index);
                    Sleeper.sleep(1000);
                }
                // These branches do not return after travel and fall through to the break.
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 29) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(29, -1, -1, -1);
                } else if (player.mode.id == 1) {
                    // On map 29 with more than one free slot, item 212 is used if held, and
                    // otherwise the zone is switched. A full inventory clears the bot. In every
                    // path except using item 212, control still reaches the handleZoneRemap call
                    // below.
                    if (MapManager.mapId == 29) {
                        if (GameClient.freeSlots() > 1) {
                            if (Sleeper.hasItem(212)) {
                                useItem(212);
                                return;
                            }
                            switchToEmptierZone(MapManager.zoneId);
                        } else {
                            GameClient.showMessage("Hành trang đầy, dừng auto");
                            GameClient.bot = null;
                        }
                    }
                    handleZoneRemap(29, fallback, -1, -1);
                } else if (player.mode.id == 2) {
                    if (MapManager.mapId == 40) {
                        // In mode 2 the skill is cast before useItem(213), the reverse of the
                        // order used in the other branches.
                        castSkillAt(15, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        useItem(213);
                        return;
                    }
                    handleZoneRemap(40, -1, -1, -1);
                }
            }
            break;

            case 15: {
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 63) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(63, -1, -1, -1);
                    return;
                }
                // Like quest 13, travels to the map passed in by the caller, talks to npcId, waits
                // on SleepGate and then returns to the safe spot.
                if (MapManager.mapId != mapId) {
                    handleZoneRemap(mapId, -2, -1, -1);
                    return;
                }
                ActorList.selectMenu(npcId, 0, 0);
                SleepGate.waitMove();
                CombatBot.returnToSafeSpot();
            }
            break;

            case 16: {
                // Learn the second skill book if held
                ActionSlot item;
                // The second book needs level 20, just as the first needs 15 in the quest 14
                // step.
                if (player.level >= 20 && (item = GameClient.findItem(skillBookIdsB[player.job.jobId])) != null) {
                    GameClient.showMessage("Học sách kĩ năng");
                    ActionSender.getInstance().sendUseItem(item.index);
                    Sleeper.sleep(1000);
                }
                if (player.mode.id == 0) {
                    if (MapManager.mapId == 63) {
                        useItem(-1);
                        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(63, -1, -1, -1);
                } else if (player.mode.id == 1) {
                    if (MapManager.mapId == 63) {
                        useItem(-1);
                        castSkillAt(23, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(63, -1, -1, -1);
                } else if (player.mode.id == 2) {
                    if (MapManager.mapId == 47) {
                        useItem(-1);
                        castSkillAt(24, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                        return;
                    }
                    handleZoneRemap(47, -1, -1, -1);
                }
            }
            break;
        }
    }

    @Override
    public String toString() {
        // The label names the chosen faction only when one was given to the constructor.
        if (faction != 0)
            return "Auto 20 Class " + factionNames[faction];
        return "Auto NV 20";
    }
}
