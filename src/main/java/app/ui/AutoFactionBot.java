/*
 * Automates the quest line from level 9 to level 16, one step per handleEvent call, and defers to
 * the base class below level 9. Each step switches on player level and quest stage. It either
 * travels toward the needed map and returns, or acts once on that map, so repeated calls move the
 * quest forward. At level 9, a character with no class joins a faction through runSkillSequence,
 * which reads parallel arrays indexed by faction. Level 12 upgrades an item with crystals summed
 * by sumSmallItemWeight. Long steps re-check BotActions.activeBot after each sleep and stop once
 * another bot, or null, has replaced this one.
 */
package app.ui;

/**
 * Automates the level 9-16 quest line, optionally joining a faction on the way.
 */
public class AutoFactionBot extends BaseBot {
    
    /** Faction (1-6): 1=Kiếm, 2=Tiêu, 3=Kunai, 4=Cung, 5=Đao, 6=Quạt; 0 for none */
    private int faction;
    
    /** Name labels for each faction */
    private static final String[] factionNames = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};
    
    /** Map where each faction is joined */
    private static final int[] zoneIds = {0, 1, 1, 72, 72, 27, 27};
    
    /** Bot mode used to join each faction */
    private static final int[] skillIndices = {0, 9, 9, 10, 10, 11, 11};
    
    /** Option passed along with the join mode */
    private static final int[] variants = {0, 0, 1, 0, 1, 0, 1};
    
    /** Weapon item IDs received on joining */
    private static final int[] weaponItemIds = {0, 94, 114, 99, 109, 105, 119};
    
    /** Extra item IDs received on joining */
    private static final int[] secondaryItemIds = {-1, 40, 49, 58, 67, 76, 85};
    
    /** Book item IDs for learning skills */
    private static int[] learnBookIds = {-1, 41, 50, 59, 68, 77, 86};
    
    /** Skill book item IDs learned at 20 points */
    private static int[] advancedBookIds = {-1, 42, 51, 60, 69, 78, 87};

    /**
     * Adds up GameState.itemWeights for every bag item of category 26 with tier 0 to 4, skipping
     * empty slots. An empty bag gives 0. Level 12 compares this sum with the weight an upgrade
     * needs.
     */
    private static int sumSmallItemWeight() {
        Item2[] bag = Player.current().bag;
        int total = 0;
        for (int i = 0; i < bag.length; i++) {
            Item2 s;
            if ((s = bag[i]) != null && s.template.category == 26 && s.template.tier <= 4) {
                total += GameState.itemWeights[s.template.tier];
            }
        }
        return total;
    }

    /**
     * With faction 0, a level-9 character with no class gets a log message and the bot stops
     * instead of joining a faction.
     */
    public AutoFactionBot() {
        super.initBase();
        faction = 0;
    }
    /**
     * Rejecting values outside 1 to 6 keeps every faction array lookup on a real entry. For
     * example, faction 4 reads map 72, mode 10, option 0 and weapon 99.
     */
    public AutoFactionBot(int faction) {
        super.initBase();
        if(faction < 1 || faction > 6) throw new IllegalArgumentException("Phái phải từ 1 đến 6");
        this.faction = faction;
    }

    /**
     * Precondition: faction is 1 to 6, because the level-9 caller returns early when it is 0.
     * Flow: reach the join map, use category 22 and 27 items, unequip slot 1, set the join mode,
     * wait for the weapon, use the extra item and the weapon, then sell filtered items.
     */
    private void runSkillSequence(Player player) {
        int zone = zoneIds[faction];
        int skillIdx = skillIndices[faction];
        int weaponId = weaponItemIds[faction];
        int secondaryId = secondaryItemIds[faction];

        // Travel takes a whole call. The sequence then restarts from the top on a later event,
        // once the player is on the map.
        if (WorldMap.currentMapId != zone) {
            travelTo(zone, -2, -1, -1);
            return;
        }

        // Mode 5 is set first, then every bag item of category 22 or 27 is used in bag order.
        GameState.setBotMode(5, 1, 0);
        for (int i4 = 0; i4 < player.bag.length; i4++) {
            Item2 s = player.bag[i4];
            if (s != null && (s.template.category == 22 || s.template.category == 27)) {
                PacketSender.get().useItem(s.uid);
            }
        }
        BotUtil.sleep(1000L);
        // Slot 1 is unequipped before the join mode is set. The 2-second pause runs only when
        // something was there.
        Item2 s = player.equipped[1];
        if (s != null) {
            PacketSender.get().unequipItem((int) s.template.category);
            BotUtil.sleep(2000L);
        }
        // Sleeps give other code time to change activeBot. Each check ends the sequence if this
        // bot is no longer the active one.
        if (BotActions.activeBot != this) {
            return;
        }
        GameState.setBotMode(skillIdx, 1, variants[faction]);
        // wait up to 10 seconds for the faction weapon to arrive
        long deadline = System.currentTimeMillis() + 10000L;
        // Polls every 100 ms, so at most about 100 checks in the 10 seconds. The loop exits early
        // on deactivation or once the weapon shows up.
        while (BotActions.activeBot == this && BotActions.findItem(weaponId) == null && System.currentTimeMillis() < deadline) {
            BotUtil.sleep(100L);
        }
        if (BotActions.activeBot != this) {
            return;
        }
        Item2 weapon;
        // A weapon still missing after the wait means the join failed. Clearing activeBot stops
        // the whole bot, not just this call.
        if ((weapon = BotActions.findItem(weaponId)) == null) {
            BotActions.log("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
            BotActions.activeBot = null;
            return;
        }
        // The extra item is optional. Only the weapon is required to continue.
        Item2 secondary = BotActions.findItem(secondaryId);
        if (secondary != null) {
            PacketSender.get().useItem(secondary.uid);
        }
        PacketSender.get().useItem(weapon.uid);
        BotUtil.sleep(1000L);
        if (BotActions.activeBot != this) {
            return;
        }
        // Mode 4 and then a sale of each matching bag stack at its full count: categories below
        // 10, 16, 17, or tier 23.
        GameState.setBotMode(4, 0, 0);
        for (int i4 = 0; i4 < player.bag.length; i4++) {
            Item2 s3 = player.bag[i4];
            if (s3 != null && (s3.template.category < 10 || s3.template.category == 16 || s3.template.category == 17 || s3.template.tier == 23)) {
                PacketSender.get().sellItem(s3.uid, s3.count);
            }
        }
    }

    @Override
    public boolean isEligible(Player player) {
        // True from level 17, one level past the last level this class handles.
        return player.level >= 17;
    }

    @Override
    public void handleEvent(Player player, int mode, byte flag) {
        // The mode is cast to byte for the base-class handler, so values outside -128 to 127 wrap.
        if (player.level < 9) {
            super.handleEarlyLevels(player, (byte)mode, flag);
        } else {
            switch (player.level) {

            case 9:
                // A nonzero classInfo means a class is already set, so the faction join is skipped
                // and the quest at map 28 is done instead.
                if (player.classInfo.value != 0) {
                    if (WorldMap.currentMapId == 28) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(28, -1, -1, -1);
                    }
                } else {
                    if (faction == 0) {
                        BotActions.log("Hãy vào lớp!");
                        BotActions.activeBot = null;
                        return;
                    }
                    runSkillSequence(player);
                }
                break;
            case 10:
                // Stages 0, 1 and 2 pair maps 28, 4 and 46 with skills 5, 6 and 7. Any other stage
                // does nothing.
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 28) {
                        useNpc(-1);
                        useSkill(5, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(28, -1, -1, -1);
                    }
                    break;
                }
                if (player.stage.value == 1) {
                    if (WorldMap.currentMapId == 4) {
                        useNpc(-1);
                        useSkill(6, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(4, -1, -1, -1);
                    }
                    break;
                }
                if (player.stage.value == 2) {
                    if (WorldMap.currentMapId == 46) {
                        useNpc(-1);
                        useSkill(7, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(46, -1, -1, -1);
                    }
                    break;
                }
                break;

            case 11:
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 28) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(28, -1, -1, -1);
                    }
                    // Returning here has the same effect as a break, because nothing runs after
                    // the switch.
                    return;
                }

                if (player.stage.value == 1) {
                    // Sends a request to every non-null nearby player, in list order.
                    for (int i1 = 0; i1 < GameState.nearbyPlayers.size(); i1++) {
                        Player p;
                        if ((p = (Player) GameState.nearbyPlayers.elementAt(i1)) != null) {
                            PacketSender.get().sendPlayerRequest(p.id);
                        }
                    }
                }
                break;
            case 12: {
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 3) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(3, -1, -1, -1);
                    }
                    return;
                }

                // true when the item is taken from an equipment slot
                boolean flag0 = false;
                // item ID to fetch from the NPC at map 4 if it is missing
                int i1 = -1;
                Item2 s = null;

                // Stage 1 looks at slot 1, indexing the inline array by classInfo, so class 0
                // gives 194. Stage 2 looks at slot 9 and item 174. Stage 3 looks at slot 8 and
                // item 124 or 125 by gender. Any other stage leaves s null and i1 at -1.
                if (player.stage.value == 1) {
                    flag0 = true;
                    i1 = (new int[] { 194, 94, 114, 99, 109, 105, 119 })[player.classInfo.value];
                    if ((s = player.equipped[1]) == null) {
                        flag0 = false;
                        s = BotActions.findItem(i1);
                    }
                } else if (player.stage.value == 2) {
                    flag0 = true;
                    i1 = 174;
                    if ((s = player.equipped[9]) == null) {
                        flag0 = false;
                        s = BotActions.findItem(174);
                    }
                } else if (player.stage.value == 3) {
                    flag0 = true;
                    i1 = player.gender == 1 ? 124 : 125;
                    if ((s = player.equipped[8]) == null) {
                        flag0 = false;
                        s = BotActions.findItem(i1);
                    }
                }

                // With no item in the slot or the bag, the NPC on map 4 is asked for item i1.
                if (s == null) {
                    if (WorldMap.currentMapId == 4) {
                        useNpc(i1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(4, -1, -1, -1);
                    }
                    break;
                }

                // half of the crystal weight and cost needed for the next upgrade
                byte b1 = 0;
                int i3 = 0;

                // If the item is none of the three kinds, b1 and i3 stay 0. The resource check
                // below then passes whenever the sum and money are not negative.
                if (s.isKindA()) {
                    b1 = (byte) (GameState.itemWeights[s.typeIndex] / 2);
                    i3 = GameState.itemCountsA[s.typeIndex];
                } else if (s.isKindB()) {
                    b1 = (byte) (GameState.itemWeightsB[s.typeIndex] / 2);
                    i3 = GameState.itemCountsB[s.typeIndex];
                } else if (s.isKindC()) {
                    b1 = (byte) (GameState.itemWeightsC[s.typeIndex] / 2);
                    i3 = GameState.itemCountsC[s.typeIndex];
                }

                // Doubling b1 gives the weight that two rounds of b1 each can consume. Example:
                // weight 7 gives b1 = 3, so 6 crystal weight is required. Likewise twice i3 must
                // not exceed money. A shortfall sends the player to NPC 1 on map 46.
                if (((b1 << 1) > sumSmallItemWeight()) || ((i3 << 1) > player.money)) {
                    if (WorldMap.currentMapId == 46) {
                        useNpc(1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(46, -1, -1, -1);
                    }
                    return;
                }

                // The upgrade only runs on map 22. Travel takes this call, and the checks above
                // repeat on the next one.
                if (WorldMap.currentMapId != 22) {
                    travelTo(22, -2, -1, -1);
                    return;
                }

                // Only an equipped item is unequipped. An item found in the bag is used as is.
                if (flag0) {
                    PacketSender.get().unequipItem((int) s.template.category);
                    BotUtil.sleep(2000L);
                }

                // f12 records the starting typeIndex. A change stops the rounds and, if higher,
                // triggers the long wait at the end.
                int f12 = s.typeIndex;

                GameState.setBotMode(6, 0, 0);
                BotUtil.sleep(2000L);
                // Packets refer to GameState.currentItem. It is cleared after the rounds so later
                // code does not reuse it.
                GameState.currentItem = s;

                // up to two upgrade rounds while the item has not leveled up
                for (int i4 = 0; i4 < 2 && s.typeIndex == f12 && BotActions.activeBot == this; i4++) {
                    // Each round builds a fresh 18-slot batch, so nothing from the previous
                    // round's batch remains.
                    GameState.pendingBatch = new Item2[18];
                    int i5 = 0;
                    int i6 = 0;

                    // Takes tier 0-4 crystals until their weight reaches b1. The last crystal may
                    // push the total past b1. Taken crystals are nulled in the bag so a later
                    // round cannot pick them again. The batch has 18 slots.
                    for (int i7 = 0; i7 < (player.bag).length && i6 < b1 && i5 < GameState.pendingBatch.length; i7++) {
                        Item2 s1;
                        if ((s1 = (player.bag)[i7]) != null
                                && s1.template.category == 26
                                && s1.template.tier <= 4) {
                            (player.bag)[i7] = null;
                            GameState.pendingBatch[i5++] = s1;
                            // i6 can overshoot b1. Example: b1 = 3 with two crystals of weight 2
                            // each takes both, and i6 ends at 4.
                            i6 += GameState.itemWeights[s1.template.tier];
                        }
                    }

                    // resend until the server has consumed the batch or the bot is no longer active
                    do {
                        BotUtil.sleep(1000L);
                        // The do-while sends at least once, even when the batch is empty because
                        // no crystals were found. In that case slot 0 is null and the loop ends
                        // after one send.
                        PacketSender.get().upgradeItem(GameState.currentItem,
                                GameState.pendingBatch, false);
                        BotUtil.sleep(2000L);
                    } while (GameState.pendingBatch[0] != null && BotActions.activeBot == this);
                }
                GameState.currentItem = null;
                // The item is used after the rounds whether or not its typeIndex changed.
                PacketSender.get().useItem(s.uid);

                // The long wait runs only after a successful level-up.
                if (s.typeIndex > f12) {
                    WaitGate.waitLong();
                }
                break;
            }
            case 13: {
                int i1;
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 4) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(4, -1, -1, -1);
                    }
                    return;
                }

                // Select map based on quest stage
                i1 = player.stage.value == 1 ? 56 : (player.stage.value == 2 ? 0 : 73);

                // Off the stage's map, the player first goes to the map given by mode. Each call
                // there does one thing: buy attempts, or take portal flag.
                if (WorldMap.currentMapId != i1) {
                    if (WorldMap.currentMapId != mode) {
                        travelTo(mode, -2, -1, -1);
                        return;
                    }
                    // top up to 10 before leaving, if affordable
                    if (GameState.attempts < 10
                            && player.money >= 300 * (10 - GameState.attempts)) {
                        // Example: 7 attempts buys 3 more, which needs at least 900 money. With 10
                        // or more, or too little money, the portal is taken instead.
                        GameState.setBotMode(3, 0, 0);
                        PacketSender.get().buyItem(7, 1, 10 - GameState.attempts);
                        BotUtil.sleep(2000L);
                    } else {
                        GameState.setBotMode(flag, 0, 0);
                        PacketSender.get().sendPortal(flag, 0);
                        // Waiting for the map load keeps the next event from running on the old
                        // map's state.
                        WorldMap.waitForMapLoad();
                    }
                    return;
                }

                // heal if HP < half
                if (player.hp < (player.maxHp / 2) && player.hp > 0) {
                    AutoRecovery.useHpPotion();
                }

                // restore mana if MP < half
                if (player.mp < (player.maxMp / 2) && player.hp > 0) {
                    AutoRecovery.useMpPotion();
                }

                Player target;
                // Only the first entry of nearbyPlayers is targeted.
                if (GameState.nearbyPlayers.size() > 0
                        && (target = (Player) GameState.nearbyPlayers.elementAt(0)) != null) {

                    Skill skill = CombatController.pendingSkill;
                    // Out of skill range on either axis means moving first. X is clamped near the
                    // map's right edge. Example: width 1000 and target x 1020 moves to x 950.
                    if (Trig.abs(player.posX - target.posX) > skill.rangeX
                            || Trig.abs(player.posY - target.posY) > skill.rangeY) {

                        if (player.stage.value == 2) {
                            // At stage 2, an unreachable target sends the player to a fixed point
                            // and presses and releases the panel. The call returns without
                            // attacking.
                            if (!Player.isReachable(target)) {
                                Player.moveTo(974, 240);
                                BotUtil.sleep(500L);
                                MainMenu.screen.panel.select(-1);
                                BotUtil.sleep(250L);
                                MainMenu.screen.panel.release(-1);
                                BotUtil.sleep(500L);
                                return;
                            }
                            Player.moveTo(target.posX < WorldMap.mapPixelWidth ? target.posX : WorldMap.mapPixelWidth - 50, target.posY);
                        } else {
                            // move close to the target before using the skill
                            Player.moveTo(target.posX < WorldMap.mapPixelWidth ? target.posX : WorldMap.mapPixelWidth - 50, target.posY);
                        }
                    }

                    // The attack goes out with an empty attack list and the target as the only
                    // support target.
                    CombatController.attackTargets.removeAllElements();
                    CombatController.supportTargets.removeAllElements();
                    CombatController.supportTargets.addElement(target);
                    PacketSender.get().sendAttack(CombatController.attackTargets, CombatController.supportTargets, 1);

                    // lastUsed is reset only once a full cooldown has passed, and the skill is
                    // then marked ready.
                    if (System.currentTimeMillis() - skill.lastUsed >= skill.cooldown) {
                        skill.lastUsed = System.currentTimeMillis();
                        skill.ready = true;
                    }
                }
                break;
            }
            case 14: {
                // At 15 points or more, the class's learn book is used if it is in the bag. The
                // stage logic runs either way.
                if (player.points >= 15) {
                    Item2 s = BotActions.findItem(learnBookIds[player.classInfo.value]);
                    if (s != null) {
                        BotActions.log("Học sách kĩ năng");
                        PacketSender.get().useItem(s.uid);
                        BotUtil.sleep(1000L);
                    }
                }
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 29) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(29, -1, -1, -1);
                    }
                    return;
                }
                if (player.stage.value == 1) {
                    if (WorldMap.currentMapId == 29) {
                        // When countBagItems returns 1 or less, the bot logs and stops.
                        if(BotActions.countBagItems() > 1) {
                            if(BotUtil.hasItem(212)) {
                                useNpc(212);
                                break;
                            } else {
                                moveToRegion(WorldMap.mapRegion);
                            }
                        } else {
                            BotActions.log("Hành trang đầy, dừng auto");
                            BotActions.activeBot = null;
                        }
                    }
                    // Reached when the player is off map 29, after moveToRegion, and after the
                    // stop above.
                    travelTo(29, this.defaultMode, -1, -1);
                    break;
                }
                if (player.stage.value == 2) {
                    if (WorldMap.currentMapId == 40) {
                        // At stage 2 the skill is used before the NPC, unlike the other stages.
                        useSkill(15, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                        useNpc(213);
                    } else {
                        travelTo(40, -1, -1, -1);
                    }
                    return;
                }
                break;
            }
            case 15:
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 63) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(63, -1, -1, -1);
                    }
                    return;
                }
                // From stage 1 on, the step needs the map given by mode. Once there, it sets mode
                // flag, waits, and restores the position.
                if (WorldMap.currentMapId != mode) {
                    travelTo(mode, -2, -1, -1);
                    return;
                }
                GameState.setBotMode(flag, 0, 0);
                WaitGate.waitLong();
                CombatController.recoverPosition();
                break;
            case 16: {
                // Same rule as level 14, but at 20 points with the advanced book.
                if (player.points >= 20) {
                    Item2 s = BotActions.findItem(advancedBookIds[player.classInfo.value]);
                    if (s != null) {
                        BotActions.log("Học sách kĩ năng");
                        PacketSender.get().useItem(s.uid);
                        BotUtil.sleep(1000L);
                    }
                }
                if (player.stage.value == 0) {
                    if (WorldMap.currentMapId == 63) {
                        useNpc(-1);
                        useSkill(-1, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(63, -1, -1, -1);
                    }
                    return;
                }
                // Stages 1 and 2 use skills 23 and 24 on maps 63 and 47.
                if (player.stage.value == 1) {
                    if (WorldMap.currentMapId == 63) {
                        useNpc(-1);
                        useSkill(23, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(63, -1, -1, -1);
                    }
                    return;
                }
                if (player.stage.value == 2) {
                    if (WorldMap.currentMapId == 47) {
                        useNpc(-1);
                        useSkill(24, encodeTarget(Player.SLOT_A, Player.SLOT_B, Player.SLOT_C));
                    } else {
                        travelTo(47, -1, -1, -1);
                    }
                    return;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Shows the faction's name when one is set, and otherwise the generic label.
        if (faction != 0) return "Auto 20 Class " + factionNames[faction];
        else return "Auto NV 20";
    }
}
