package unnamed;

public class SectAutoTask extends ScanHandler {
	// Phái đã chọn, từ 1 đến 6; 0 là chưa chọn phái.
	private int sect;

	private static final String[] sectNames = { "", "Kiếm", "Tiêu", "Kunai",
			"Cung", "Đao", "Quạt" };

	/**
	 * Sects come in pairs that share a map and stance id. sectSlots picks 0 or 1 within each pair.
	 */
	private static final int[] sectSkillIds = { 0, 1, 1, 72, 72, 27, 27 };
	private static final int[] sectSkillSlots = { 0, 9, 9, 10, 10, 11, 11 };
	private static final int[] sectSlots = { 0, 0, 1, 0, 1, 0, 1 };

	// Vũ khí của từng phái.
	private static final int[] sectItemIdsA = { 0, 94, 114, 99, 109, 105, 119 };
	/**
	 * Index 0 is -1, so sect 0 matches no item.
	 */
	private static final int[] sectItemIdsB = { -1, 40, 49, 58, 67, 76, 85 };

	// Các item học sách kĩ năng.
	private static int[] skillBookIdsLv15 = { -1, 41, 50, 59, 68, 77, 86 };
	private static int[] skillBookIdsLv20 = { -1, 42, 51, 60, 69, 78, 87 };

	public SectAutoTask() {
		super.init();
		this.sect = 0;
	}

	// Khởi tạo với 1 phái cụ thể.
	public SectAutoTask(int sect) {
		super.init();
		// Only 1 to 6 are valid. The no-argument constructor is the only way to get sect 0.
		if (sect < 1 || sect > 6) {
			throw new IllegalArgumentException("Phái phải từ 1 đến 6");
		}
		this.sect = sect;
	}

	private static int countPotionSlots() {
		ItemSlot[] inventory;
		ItemSlot slot;
		int slots;
		inventory = Actor.current().inventory;
		slots = 0;
		for (int i = 0; i < inventory.length; ++i) {
			if ((slot = inventory[i]) != null && slot.itemDef.type == 26
					&& slot.itemDef.tier <= 4) {
				// potionSizes is indexed by tier, and only tiers 0 to 4 are counted.
				slots += GameState2.potionSizes[slot.itemDef.tier];
			}
		}
		return slots;
	}

	private void equipSectWeapon(Actor player) {
		int mapId;
		int moneyId;
		int swordId;
		ItemSlot item;

		mapId = sectSkillIds[this.sect];
		moneyId = sectSkillSlots[this.sect];
		swordId = sectItemIdsA[this.sect];
		int swordId2 = sectItemIdsB[this.sect];
		// sectSkillIds is read as a map id here. All sect tables are indexed 1 to 6, so sect must
		// not be 0 when this runs.
		if (Location.mapId != mapId) {
			moveToMap(mapId, -2, -1, -1);
			return;
		}
		GameState2.setStance(5, 1, 0);
		for (int i = 0; i < player.inventory.length; ++i) {
			item = player.inventory[i];
			if (item != null
					&& (item.itemDef.type == 22 || item.itemDef.type == 27)) {
				PacketSender.sender().useItem(item.index);
			}
		}
		Delay.sleep(1000);
		item = player.equipped[1];
		if (item != null) {
			PacketSender.sender().useItemByType(item.itemDef.type);
			Delay.sleep(2000);
		}
		// Each wait can outlast the task. If another task became active, or the task was cleared,
		// stop without sending more packets.
		if (AppUtil.activeTask != this) {
			return;
		}
		GameState2.setStance(moneyId, 1, sectSlots[this.sect]);
		// Polls every 100 ms for up to 10 seconds for the sect weapon to appear.
		long timeout = System.currentTimeMillis() + 10000;
		// Đợi tối đa 10 giây.
		while (AppUtil.activeTask == this && AppUtil.findItem(swordId) == null
				&& System.currentTimeMillis() < timeout) {
			Delay.sleep(100);
		}
		if (AppUtil.activeTask != this) {
			return;
		}
		ItemSlot sword;
		// No weapon arrived in time, so clear the active task rather than retry forever.
		if ((sword = AppUtil.findItem(swordId)) == null) {
			AppUtil.showMessage("Chưa nhận được vũ khí vào phái, dừng auto. Hãy kiểm tra NPC rồi bật lại.");
			AppUtil.activeTask = null;
			return;
		}
		item = AppUtil.findItem(swordId2);
		if (item != null) {
			PacketSender.sender().useItem(item.index);
		}
		PacketSender.sender().useItem(sword.index);
		Delay.sleep(1000);
		if (AppUtil.activeTask != this) {
			return;
		}
		GameState2.setStance(4, 0, 0);
		for (int i = 0; i < player.inventory.length; ++i) {
			item = player.inventory[i];
			if (item != null
					&& (item.itemDef.type < 10 || item.itemDef.type == 16
							|| item.itemDef.type == 17 || item.itemDef.tier == 23)) {
				PacketSender.sender().moveItem(item.index, item.count);
			}
		}
	}

	public boolean supportsLevel(Actor player) {
		return player.level >= 17;
	}

	public void processState(Actor player, int gameState, byte maxMp) {
		// Below level 9 the base handler does the work. Levels 9 to 16 are handled here, and any
		// other level does nothing.
		if (player.level < 9) {
			super.processState(player, (byte) gameState, maxMp);
			return;
		}

		switch (player.level) {
			case 9:
				// A nonzero classSlot means a class is already chosen. The task then only farms on
				// map 28.
				if (player.classSlot.value != 0) {
					if (Location.mapId == 28) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(28, -1, -1, -1);
					}
					break;
				}
				// Without a sect, equipSectWeapon would read index 0 of every table, so stop
				// instead.
				if (this.sect == 0) {
					AppUtil.showMessage("Hãy vào lớp!");
					AppUtil.activeTask = null;
					break;
				}
				this.equipSectWeapon(player);
				break;
			case 10:
				if (player.weaponType.value == 0) {
					if (Location.mapId == 28) {
						this.selectItem(-1);
						this.setTarget(5, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(28, -1, -1, -1);
					}
					break;
				} else if (player.weaponType.value == 1) {
					if (Location.mapId == 4) {
						this.selectItem(-1);
						this.setTarget(6, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(4, -1, -1, -1);
					}
					break;
				} else if (player.weaponType.value == 2) {
					if (Location.mapId == 46) {
						this.selectItem(-1);
						this.setTarget(7, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(46, -1, -1, -1);
					}
					break;
				}
				break;
			case 11:
				if (player.weaponType.value == 0) {
					if (Location.mapId == 28) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(28, -1, -1, -1);
					}
					break;
				} else if (player.weaponType.value == 1) {
					for (int i = 0; i < GameState2.nearbyPlayers.size(); ++i) {
						Actor target;
						if ((target = (Actor) GameState2.nearbyPlayers
								.elementAt(i)) != null) {
							PacketSender.sender().sendInvite(target.id);
						}
					}
				}
				break;
			case 12:
				if (player.weaponType.value == 0) {
					if (Location.mapId == 3) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(3, -1, -1, -1);
					}
					break;
				}
				ItemSlot rideItem;
				int rideItemId;
				int rideLevelId;

				rideLevelId = 0;
				rideItem = null;
				rideItemId = -1;
				if (player.weaponType.value == 1) {
					rideLevelId = 1;
					// Indexed by classSlot from 0 to 6. Index 0, with no class, uses 194.
					rideItemId = new int[] { 194, 94, 114, 99, 109, 105, 119 }[player.classSlot.value];
					rideItem = player.equipped[1];
					if (rideItem == null) {
						rideLevelId = 0;
						rideItem = AppUtil.findItem(rideItemId);
					}
				} else if (player.weaponType.value == 2) {
					rideLevelId = 1;
					rideItemId = 174;
					rideItem = player.equipped[9];
					if (rideItem == null) {
						rideLevelId = 0;
						rideItem = AppUtil.findItem(174);
					}
				} else if (player.weaponType.value == 3) {
					rideLevelId = 1;
					rideItemId = player.gender == 1 ? 124 : 125;
					rideItem = player.equipped[8];
					if (rideItem == null) {
						rideLevelId = 0;
						rideItem = AppUtil.findItem(rideItemId);
					}
				}
				if (rideItem == null) {
					if (Location.mapId == 4) {
						this.selectItem(rideItemId);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(4, -1, -1, -1);
					}
					break;
				}
				byte rideSpeed;
				int rideEnergyCost;
				rideSpeed = 0;
				rideEnergyCost = 0;
				if (rideItem.isPotion()) {
					rideSpeed = (byte) (GameState2.potionSizes[rideItem.itemId] / 2);
					rideEnergyCost = GameState2.skillIds1[rideItem.itemId];
				} else if (rideItem.isPill()) {
					rideSpeed = (byte) (GameState2.potionSizes2[rideItem.itemId] / 2);
					rideEnergyCost = GameState2.skillIds2[rideItem.itemId];
				} else if (rideItem.isElixir()) {
					rideSpeed = (byte) (GameState2.potionSizes3[rideItem.itemId] / 2);
					rideEnergyCost = GameState2.skillIds3[rideItem.itemId];
				}
				// rideSpeed holds half the potion size, so doubling it drops an odd remainder. For
				// example, size 7 gives 3, and 6 slots are then needed. Energy must be at least
				// twice the cost. If either test fails, farm on map 46 first.
				if (rideSpeed << 1 > countPotionSlots()
						|| rideEnergyCost << 1 > player.energy) {
					if (Location.mapId == 46) {
						this.selectItem(1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(46, -1, -1, -1);
					}
					break;
				}
				if (Location.mapId != 22) {
					this.moveToMap(22, -2, -1, -1);
					break;
				}
				// rideLevelId is 1 only when the item was taken from an equipped slot. It is
				// unequipped by type first, with a 2 second wait.
				if (rideLevelId != 0) {
					PacketSender.sender()
							.useItemByType(rideItem.itemDef.type);
					Delay.sleep(2000);
				}
				int rideCurItemId = rideItem.itemId;
				GameState2.setStance(6, 0, 0);
				Delay.sleep(2000);
				GameState2.pendingItem = rideItem;
				int rideTrySlots = 2;
				// Allows at most two submit rounds, and stops early once the ride item's id
				// changes.
				while (rideTrySlots > 0 && rideItem.itemId == rideCurItemId && AppUtil.activeTask == this) {
					int rideTotalSpeed, rideTreeCounts;

					rideTotalSpeed = 0;
					rideTreeCounts = 0;
					GameState2.batch = new ItemSlot[18];
					rideTrySlots--;
					// Takes type-26 potions of tier 4 or lower, clearing each one from the local
					// inventory, until their sizes reach rideSpeed. Note that countPotionSlots
					// also counts tier 4.
					for (int i = 0; i < player.inventory.length && rideTreeCounts < GameState2.batch.length; ++i) {
						ItemSlot item;
						if (rideTotalSpeed >= rideSpeed) {
							break;
						}
						if ((item = player.inventory[i]) != null
								&& item.itemDef.type == 26
								&& item.itemDef.tier <= 4) {
							player.inventory[i] = null;
							GameState2.batch[rideTreeCounts++] = item;
							rideTotalSpeed += GameState2.potionSizes[item.itemDef.tier];
						}
					}
					// Resends the same batch every few seconds until its first entry becomes null or the
					// task is no longer active.
					do {
						Delay.sleep(1000);
						PacketSender.sender().sendBatch(GameState2.pendingItem,
								GameState2.batch, false);
						Delay.sleep(2000);
					} while (GameState2.batch[0] != null && AppUtil.activeTask == this);
				}
				GameState2.pendingItem = null;
				PacketSender.sender().useItem(rideItem.index);
				// A higher item id means the upgrade went through, so wait for the teleport that
				// follows.
				if (rideItem.itemId > rideCurItemId) {
					ThreadGate.waitTeleport();
					break;
				}
				break;
			case 13:
				if (player.weaponType.value == 0) {
					if (Location.mapId == 4) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(4, -1, -1, -1);
					}
					break;
				}
				int level13AreaId;

				level13AreaId = player.weaponType.value == 1 ? 56
						: (player.weaponType.value == 2 ? 0 : 73);
				if (Location.mapId != level13AreaId) {
					// In this case gameState is used as a map id and maxMp as a stance and NPC
					// choice id.
					if (Location.mapId != gameState) {
						this.moveToMap(gameState, -2, -1, -1);
						break;
					}
					// Needs 300 energy for each missing stage below 10. For example, stage 7 needs
					// 900 energy and sends a count of 3.
					if (GameState2.stage < 10
							&& player.energy
									>= 300 * (10 - GameState2.stage)) {
						GameState2.setStance(3, 0, 0);
						PacketSender.sender().sendCount(7, 1,
								10 - GameState2.stage);
						Delay.sleep(2000);
					} else {
						GameState2.setStance(maxMp, 0, 0);
						PacketSender.sender().sendNpcChoice(maxMp, 0);
						Location.refresh();
					}
					break;
				}
				// Both heals require hp above 0, so no skill is cast while dead.
				if (player.hp < player.maxHp / 2 && player.hp > 0) {
					SkillCaster.tryCastSecondSkill();
				}
				if (player.mp < player.maxMp / 2 && player.hp > 0) {
					SkillCaster.tryCastFirstSkill();
				}
				if (GameState2.nearbyPlayers.size() <= 0) {
					break;
				}
				Actor target;
				ItemDef autoSkill;

				if ((target = (Actor) GameState2.nearbyPlayers
						.elementAt(0)) == null) {
					break;
				}
				autoSkill = AutoCombat.autoSkill;
				// When the target is outside the auto skill's range, move to it, keeping x at most
				// Location.maxX - 50.
				if (MathUtil.abs(player.posX - target.posX)
						> autoSkill.rangeX
						|| MathUtil.abs(player.posY - target.posY)
								> autoSkill.rangeY) {
					if (player.weaponType.value == 2) {
						if (Actor.canReach(target)) {
							Actor.moveTo(
									target.posX < Location.maxX
											? target.posX : Location.maxX - 50,
									target.posY);
						} else {
							// Target not reachable: go to a fixed spot and tap the controller,
							// then return without attacking this round.
							Actor.moveTo(974, 240);
							Delay.sleep(500);
							DeviceInfo.instance.controller.press(-1);
							Delay.sleep(250);
							DeviceInfo.instance.controller.release(-1);
							Delay.sleep(500);
							return;
						}
					} else {
						Actor.moveTo(
								target.posX < Location.maxX
										? target.posX : Location.maxX - 50,
								target.posY);
					}
				}
				AutoCombat.mobTargets.removeAllElements();
				AutoCombat.playerTargets.removeAllElements();
				AutoCombat.playerTargets.addElement(target);
				PacketSender.sender().sendTargets(AutoCombat.mobTargets,
						AutoCombat.playerTargets, 1);
				// Marks the skill ready only once its interval has passed since the last use.
				if (System.currentTimeMillis() - autoSkill.lastUseTime
						>= autoSkill.interval) {
					autoSkill.lastUseTime = System.currentTimeMillis();
					autoSkill.ready = true;
				}
				break;
			case 14:
				ItemSlot skillbook;

				// The level-15 skill book is used only at mastery 15 or above and only if it is in
				// the bag.
				if (player.mastery >= 15
						&& (skillbook = AppUtil
								.findItem(skillBookIdsLv15[player.classSlot.value])) != null) {
					AppUtil.showMessage("Học sách kĩ năng");
					PacketSender.sender().useItem(skillbook.index);
					Delay.sleep(1000);
				}
				if (player.weaponType.value == 0) {
					if (Location.mapId == 29) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(29, -1, -1, -1);
					}
					break;
				} else if (player.weaponType.value == 1) {
					if (Location.mapId == 29) {
						// If this test fails, stop with a bag-full message. The move call below
						// still runs after switchZone.
						if (AppUtil.itemCount() > 1) {
							if (Delay.hasItem(212)) {
								this.selectItem(212);
								return;
							}
							this.switchZone(Location.nextMap);
						} else {
							AppUtil.showMessage("Hành trang đầy, dừng auto");
							AppUtil.activeTask = null;
						}
					}
					this.moveToMap(29, this.returnMap, -1, -1);
					break;
				} else if (player.weaponType.value == 2) {
					if (Location.mapId == 40) {
						this.setTarget(15, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
						this.selectItem(213);
					} else {
						this.moveToMap(40, -1, -1, -1);
					}
					break;
				}
				break;
			case 15:
				if (player.weaponType.value == 0) {
					if (Location.mapId == 63) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(63, -1, -1, -1);
					}
					break;
				}
				if (Location.mapId != gameState) {
					this.moveToMap(gameState, -2, -1, -1);
					break;
				}
				GameState2.setStance(maxMp, 0, 0);
				ThreadGate.waitTeleport();
				AutoCombat.relocate();
				break;
			case 16:
				ItemSlot skillbook2;

				// Same as level 14 but with the level-20 book at mastery 20.
				if (player.mastery >= 20
						&& (skillbook2 = AppUtil
								.findItem(skillBookIdsLv20[player.classSlot.value])) != null) {
					AppUtil.showMessage("Học sách kĩ năng");
					PacketSender.sender().useItem(skillbook2.index);
					Delay.sleep(1000);
				}
				if (player.weaponType.value == 0) {
					if (Location.mapId == 63) {
						this.selectItem(-1);
						this.setTarget(-1, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(63, -1, -1, -1);
					}
				} else if (player.weaponType.value == 1) {
					if (Location.mapId == 63) {
						this.selectItem(-1);
						this.setTarget(23, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(63, -1, -1, -1);
					}
				} else if (player.weaponType.value == 2) {
					if (Location.mapId == 47) {
						this.selectItem(-1);
						this.setTarget(24, this.findSlot(Actor.ATTACK_MODE,
								Actor.DEFEND_MODE, Actor.IDLE_MODE));
					} else {
						this.moveToMap(47, -1, -1, -1);
					}
				}
			// Case 16 falls through to here, which simply returns.
			default:
				return;
		}
	}

	public String toString() {
		if (this.sect != 0)
			return "Auto 20 Class " + SectAutoTask.sectNames[this.sect];
		else
			return "Auto NV 20";
	}
}
