/*
 * Automates a character's quest chain one step per call, choosing the action from cp.taskId and
 * cp.taskState.value: travel to a map, talk to an NPC, upgrade gear, fight, or use a skill book.
 * handleStep is the entry point; it hands task ids below 9 to the inherited handleEarlyStep and
 * switches over ids 9 to 16 itself. Most branches do one move or one talk and return, so repeated
 * calls walk the character through each state. The faction chosen at construction indexes six
 * parallel tables that runFactionRoutine reads during task 9. GameState.activeAuto is compared
 * with this after waits, and setting it to null is how the bot stops itself.
 */
package app.auto;

/**
 * Each call acts on the current map and quest state, so progress depends on handleStep being
 * invoked again after each return.
 */
public class AutoFactionBot extends ScanHandler {

    /**
     * Set once by a constructor and used as the index into every per-faction table below.
     */
    private int faction; // 0 = NV, 1 = Kiếm, 2 = Tiêu, 3 = Kunai, 4 = Cung, 5 = Đao, 6 = Quạt

    /**
     * Accepts only 1 to 6; any other value throws before the field is set, so the tables are never
     * indexed with an out-of-range faction from this path.
     */
    public AutoFactionBot(int f) {
        super();
        super.initialize();
        if (f < 1 || f > 6) {
            throw new IllegalArgumentException("Phái phải từ 1 đến 6");
        } else {
            this.faction = f;
        }
    }

    /**
     * Leaves faction at 0, so task 9 stops the bot with a message unless the character already has
     * a class.
     */
    public AutoFactionBot() {
        super();
        super.initialize();
        this.faction = 0;
    }

    /**
     * Index 0 of each table is an unused placeholder for faction 0; entries 1 to 6 follow the
     * faction numbering.
     */
    private static final String[] factionNames = new String[]{"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};
    /**
     * Despite the name, runFactionRoutine uses this value as the map id to travel to, so factions
     * 1 and 2 share map 1, 3 and 4 share map 72, and 5 and 6 share map 27.
     */
    private static final int[] weaponTypes = new int[]{0, 1, 1, 72, 72, 27, 27};
    /**
     * Passed as the first argument to selectMenu once the character is on the faction's map.
     */
    private static final int[] actionTypes = new int[]{0, 9, 9, 10, 10, 11, 11};
    /**
     * Passed as the third argument to that selectMenu call; it alternates 0 and 1 so the two
     * factions sharing a map and a first argument are told apart.
     */
    private static final int[] actionModes = new int[]{0, 0, 1, 0, 1, 0, 1};
    /**
     * Id of the item the routine waits for after choosing the faction, then uses.
     */
    private static final int[] itemIds = new int[]{0, 94, 114, 99, 109, 105, 119};
    /**
     * Id of a second item that is used before the main one, but only if it is found in the
     * inventory.
     */
    private static final int[] offhandItemIds = new int[]{-1, 40, 49, 58, 67, 76, 85};


    /**
     * Adds crystalValues[level] for every inventory item with template type 26 and level at most
     * 4; for example, two level-1 items and one level-3 item give 2*crystalValues[1] +
     * crystalValues[3]. Returns 0 for an inventory with no such items.
     */
    private static int sumPillWeight() {
        Item2[] items = Player.current().inventory;
        int result = 0;
        for (int index = 0; index < items.length; ++index) {
            Item2 item;
            // The level check keeps the lookup within the first five entries of crystalValues.
            if ((item = items[index]) != null && item.template.type == 26 && item.template.level <= 4) {
                result += GameState2.crystalValues[item.template.level];
            }
        }
        return result;
    }

    /**
     * Indexed by cp.classInfo.value, so a character with class 0 looks up -1.
     */
    private static int[] bookIdsLevel15 = new int[]{-1, 41, 50, 59, 68, 77, 86};
    private static int[] bookIdsLevel20 = new int[]{-1, 42, 51, 60, 69, 78, 87};

    /**
     * Joins the chosen faction in one pass once on the right map; if the character is elsewhere,
     * it only starts the trip and returns, relying on the next call.
     */
    private void runFactionRoutine(Player cp) {
        int type = weaponTypes[faction];
        int action = actionTypes[faction];
        int itemId = itemIds[faction];
        int offhandItemId = offhandItemIds[faction];
        if (MapInfo.mapId != type) {
            moveToMap(type, -2, -1, -1);
            return;
        } else {
            // Opens menu 5 and then uses every inventory item of template type 22 or 27.
            GameState2.selectMenu(5, 1, 0);
            for (int index = 0; index < cp.inventory.length; ++index) {
                Item2 item;
                if ((item = cp.inventory[index]) != null && (item.template.type == 22 || item.template.type == 27)) {
                    PacketSender.instance().useItem(item.slot);
                }
            }
            Sleeper.sleep(1000L);
            // Equipment slot 1 is unequipped, with a two-second wait, before the faction menu is
            // chosen.
            Item2 weapon = cp.equipment[1];
            if (weapon != null) {
                PacketSender.instance().unequip((int) weapon.template.type);
                Sleeper.sleep(2000L);
            }
            // Checked after every wait so a bot that has been stopped or replaced sends no more
            // packets.
            if (GameState.activeAuto != this) {
                return;
            }
            GameState2.selectMenu(action, 1, actionModes[faction]);
            // chờ tối đa 10 giây để nhận vũ khí của phái
            for (long endtime = System.currentTimeMillis() + 10000L; GameState.activeAuto == this && GameState.findItem(itemId) == null && System.currentTimeMillis() < endtime; ) {
                Sleeper.sleep(100L);
            }
            if (GameState.activeAuto != this) {
                return;
            }

            Item2 item2;
            // A second lookup is needed because the loop may have ended by timeout rather than by
            // finding the item.
            if ((item2 = GameState.findItem(itemId)) == null) {
                GameState.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
                // Clearing activeAuto stops the bot; the user has to start it again.
                GameState.activeAuto = null;
                return;
            } else {
                Item2 offhand = GameState.findItem(offhandItemId);
                if (offhand != null) {
                    // The offhand item, if present, is used before the main faction item.
                    PacketSender.instance().useItem(offhand.slot);
                }
                PacketSender.instance().useItem(item2.slot);
                Sleeper.sleep(1000L);
                if (GameState.activeAuto != this) {
                    return;
                }
                // Opens menu 4 and sells the whole stack of each item whose template type is below
                // 10, is 16 or 17, or whose template level is 23.
                GameState2.selectMenu(4, 0, 0);
                for (int index = 0; index < cp.inventory.length; ++index) {
                    Item2 item;
                    if ((item = cp.inventory[index]) != null && (item.template.type < 10 || item.template.type == 16 || item.template.type == 17 || item.template.level == 23)) {
                        PacketSender.instance().sellItem(item.slot, item.count);
                    }
                }
                return;
            }
        }
    }

    /**
     * True once taskId reaches 17, the first id past the last case handled in handleStep.
     */
    public boolean meetsLevelRequirement(Player cp) {
        return cp.taskId >= 17;
    }

    /**
     * step is used as a map id in tasks 13 and 15, and currentHpStrategy as a menu id and action
     * argument there; both reach handleEarlyStep unchanged for early tasks.
     */
    public void handleStep(Player cp, int step, byte currentHpStrategy) {
        if (cp.taskId < 9) {
            super.handleEarlyStep(cp, (byte) step, currentHpStrategy);
            return;
        } else {
            Player player;
            int index;
            Skill skill;
            Item2 item;

            switch (cp.taskId) {
                case 9:
                    // A non-zero class value means the character already has a class, so it talks
                    // to the NPC on map 28 instead of running the faction routine.
                    if (cp.classInfo.value != 0) {
                        if (MapInfo.mapId == 28) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(28, -1, -1, -1);
                        }
                        return;
                    }


                    // chưa vào phái
                    if (faction == 0) {
                        // không chọn phái: dừng bot
                        GameState.showMessage("Hãy vào lớp!");
                        GameState.activeAuto = null;
                        return;
                    } else {
                        // thực hiện quy trình vào phái
                        runFactionRoutine(cp);
                        return;
                    }

                case 10:
                    // Each of states 0, 1 and 2 talks on a different map (28, 4, 46) with first
                    // talkTo arguments 5, 6 and 7; other states do nothing.
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 28) {
                            setTarget(-1);
                            talkTo(5, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(28, -1, -1, -1);
                        }
                        return;
                    } else if (cp.taskState.value == 1) {
                        if (MapInfo.mapId == 4) {
                            setTarget(-1);
                            talkTo(6, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(4, -1, -1, -1);
                        }
                        return;
                    } else if (cp.taskState.value == 2) {
                        if (MapInfo.mapId == 46) {
                            setTarget(-1);
                            talkTo(7, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(46, -1, -1, -1);
                        }
                        return;
                    }
                    return;

                case 11:
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 28) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(28, -1, -1, -1);
                        }
                        return;
                    } else if (cp.taskState.value == 1) {
                        // mời party
                        for (index = 0; index < GameState2.nearbyChars.size(); ++index) {
                            if ((player = (Player) GameState2.nearbyChars.elementAt(index)) != null) {
                                PacketSender.instance().inviteToParty(player.charId);
                            }
                        }
                    }
                    break;

                case 12:
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 3) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(3, -1, -1, -1);
                        }
                        return;
                    } else {
                        // 1 nếu vật phẩm đang được trang bị
                        index = 0;
                        int itemId = -1;
                        item = null;

                        if (cp.taskState.value == 1) {
                            index = 1;
                            // Indexed by class value; index 0 yields 194, and entries 1 to 6 match
                            // itemIds.
                            itemId = new int[]{194, 94, 114, 99, 109, 105, 119}[cp.classInfo.value];
                            if ((item = cp.equipment[1]) == null) {
                                index = 0;
                                item = GameState.findItem(itemId);
                            }
                        } else if (cp.taskState.value == 2) {
                            index = 1;
                            itemId = 174;
                            if ((item = cp.equipment[9]) == null) {
                                index = 0;
                                item = GameState.findItem(174);
                            }
                        } else if (cp.taskState.value == 3) {
                            index = 1;
                            // The item id depends on gender: 0x7C when gender is 1, 0x7D
                            // otherwise.
                            itemId = cp.gender == 1 ? 0x7C : 0x7D;
                            if ((item = cp.equipment[8]) == null) {
                                index = 0;
                                item = GameState.findItem(itemId);
                            }
                        }
                        // With the item neither worn nor carried, the target is set to its id and
                        // the NPC on map 4 is asked, presumably to obtain it.
                        if (item == null) {
                            if (MapInfo.mapId == 4) {
                                setTarget(itemId);
                                talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                            } else {
                                moveToMap(4, -1, -1, -1);
                            }
                            return;
                        } else {
                            byte quantity = 0; // một nửa số đan cần cho cấp hiện tại
                            int pillQuantity = 0;
                            if (item.isWeapon()) {
                                // Half the crystal cost for the item's tier, rounded down; a cost
                                // of 7 gives quantity 3, so the check below needs only 6 crystal
                                // value.
                                quantity = (byte) (GameState2.crystalValues[item.tier] / 2);
                                // Despite its name, this holds the gold cost for the tier, and it
                                // is doubled and compared with cp.gold below.
                                pillQuantity = GameState2.weaponUpgradeGold[item.tier];
                            } else if (item.isArmor()) {
                                quantity = (byte) (GameState2.armorCrystalCost[item.tier] / 2);
                                pillQuantity = GameState2.armorUpgradeGold[item.tier];
                            } else if (item.isAccessory()) {
                                quantity = (byte) (GameState2.accessoryCrystalCost[item.tier] / 2);
                                pillQuantity = GameState2.accessoryUpgradeGold[item.tier];
                            }
                            // Both checks double the halved values, so they ask for the full
                            // crystal value and twice the gold amount; failing either sends the
                            // character to map 46 to talk with target 1.
                            if (!(quantity << 1 <= sumPillWeight() && pillQuantity << 1 <= cp.gold)) {
                                // chưa đủ đan hoặc tiền để đập
                                if (MapInfo.mapId == 46) {
                                    setTarget(1);
                                    talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                                } else {
                                    moveToMap(46, -1, -1, -1);
                                }
                                return;
                            } else {
                                if (MapInfo.mapId != 22) {
                                    // The upgrade only runs on map 22; arriving takes a separate
                                    // call.
                                    moveToMap(22, -2, -1, -1);
                                    return;
                                } else {
                                    // đủ tiền, đủ đan, đập

                                    if (index != 0) {
                                        // tháo trang bị
                                        PacketSender.instance().unequip((int) item.template.type);
                                        Sleeper.sleep(2000L);
                                    }

                                    // tierBackup lets the loop and the code after it detect a
                                    // successful upgrade by a change in item.tier, which only
                                    // happens when this same Item2 object is updated.
                                    int tierBackup = item.tier;

                                    GameState2.selectMenu(6, 0, 0);
                                    Sleeper.sleep(2000L);

                                    // upgradeItem and upgradeMaterials are shared state read by
                                    // the upgrade send below; upgradeItem is reset to null after
                                    // the attempts.
                                    GameState2.upgradeItem = item;
                                    // bỏ đan vào vật phẩm, đập tối đa 2 lần
                                    for (int attemptCount = 0; attemptCount < 2 && item.tier == tierBackup && GameState.activeAuto == this; ++attemptCount) {
                                        // A new 18-slot array per attempt, so at most 18 crystals
                                        // go into one attempt.
                                        GameState2.upgradeMaterials = new Item2[18];
                                        int filled = 0;
                                        // Collects level 0 to 4 crystals until their summed value
                                        // reaches quantity. Each taken crystal is nulled in the
                                        // inventory so the second attempt cannot pick it again.
                                        // The last crystal may push the total past quantity.
                                        for (int k = 0, index3 = 0; k < cp.inventory.length && index3 < quantity && filled < GameState2.upgradeMaterials.length; ++k) {
                                            Item2 crystal;
                                            if ((crystal = cp.inventory[k]) != null && crystal.template.type == 26 && crystal.template.level <= 4) {
                                                cp.inventory[k] = null;
                                                GameState2.upgradeMaterials[filled++] = crystal;
                                                index3 += GameState2.crystalValues[crystal.template.level];
                                            }
                                        }
                                        // Resends the upgrade while slot 0 of upgradeMaterials is
                                        // still set. This class never clears it itself, so the
                                        // loop ends when something else does or the bot is stopped.
                                        do {
                                            Sleeper.sleep(1000L);
                                            PacketSender.instance().upgrade(GameState2.upgradeItem, GameState2.upgradeMaterials, false);
                                            Sleeper.sleep(2000L);
                                        } while (GameState2.upgradeMaterials[0] != null && GameState.activeAuto == this);
                                    }
                                    GameState2.upgradeItem = null;

                                    // useItem is called on the item's slot whether or not it was
                                    // unequipped above.
                                    PacketSender.instance().useItem(item.slot);
                                    // On a tier increase the method waits for a response and
                                    // returns; otherwise it breaks and the next call retries from
                                    // the gold and crystal check.
                                    if (item.tier > tierBackup) {
                                        PacketWaiter.waitForResponse();
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                    }

                case 13:
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 4) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(4, -1, -1, -1);
                        }
                        return;
                    } else {
                        // State 1 fights on map 56, state 2 on map 0, and any later state on map
                        // 73.
                        int skillMap = cp.taskState.value == 1 ? 56 : (cp.taskState.value == 2 ? 0 : 73);
                        if (MapInfo.mapId != skillMap) {
                            if (MapInfo.mapId != step) {
                                moveToMap(step, -2, -1, -1);
                                return;
                            } else if (GameState2.stamina < 10 && cp.gold >= 300 * (10 - GameState2.stamina)) {
                                GameState2.selectMenu(3, 0, 0);
                                PacketSender.instance().buyItem(7, 1, 10 - GameState2.stamina);
                                Sleeper.sleep(2000L);
                                return;
                            } else {
                                // On the step map with enough stamina or too little gold, it
                                // selects the currentHpStrategy menu, sends that action, and
                                // refreshes map data to move toward the fight map.
                                GameState2.selectMenu(currentHpStrategy, 0, 0);
                                PacketSender.instance().sendAction(currentHpStrategy, 0);
                                MapInfo.refresh();
                                return;
                            }
                        } else {
                            // Healing only runs while hp is above 0, so a dead character is not
                            // healed.
                            if (cp.hp < cp.maxHp / 2 && cp.hp > 0) {
                                // hồi máu nếu cần thiết
                                AutoRecovery.healHp();
                            }
                            if (cp.mp < cp.maxMp / 2 && cp.hp > 0) {
                                AutoRecovery.healMp();
                            }

                            if (GameState2.nearbyChars.size() > 0) {
                                // Only the first nearby character is targeted.
                                player = (Player) GameState2.nearbyChars.elementAt(0);
                                if (player != null) {
                                    int distToMonsterY;
                                    int distToMonsterX;
                                    skill = BotTask.currentSkill;

                                    distToMonsterY = MathUtil.abs(cp.y - player.y);
                                    distToMonsterX = MathUtil.abs(cp.x - player.x);
                                    // ngoài tầm skill thì di chuyển lại gần
                                    if (distToMonsterX > skill.rangeX || distToMonsterY > skill.rangeY) {
                                        if (cp.taskState.value == 2) {
                                            // Only in state 2, an unreachable target sends the
                                            // character to a fixed point and taps key -1, then
                                            // returns without attacking.
                                            if (Player.canReach(player)) {
                                                Player.moveTo(player.x < MapInfo.width ? player.x : MapInfo.width - 50, player.y);
                                            } else {
                                                Player.moveTo(974, 240);
                                                Sleeper.sleep(500L);
                                                Screens.current.input.keyPressed(-1);
                                                Sleeper.sleep(250L);
                                                Screens.current.input.keyReleased(-1);
                                                Sleeper.sleep(500L);
                                                return;
                                            }
                                        } else {
                                            Player.moveTo(player.x < MapInfo.width ? player.x : MapInfo.width - 50, player.y);
                                        }
                                    }
                                    // chọn target để spam skill
                                    BotTask.mobTargets.removeAllElements();
                                    BotTask.charTargets.removeAllElements();
                                    BotTask.charTargets.addElement(player);
                                    PacketSender.instance().attack(BotTask.mobTargets, BotTask.charTargets, 1);
                                    // Once the cooldown has elapsed since lastUseTime, the skill
                                    // is stamped with the current time and marked ready.
                                    if (System.currentTimeMillis() - skill.lastUseTime >= skill.cooldown) {
                                        skill.lastUseTime = System.currentTimeMillis();
                                        skill.ready = true;
                                    }
                                }
                            }
                            return;
                        }
                    }

                case 14:
                    // học sách kĩ năng, level 15
                    if (cp.level >= 15) {
                        if ((item = GameState.findItem(bookIdsLevel15[cp.classInfo.value])) != null) {
                            GameState.showMessage("Học sách kĩ năng");
                            PacketSender.instance().useItem(item.slot);
                            Sleeper.sleep(1000L);
                        }
                    }
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 29) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(29, -1, -1, -1);
                        }
                        return;
                    }
                    if (cp.taskState.value == 1) {
                        if (MapInfo.mapId == 29) {
                            // More than one free slot is required; with one or none, the bot shows
                            // a message and clears activeAuto.
                            if (GameState.freeSlots() > 1) {
                                // When NPC 212 is nearby, it becomes the target and the method
                                // returns; otherwise the zone is switched and the character moves
                                // back to map 29 in targetZone.
                                if (Sleeper.isNpcNearby(212)) {
                                    setTarget(212);
                                    return;
                                } else {
                                    switchZone(MapInfo.zone);
                                }
                            } else {
                                // hành trang đầy: dừng auto
                                GameState.showMessage("Hành trang đầy, dừng auto");
                                GameState.activeAuto = null;
                            }
                        }
                        moveToMap(29, targetZone, -1, -1);
                        return;
                    } else if (cp.taskState.value == 2) {
                        if (MapInfo.mapId == 40) {
                            // The talk happens before the target is set to 213.
                            talkTo(15, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                            setTarget(213);
                        } else {
                            moveToMap(40, -1, -1, -1);
                        }
                        return;
                    }
                    break;

                case 15:
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 63) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(63, -1, -1, -1);
                        }
                        return;
                    } else {
                        if (MapInfo.mapId != step) {
                            moveToMap(step, -2, -1, -1);
                            return;
                        } else {
                            // On the step map, it selects the currentHpStrategy menu, waits for
                            // the response and restarts BotTask.
                            GameState2.selectMenu(currentHpStrategy, 0, 0);
                            PacketWaiter.waitForResponse();
                            BotTask.restart();
                            return;
                        }
                    }

                case 16:
                    // học sách kĩ năng, level 20
                    if (cp.level >= 20) {
                        if ((item = GameState.findItem(bookIdsLevel20[cp.classInfo.value])) != null) {
                            GameState.showMessage("Học sách kĩ năng");
                            PacketSender.instance().useItem(item.slot);
                            Sleeper.sleep(1000L);
                        }
                    }
                    // The three states talk on maps 63, 63 and 47 with first talkTo arguments -1,
                    // 23 and 24; other states do nothing.
                    if (cp.taskState.value == 0) {
                        if (MapInfo.mapId == 63) {
                            setTarget(-1);
                            talkTo(-1, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(63, -1, -1, -1);
                        }
                    } else if (cp.taskState.value == 1) {
                        if (MapInfo.mapId == 63) {
                            setTarget(-1);
                            talkTo(23, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(63, -1, -1, -1);
                        }
                    } else if (cp.taskState.value == 2) {
                        if (MapInfo.mapId == 47) {
                            setTarget(-1);
                            talkTo(24, findNpc(Player.searchX, Player.searchY, Player.searchZ));
                        } else {
                            moveToMap(47, -1, -1, -1);
                        }
                    }
            }
        }
    }

    /**
     * Labels the bot by faction name, or as the no-faction variant when faction is 0.
     */
    public String toString() {
        if (faction != 0) {
            return (new StringBuffer()).append("Auto 20 Class ").append(factionNames[faction]).toString();
        }
        return "Auto NV 20";
    }
}
