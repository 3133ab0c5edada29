/*
 * Drives a character through quests 9 to 16, one call at a time. handleEvent reads
 * player.taskIndex and taskInfo.step, and each call either starts travel toward the map it needs
 * and returns, or does that step's work once there, so the caller must keep calling it until the
 * step advances. Quest indices below 9 go to BotBase. The sect tables are indexed by sect when
 * joining a sect in quest 9, while the upgrade and skill-book steps index by player.classInfo.id.
 * Several blocking steps recheck GameState.activeBot and return once it no longer refers to this
 * bot, which is also how the bot stops itself, by setting it to null.
 */
package game.core;

public class AutoSect extends BotBase {
    private int sect; // 1=Kiem, 2=Tieu, 3=Kunai, 4=Cung, 5=Dao, 6=Quat

    /**
     * Indexed by sect; slot 0 is never read because toString only looks up a name when sect is
     * nonzero.
     */
    private static final String[] sectNames = {"", "Kiếm", "Tiêu", "Kunai", "Cung", "Đao", "Quạt"};

    // Map to travel to per sect
    private static final int[] skillIds = {0, 1, 1, 72, 72, 27, 27};
    // Menu action per sect
    private static final int[] actionCodes = {0, 9, 9, 10, 10, 11, 11};
    // Third menu argument per sect
    private static final int[] alternateFlags = {0, 0, 1, 0, 1, 0, 1};
    // Weapon item IDs
    private static final int[] itemIds = {0, 94, 114, 99, 109, 105, 119};
    // Item used before the new weapon
    private static final int[] secondaryItemIds = {-1, 40, 49, 58, 67, 76, 85};
    // Skill book IDs
    private static int[] skillBookIds = {-1, 41, 50, 59, 68, 77, 86};
    /**
     * Both book tables are read with player.classInfo.id rather than sect, in quests 14 and 16,
     * and index 0 holds -1.
     */
    private static int[] advancedBookIds = {-1, 42, 51, 60, 69, 78, 87};

    /**
     * Leaves sect at 0, so quest 9 stops the bot with a message instead of joining a sect, and
     * toString shows the generic label.
     */
    public AutoSect() {
        super.init();
        this.sect = 0;
    }

    public AutoSect(int sect) {
        super.init();
        // Checked here because every per-sect table has seven entries and is indexed directly by
        // sect.
        if (sect < 1 || sect > 6) {
            throw new IllegalArgumentException("Phái phải từ 1 đến 6");
        }
        this.sect = sect;
    }

    // Task 9: travel to the sect map, receive the sect weapon and use it
    private void runTrainingSequence(Player player) {
        // Runs on each quest-9 event while the character has class id 0; calls made off the sect
        // map only start travel and return, and the full sequence runs once the character is on
        // it.
        int skillId = skillIds[this.sect];
        int actionCode = actionCodes[this.sect];
        int weaponId = itemIds[this.sect];
        int removeId = secondaryItemIds[this.sect];

        if (MapManager.mapId != skillId) {
            goToMap(skillId, -2, -1, -1);
            return;
        }

        GameState2.sendMenuAction(5, 1, 0);

        // Uses every inventory item whose template type is 22 or 27 before the weapon slot is
        // emptied.
        for (int i = 0; i < player.inventory.length; i++) {
            Item2 item = player.inventory[i];
            if (item == null) continue;
            if (item.template.type == 22 || item.template.type == 27) {
                ActionSender.getInstance().useItem(item.index);
            }
        }
        Sleeper.sleep(1000L);
        // Equipment slot 1 holds the current weapon; it is unequipped by its template type and
        // given two seconds to clear before the sect menu action is sent.
        Item2 equippedWeapon = player.equipment[1];
        if (equippedWeapon != null) {
            ActionSender.getInstance().unequip((int) equippedWeapon.template.type);
            Sleeper.sleep(2000L);
        }

        // The sleeps above block, so the bot may have been replaced or stopped in the meantime;
        // returning here keeps the menu action from being sent on its behalf.
        if (GameState.activeBot != this) {
            return;
        }

        // Sects in the same pair share a map and action code and differ only in this flag, e.g.
        // sect 2 sends (9, 1, 1) while sect 1 sends (9, 1, 0).
        GameState2.sendMenuAction(actionCode, 1, alternateFlags[this.sect]);

        // Wait for weapon
        long waitUntil = System.currentTimeMillis() + 10000L;
        // Polls every 100 ms for up to ten seconds until the weapon shows up in the inventory,
        // ending early if the bot is stopped.
        while (GameState.activeBot == this && GameState.findItem(weaponId) == null &&
                System.currentTimeMillis() < waitUntil) {
            Sleeper.sleep(100L);
        }

        if (GameState.activeBot != this) {
            return;
        }

        Item2 newWeapon = GameState.findItem(weaponId);
        if (newWeapon == null) {
            GameState.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
            // Clearing activeBot stops this bot, so later events do not send the request again.
            GameState.activeBot = null;
            return;
        }

        // Use the secondary item, then the weapon
        Item2 oldSecondary = GameState.findItem(removeId);
        if (oldSecondary != null) {
            ActionSender.getInstance().useItem(oldSecondary.index);
        }
        ActionSender.getInstance().useItem(newWeapon.index);
        Sleeper.sleep(1000L);

        if (GameState.activeBot != this) {
            return;
        }

        // Process leftover inventory items
        GameState2.sendMenuAction(4, 0, 0);
        // Sells each remaining stack, in its full quantity, whose template type is below 10 or is
        // 16 or 17, or whose template id is 23.
        for (int i = 0; i < player.inventory.length; i++) {
            Item2 loot = player.inventory[i];
            if (loot == null) continue;
            if (loot.template.type < 10 || loot.template.type == 16 || loot.template.type == 17 || loot.template.id == 23) {
                ActionSender.getInstance().sellItem(loot.index, loot.quantity);
            }
        }
    }

    // Sum of upgrade points of the crystals in the inventory
    private static int getPillWeight() {
        // Counts only type-26 templates with id at most 4, each weighted by upgradePoints at its
        // template id; the upgrade step uses the same filter to pick the crystals it hands over,
        // so this total is what it can spend.
        Player player = Player.current();
        Item2[] inventory = player.inventory;
        int total = 0;
        for (int i = 0; i < inventory.length; i++) {
            Item2 item = inventory[i];
            if (item != null && item.template.type == 26 && item.template.id <= 4) {
                total += GameState2.upgradePoints[item.template.id];
            }
        }
        return total;
    }

    public boolean meetsLevelRequirement(Player player) {
        // True once the quest index reaches 17, past the last quest this class handles.
        return player.taskIndex >= 17;
    }

    public void handleEvent(Player player, int event, byte param) {
        // Earlier quests go to BotBase, with event narrowed to a byte on the way.
        if (player.taskIndex < 9) {
            super.handleEvent(player, (byte) event, param);
            return;
        }

        if (player.taskIndex == 9) {
            // A nonzero class id means the sect is already joined, so the character only reports
            // to the quest NPC on map 28.
            if (player.classInfo.id != 0) {
                if (MapManager.mapId == 28) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(28, -1, -1, -1);
                }
                return;
            }

            if (this.sect == 0) {
                GameState.showMessage("Hãy vào lớp!");
                GameState.activeBot = null;
                return;
            }

            runTrainingSequence(player);
            return;
        }

        if (player.taskIndex == 10) {
            // Each step is a visit to an NPC on its own map, with its own first talkToNpc
            // argument: step 0 on map 28, step 1 on map 4, step 2 on map 46. Any other step does
            // nothing.
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 28) {
                    setTargetItem(-1);
                    talkToNpc(5, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(28, -1, -1, -1);
                }
            } else if (player.taskInfo.step == 1) {
                if (MapManager.mapId == 4) {
                    setTargetItem(-1);
                    talkToNpc(6, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(4, -1, -1, -1);
                }
            } else if (player.taskInfo.step == 2) {
                if (MapManager.mapId == 46) {
                    setTargetItem(-1);
                    talkToNpc(7, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(46, -1, -1, -1);
                }
            }
            return;
        }

        if (player.taskIndex == 11) {
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 28) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(28, -1, -1, -1);
                }
            } else if (player.taskInfo.step == 1) {
                // Sends a player action for each current target, skipping null entries.
                for (int i = 0; i < GameState2.targets.size(); i++) {
                    Player mob = (Player) GameState2.targets.elementAt(i);
                    if (mob != null) {
                        ActionSender.getInstance().sendPlayerAction(mob.charId);
                    }
                }
            }
            return;
        }

        if (player.taskIndex == 12) {
            // Upgrade the required item with crystals
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 3) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(3, -1, -1, -1);
                }
                return;
            }

            // needClose is true only when the item was found in an equipment slot; such an item is
            // unequipped before the upgrade.
            boolean needClose = false;
            int itemId = -1;
            Item2 enhanceItem = null;

            if (player.taskInfo.step == 1) {
                needClose = true;
                // Indexed by class id: 0 maps to 194, and ids 1 to 6 map to the same weapon ids as
                // itemIds.
                itemId = new int[]{194, 94, 114, 99, 109, 105, 119}[player.classInfo.id];
                enhanceItem = player.equipment[1];
                if (enhanceItem == null) {
                    needClose = false;
                    enhanceItem = GameState.findItem(itemId);
                }
            } else if (player.taskInfo.step == 2) {
                needClose = true;
                itemId = 174;
                enhanceItem = player.equipment[9];
                if (enhanceItem == null) {
                    needClose = false;
                    enhanceItem = GameState.findItem(itemId);
                }
            } else if (player.taskInfo.step == 3) {
                needClose = true;
                // Gender 1 needs item 124; any other value needs 125.
                itemId = (player.gender == 1) ? 124 : 125;
                enhanceItem = player.equipment[8];
                if (enhanceItem == null) {
                    needClose = false;
                    enhanceItem = GameState.findItem(itemId);
                }
            }

            // With the item neither worn nor carried, the bot goes to map 4 and talks to the NPC
            // with that item id set as its target.
            if (enhanceItem == null) {
                if (MapManager.mapId == 4) {
                    setTargetItem(itemId);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(4, -1, -1, -1);
                }
                return;
            }

            byte pillCount = 0;
            int enhanceValue = 0;

            if (enhanceItem.isWeapon()) {
                // pillCount is half the table entry for the current upgrade level, cast to byte.
                // The check below doubles it back, so an odd entry loses one: an entry of 9 gives
                // pillCount 4 and requires a crystal weight of 8. An item that is none of the
                // three kinds leaves both values at 0.
                pillCount = (byte) (GameState2.upgradePoints[enhanceItem.upgrade] / 2);
                enhanceValue = GameState2.weaponUpgradeCost[enhanceItem.upgrade];
            } else if (enhanceItem.isArmor()) {
                pillCount = (byte) (GameState2.armorUpgradePoints[enhanceItem.upgrade] / 2);
                enhanceValue = GameState2.armorUpgradeCost[enhanceItem.upgrade];
            } else if (enhanceItem.isAccessory()) {
                pillCount = (byte) (GameState2.accessoryUpgradePoints[enhanceItem.upgrade] / 2);
                enhanceValue = GameState2.accessoryUpgradeCost[enhanceItem.upgrade];
            }

            // Needs a crystal weight of at least twice pillCount and coins of at least twice the
            // cost. When short, the bot instead goes to map 46 and talks to the NPC with target
            // item 1.
            if (pillCount << 1 > getPillWeight() || enhanceValue << 1 > player.coins) {
                // Not enough crystals or coins
                if (MapManager.mapId == 46) {
                    setTargetItem(1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(46, -1, -1, -1);
                }
                return;
            }

            // The upgrade itself is done only on map 22.
            if (MapManager.mapId != 22) {
                goToMap(22, -2, -1, -1);
                return;
            }

            if (needClose) {
                ActionSender.getInstance().unequip((int) enhanceItem.template.type);
                Sleeper.sleep(2000L);
            }

            // The starting level is kept so the attempts can stop as soon as the upgrade raises
            // it.
            int currentGrade = enhanceItem.upgrade;
            GameState2.sendMenuAction(6, 0, 0);
            Sleeper.sleep(2000L);
            GameState2.upgradeItem = enhanceItem;

            // At most two attempts, each skipped once the level changes or the bot is stopped.
            for (int attempts = 0; attempts < 2 && enhanceItem.upgrade == currentGrade && GameState.activeBot == this; attempts++) {
                // Each attempt gets a fresh 18-slot array. Crystals are moved into it, and their
                // inventory slots cleared, until their summed points reach pillCount or the array
                // is full.
                GameState2.upgradeMaterials = new Item2[18];
                int pillSlot = 0;
                int collected = 0;
                for (int i = 0; i < player.inventory.length && collected < pillCount && pillSlot < GameState2.upgradeMaterials.length; i++) {
                    Item2 pill = player.inventory[i];
                    if (pill != null && pill.template.type == 26 && pill.template.id <= 4) {
                        player.inventory[i] = null;
                        GameState2.upgradeMaterials[pillSlot++] = pill;
                        collected += GameState2.upgradePoints[pill.template.id];
                    }
                }

                // This loop ends once slot 0 of upgradeMaterials is null or the bot is stopped.
                // Until then the same request is resent every three seconds.
                do {
                    Sleeper.sleep(1000L);
                    ActionSender.getInstance().upgradeItem(GameState2.upgradeItem, GameState2.upgradeMaterials, false);
                    Sleeper.sleep(2000L);
                } while (GameState2.upgradeMaterials[0] != null && GameState.activeBot == this);
            }

            GameState2.upgradeItem = null;
            // Uses the item by its index after the attempts, whether or not it was worn before.
            ActionSender.getInstance().useItem(enhanceItem.index);

            // A raised level means the step succeeded, so waitScan runs first; otherwise the next
            // event starts the step over.
            if (enhanceItem.upgrade > currentGrade) {
                WaitGate.waitScan();
                return;
            }
            return;
        }

        if (player.taskIndex == 13) {
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 4) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(4, -1, -1, -1);
                }
                return;
            }

            // Step 1 farms on map 56, step 2 on map 0, and any other step on map 73.
            int targetMap = (player.taskInfo.step == 1) ? 56 : ((player.taskInfo.step == 2) ? 0 : 73);
            if (MapManager.mapId != targetMap) {
                // Off the farm map, event serves as a staging map id and param as the menu action
                // that leads from it to the farm.
                if (MapManager.mapId != event) {
                    goToMap(event, -2, -1, -1);
                    return;
                }
                // Tops the stock up to ten at 300 coins each, and only when the whole top-up is
                // affordable; a stock of 4 buys 6 and needs 1800 coins.
                if (GameState2.stockCount < 10 && player.coins >= 300 * (10 - GameState2.stockCount)) {
                    GameState2.sendMenuAction(3, 0, 0);
                    ActionSender.getInstance().buyItem(7, 1, 10 - GameState2.stockCount);
                    Sleeper.sleep(2000L);
                    return;
                }
                GameState2.sendMenuAction(param, 0, 0);
                ActionSender.getInstance().selectAction(param, 0);
                MapManager.waitForLoad();
            } else {
                // At farm map
                if (player.hp < player.maxHp / 2 && player.hp > 0) {
                    AutoTimer.tryHeal();
                }
                if (player.mp < player.maxMp / 2 && player.hp > 0) {
                    AutoTimer.tryBuff();
                }
                if (GameState2.targets.size() <= 0) {
                    return;
                }

                // Only the first target is attacked on each event.
                Player mob = (Player) GameState2.targets.elementAt(0);
                if (mob == null) {
                    return;
                }

                SkillSlot skill = CombatBot.pendingSkill;
                // Moves only when the target is out of the pending skill's range on either axis. A
                // target at or past the map's pixel width is approached 50 pixels inside the edge.
                if (DistanceCalculator.abs(player.x - mob.x) > skill.rangeX ||
                        DistanceCalculator.abs(player.y - mob.y) > skill.rangeY) {
                    // On step 2, an unreachable target sends the bot to a fixed point, where it
                    // holds key -1 for 250 ms and then returns without attacking.
                    if (player.taskInfo.step == 2) {
                        if (Player.isReachable(mob)) {
                            Player.moveTo(mob.x < MapManager.pixelWidth ? mob.x : (MapManager.pixelWidth - 50), mob.y);
                        } else {
                            Player.moveTo(974, 240);
                            Sleeper.sleep(500L);
                            App.instance.screen.pressKey(-1);
                            Sleeper.sleep(250L);
                            App.instance.screen.releaseKey(-1);
                            Sleeper.sleep(500L);
                            return;
                        }
                    } else {
                        Player.moveTo(mob.x < MapManager.pixelWidth ? mob.x : (MapManager.pixelWidth - 50), mob.y);
                    }
                }

                // The attack goes out with an empty pending list and the chosen target as the only
                // extra target.
                CombatBot.pendingTargets.removeAllElements();
                CombatBot.extraTargets.removeAllElements();
                CombatBot.extraTargets.addElement(mob);
                ActionSender.getInstance().attack(CombatBot.pendingTargets, CombatBot.extraTargets, 1);

                // Restarts the cooldown and marks the skill activated only once the full cooldown
                // has passed since its last use.
                if (System.currentTimeMillis() - skill.lastUseTime >= skill.cooldown) {
                    skill.lastUseTime = System.currentTimeMillis();
                    skill.activated = true;
                }
            }
            return;
        }

        if (player.taskIndex == 14) {
            // Learn the skill book from level 15
            if (player.level >= 15) {
                Item2 book = GameState.findItem(skillBookIds[player.classInfo.id]);
                if (book != null) {
                    GameState.showMessage("Học sách kĩ năng");
                    ActionSender.getInstance().useItem(book.index);
                    Sleeper.sleep(1000L);
                }
            }

            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 29) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(29, -1, -1, -1);
                }
                return;
            } else if (player.taskInfo.step == 1) {
                if (MapManager.mapId == 29) {
                    // Collecting item 212 needs more than one free slot; with fewer, the bot stops
                    // itself.
                    if (GameState.freeSlotCount() > 1) {
                        if (Sleeper.isNeeded(212)) {
                            setTargetItem(212);
                            return;
                        }
                        moveToX(MapManager.alignX);
                    } else {
                        GameState.showMessage("Hành trang đầy, dừng auto");
                        GameState.activeBot = null;
                    }
                }
                goToMap(29, targetZone, -1, -1);
                return;
            } else if (player.taskInfo.step == 2) {
                if (MapManager.mapId == 40) {
                    // Talks to the NPC on map 40, then sets item 213 as the target.
                    talkToNpc(15, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                    setTargetItem(213);
                } else {
                    goToMap(40, -1, -1, -1);
                }
                return;
            }
        }

        if (player.taskIndex == 15) {
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 63) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(63, -1, -1, -1);
                }
                return;
            }

            // As in quest 13, event is the map to reach and param the menu action sent there,
            // followed by waitScan and waitForZone.
            if (MapManager.mapId != event) {
                goToMap(event, -2, -1, -1);
                return;
            }

            GameState2.sendMenuAction(param, 0, 0);
            WaitGate.waitScan();
            CombatBot.waitForZone();
            return;
        }

        if (player.taskIndex == 16) {
            // Learn the skill book from level 20
            if (player.level >= 20) {
                // From level 20, the class's advanced book is used in the same way as the level-15
                // book.
                Item2 book = GameState.findItem(advancedBookIds[player.classInfo.id]);
                if (book != null) {
                    GameState.showMessage("Học sách kĩ năng");
                    ActionSender.getInstance().useItem(book.index);
                    Sleeper.sleep(1000L);
                }
            }

            // Steps 0 and 1 talk to NPCs on map 63 (step 1 with argument 23), and step 2 talks to
            // one on map 47 with argument 24.
            if (player.taskInfo.step == 0) {
                if (MapManager.mapId == 63) {
                    setTargetItem(-1);
                    talkToNpc(-1, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(63, -1, -1, -1);
                }
            } else if (player.taskInfo.step == 1) {
                if (MapManager.mapId == 63) {
                    setTargetItem(-1);
                    talkToNpc(23, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(63, -1, -1, -1);
                }
            } else if (player.taskInfo.step == 2) {
                if (MapManager.mapId == 47) {
                    setTargetItem(-1);
                    talkToNpc(24, findNpc(Player.questNpcId, Player.questNpcX, Player.questNpcY));
                } else {
                    goToMap(47, -1, -1, -1);
                }
            }
        }
    }

    public String toString() {
        // The label names the sect when one was given and otherwise reads as the generic quest
        // bot.
        if (this.sect != 0) {
            return "Auto 20 Class " + sectNames[this.sect];
        }
        return "Auto NV 20";
    }
}
