package game.core;

/**
 * Buff xa cho đạo sĩ (class 6): nếu bật hồi sinh thì bay tới hồi sinh
 * đồng đội đã chết, sau đó bay tới buff trưởng nhóm hoặc nick chỉ định
 * rồi quay về chỗ cũ.
 */
public final class ReviveBuffTask extends CombatBot
{
	private boolean buffEnabled;
	private boolean reviveMode;

	/** 0 = đội trưởng, 1 = tên cụ thể */
	private int nameTargeted = 0;
	private String targetName = null;

	/** Thời điểm hồi sinh gần nhất (tránh spam) */
	private long lastReviveTime = 0;

	/** Bật task với các tham số buff (chế độ trưởng nhóm) */
	public final void startBuff(int map, int zone, boolean buff, boolean revive)
	{
		startBuff(map, zone, buff, revive, 0, null);
	}

	/** Bật task với các tham số buff + chế độ chọn người */
	public final void startBuff(int map, int zone, boolean buff, boolean revive,
			int targetMode, String name)
	{
		// reset() runs first, so the values assigned below are the ones the task starts with.
		reset();
		this.pendingMap = map;
		this.pendingZone = zone;
		// Waiting is set only when the pending map is a city map.
		this.waiting = MapManager.isCityMap(map);
		this.buffEnabled = buff;
		this.reviveMode = revive;
		// Any target mode other than 1 falls back to leader mode.
		this.nameTargeted = (targetMode == 1) ? 1 : 0;
		// The name is kept only in name mode; in leader mode it is dropped even if given.
		this.targetName = (nameTargeted == 1 && name != null) ? name : null;
		active = true;
	}

	/** = true nếu trưởng nhóm (thành viên đầu) không phải mình */
	public boolean hasOtherTarget()
	{
		// False while inactive or with an empty party, so tick never buffs in leader mode then.
		if (!active || GameState2.partyMembers.size() == 0)
			return false;
		PartyMember leader = (PartyMember) GameState2.partyMembers.firstElement();
		// Only the first party member counts as leader.
		return leader != null && leader.id != Player.current().id;
	}

	/**
		* Tìm người cần buff:
		* - Chế độ đội trưởng (nameTargeted==0): thành viên đầu nhóm
		* - Chế độ tên cụ thể (nameTargeted==1): tìm qua Sleeper.findPlayer
		*   rồi duyệt thành viên nhóm theo tên
		*/
	private Player findBuffTarget()
	{
		if (nameTargeted == 0)
		{
			// đội trưởng
			if (GameState2.partyMembers.size() == 0)
				return null;
			PartyMember leader = (PartyMember) GameState2.partyMembers.firstElement();
			return (leader != null) ? leader.player : null;
		}
		else
		{
			// nick cụ thể
			if (targetName == null || targetName.length() == 0)
				return null;
			// A player found by name wins. The party scan is only a fallback, matching the exact
			// name with equals.
			Player target = Sleeper.findPlayer(targetName);
			if (target != null)
				return target;
			// duyệt theo nhóm
			for (int i=0; i<GameState2.partyMembers.size(); i++)
			{
				PartyMember m = (PartyMember) GameState2.partyMembers.elementAt(i);
				if (m != null && m.player != null
						&& m.player.name != null
						&& m.player.name.equals(targetName))
					return m.player;
			}
			return null;
		}
	}

	/**
	 * One pass: go to the pending map and zone if needed, else revive at most one dead member,
	 * else cast at most one buff, then return.
	 */
	public final void tick()
	{
		Player me = Player.current();
		if (me == null || me.jobClass == null)
			return;

		// While the player is untargetable, only the zone state is updated and nothing else runs.
		if (isUntargetable(me))
		{
			updateZoneState(true);
			return;
		}

		// A zone mismatch is ignored while the map is blocked. handleMapChange runs and the tick
		// ends, so reviving and buffing resume on a later tick.
		if (getPendingMap() != MapManager.mapId
				|| (!isMapBlocked()
						&& getPendingZone() != MapManager.alignX))
		{
			handleMapChange(getPendingMap(), getPendingZone(), -1, -1);
			return;
		}

		BotHelper.holdPosition();
		Player p = me;
		// 1. Hồi sinh đồng đội đã chết (skill type 4)
		if (reviveMode && GameState2.partyMembers.size() > 1
				&& p.jobClass.id == 6)
		{
			for (int i=0; i<p.skills.size(); i++)
			{
				SkillSlot slot;
				if ((slot = (SkillSlot) p.skills.elementAt(i)) == null || slot.info == null)
					continue;

				if (slot.info.type == 4)
				{
					// This guard has no braces and covers the whole member scan. lastReviveTime is
					// set only when a revive is actually sent.
					if (!slot.isCooling() && System.currentTimeMillis() - lastReviveTime > 3000)
					for (int j=0; j<GameState2.partyMembers.size(); j++)
					{
						PartyMember m;
						if ((m = (PartyMember)GameState2.partyMembers.elementAt(j)) == null)
							continue;
						if (m.id == p.id)
							continue;
						if (m.player != null && m.player.hp <= 0)
						{
							int oldX = p.posX;
							int oldY = p.posY;
							int moveX = m.player.posX;
							int moveY = m.player.posY;
							p.moveTo(moveX, moveY);
							// The 500 ms pause comes before the dead member's state is checked.
							Sleeper.sleep(500);

							// The revive goes out only if the dead member is untargetable. Either
							// way the player moves back and the tick ends, so at most one dead
							// member is handled per tick.
							if (isUntargetable(m.player))
							{
								lastReviveTime = System.currentTimeMillis();
								ActionSender.instance().revive(m.id);
								if (Trace.logBuff)
									Trace.logItemLine(
											"HOI SINH " + m.name + "#" + m.id
											+ " tai (" + m.player.posX + "," + m.player.posY + ")"
											+ " | quat se ve (" + oldX + "," + oldY + ")");

								slot.lastUsed = System.currentTimeMillis();
								slot.used = true;
								p.pressKey(GameState2.skillKeys[slot.info.id], 0);
								Sleeper.sleep(1000);
							}
							p.moveTo(oldX, oldY);
							return;
						}
					}
					// Only the first revive-type slot is examined; later ones are never tried.
					break;
				}
			}
		}

		// 2. Tìm người cần buff (tùy chế độ)
		Player target = findBuffTarget();

		// nhớ tên mục tiêu
		lastTargetName = (target != null) ? target.name : targetName;

		// 3. Kiểm tra có buff không và lấy skill buff
		boolean hasTarget = (nameTargeted == 1)
				? (target != null)
				: (hasOtherTarget() && target != null);

		// In name mode a found target is enough. In leader mode the leader must also not be the
		// current player.
		if (buffEnabled && hasTarget && p.jobClass.id == 6)
		{
			for (int i=0; i<p.skills.size(); i++)
			{
				SkillSlot slot;
				if ((slot = (SkillSlot) p.skills.elementAt(i)) == null || slot.info == null)
					continue;
				if (slot.isCooling())
					continue;
				// Slots are tried in list order and the first ready type-2 slot is cast, so there
				// is one cast per tick.
				if (slot.info.type != 2)
					continue;
				// bỏ qua id 67-72
				if (slot.info.id >= 67 && slot.info.id <= 72)
					continue;

				// 4. Lưu vị trí hiện tại
				int oldX = p.posX;
				int oldY = p.posY;

				// 5. Di chuyển tới target
				int moveX = target.serverX;
				int moveY = target.serverY;
				// Server coordinates of (0,0) are treated as unknown, and the visual position is
				// used instead.
				if (moveX == 0 && moveY == 0)
				{
					moveX = target.posX;
					moveY = target.posY;
				}
				long moveStart = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] BEGIN skill=" + slot.info.id
							+ " cd=" + slot.cooldown
							+ " selfHome=(" + oldX + "," + oldY + ")"
							+ " targetVisual=(" + target.posX + "," + target.posY + ")"
							+ " targetPacket=(" + target.serverX + "," + target.serverY + ")"
							+ " moveRequest=(" + moveX + "," + moveY + ")"
							+ " targetEffects=" + target.effects.size());
				if (Trace.logBuff)
					Trace.logItemLine("CAST bat dau | skill=" + slot.info.id
							+ " \"" + slot.info.name + "\""
							+ " cd=" + slot.cooldown + "ms"
							+ " | muc tieu " + target.name + "#" + target.id
							+ " tai (" + target.posX + "," + target.posY + ")"
							+ " neo packet (" + moveX + "," + moveY + ")"
							+ " | quat tai (" + oldX + "," + oldY + ")"
							+ " cach " + DistanceCalculator.distance(oldX, oldY, target.posX, target.posY) + "px"
							+ " | " + Trace.describeCharacter());
				// FLOW: BƯỚC 1 - Bay tới target
				if (Trace.logBuff)
					Trace.logItemLine("  hieu ung muc tieu TRUOC cast: " + Trace.describeEffects(target));
				Trace.beginTrace("TO_LEADER_1 skill=" + slot.info.id
						+ " home=(" + oldX + "," + oldY + ")"
						+ " target.visual=(" + target.posX + "," + target.posY + ")"
						+ " target.server=(" + target.serverX + "," + target.serverY + ")"
						+ " anchor=(" + moveX + "," + moveY + ")");
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_BEGIN phase=TO1 request=(" + moveX + "," + moveY + ")");
				p.moveTo(moveX, moveY);
				Trace.endTrace();
				long moveEnd1 = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_END phase=TO1 elapsed=" + (moveEnd1 - moveStart)
							+ " self=(" + p.posX + "," + p.posY + ")"
							+ " targetVisual=(" + target.posX + "," + target.posY + ")"
							+ " targetPacket=(" + target.serverX + "," + target.serverY + ")"
							+ " targetEffects=" + target.effects.size());
				if (Trace.logBuff)
					Trace.logItemLine("  bay toi mat " + (moveEnd1 - moveStart) + "ms"
							+ " -> quat (" + p.posX + "," + p.posY + ")"
							+ " cach muc tieu " + DistanceCalculator.distance(p.posX, p.posY, moveX, moveY) + "px den neo packet");

				// FLOW: BƯỚC 1.5 - Đứng tại target chờ 200ms
				Sleeper.sleep(200);
				long wait1End = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual=" + (wait1End - moveEnd1));

				// 6. Tính lại điểm neo theo vị trí mới của họ
				moveX = target.serverX;
				moveY = target.serverY;
				if (moveX == 0 && moveY == 0)
				{
					moveX = target.posX;
					moveY = target.posY;
				}

				// 6. Bay lại tới họ (bước di chuyển thứ 2)
				Trace.beginTrace("TO_LEADER_2 skill=" + slot.info.id
						+ " target.visual=(" + target.posX + "," + target.posY + ")"
						+ " target.server=(" + target.serverX + "," + target.serverY + ")"
						+ " anchor=(" + moveX + "," + moveY + ")");
				long moveStart2 = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_BEGIN phase=TO2 request=(" + moveX + "," + moveY + ")"
							+ " targetVisual=(" + target.posX + "," + target.posY + ")"
							+ " targetPacket=(" + target.serverX + "," + target.serverY + ")");
				// The second move uses the recomputed anchor, because the target may have moved
				// during the first move and the 200 ms wait.
				p.moveTo(moveX, moveY);
				Trace.endTrace();
				long moveEnd2 = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_END phase=TO2 elapsed=" + (moveEnd2 - moveStart2)
							+ " self=(" + p.posX + "," + p.posY + ")"
							+ " targetVisual=(" + target.posX + "," + target.posY + ")"
							+ " targetPacket=(" + target.serverX + "," + target.serverY + ")"
							+ " targetEffects=" + target.effects.size());
				if (Trace.logBuff)
					Trace.logItemLine("  cho 200ms + bay lai mat " + (System.currentTimeMillis() - moveEnd1) + "ms"
							+ " -> quat (" + p.posX + "," + p.posY + ")"
							+ " neo packet (" + moveX + "," + moveY + ")"
							+ " cach " + DistanceCalculator.distance(p.posX, p.posY, moveX, moveY) + "px");

				// FLOW: BƯỚC 3 - Gửi buff
				long useStart = System.currentTimeMillis();
				ActionSender.instance().useSkill(slot.info.id);
				long selectStart = System.currentTimeMillis();
				ActionSender.instance().selectSkill();
				long selectEnd = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] CAST_SEND select41=" + (selectStart - useStart)
							+ " use74AfterSelect=" + (selectEnd - selectStart)
							+ " self=(" + p.posX + "," + p.posY + ")");
				if (Trace.logBuff)
					Trace.logItemLine(">>> GUI selectSkill(" + slot.info.id + ") + sendUseSkillMyBuff (packet 74) "
							+ "— doi chieu dong nay voi file buff cua nick truong");

				// Local slot state is stamped only after the packets are sent.
				slot.lastUsed = System.currentTimeMillis();
				slot.used = true;
				p.pressKey(GameState2.skillKeys[slot.info.id], 0);
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] CAST_STATE cooldownSetAfter=" + (System.currentTimeMillis() - selectEnd)
							+ " paintSet=true");
				Sleeper.sleep(1000);

				// FLOW: BƯỚC 4 - Chờ 1s
				long wait1sEnd = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] WAIT_END phase=POST_CAST requested=1000"
							+ " actual=" + (wait1sEnd - selectEnd)
							+ " self=(" + p.posX + "," + p.posY + ")"
							+ " targetVisual=(" + target.posX + "," + target.posY + ")"
							+ " targetPacket=(" + target.serverX + "," + target.serverY + ")"
							+ " targetEffects=" + target.effects.size());
				if (Trace.logBuff)
					Trace.logItemLine("  sau " + (System.currentTimeMillis() - selectEnd) + "ms"
							+ " tu luc cast | hieu ung muc tieu SAU: " + Trace.describeEffects(target));

				// FLOW: BƯỚC 5 - Quay về chỗ cũ
				Trace.beginTrace("RETURN_HOME skill=" + slot.info.id
						+ " home=(" + oldX + "," + oldY + ")");
				long returnStart = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_BEGIN phase=RETURN request=(" + oldX + "," + oldY + ")");
				// This returns to the position saved before the first move, not to the target's.
				p.moveTo(oldX, oldY);
				Trace.endTrace();
				long returnEnd = System.currentTimeMillis();
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] MOVE_END phase=RETURN"
							+ " elapsed=" + (returnEnd - returnStart)
							+ " self=(" + p.posX + "," + p.posY + ")");
				if (Trace.logBuff)
					Trace.logItemLine("[BTRACE] END total=" + (returnEnd - moveStart)
							+ " skill=" + slot.info.id);
				if (Trace.logBuff)
					Trace.logItemLine("CAST xong | ve cho cu (" + oldX + "," + oldY + ")"
							+ " | tong " + (System.currentTimeMillis() - moveStart) + "ms");

				// 7. Xoá lý do bỏ lượt đã log
				lastStatus = null;
				return;
			}

			// Không có skill buff sẵn sàng (toàn bộ đang hồi hoặc không có)
			logSkipReason("het skill buff san sang (loc type=2, bo id 67-72)");
		}
		else
		{
			// Không có buff hoặc không có target phù hợp
			String reason;
			// Checked in this order, so only the first failing condition is logged.
			if (!buffEnabled)
				reason = "cau hinh dang tat buff";
			else if (p.jobClass.id != 6)
				reason = "khong phai class 6 (dao si) - class=" + p.jobClass.id;
			else if (target == null)
				reason = (nameTargeted == 1)
						? "khong thay nick \"" + targetName + "\" trong map/nhom"
						: "nhom rong hoac chua co truong nhom";
			else
				reason = "minh dang la truong nhom nen khong tu buff (che do buff truong nhom)";
			logSkipReason(reason);
		}
	}

	/* Kiểm tra nhân vật có trong nhóm hoặc là mục tiêu buff gần nhất không */
	public static boolean isInRange(Player target)
	{
		if (target == null)
			return false;

		try
		{
			// Kiểm tra trong danh sách nhóm
			for (int i=0; i<GameState2.partyMembers.size(); i++)
			{
				// Party members match by id; the remembered target matches only by name.
				PartyMember m = (PartyMember) GameState2.partyMembers.elementAt(i);
				if (m != null && m.id == target.id)
					return true;
			}

			// Kiểm tra tên mục tiêu đã lưu từ lần quét trước
			return (lastTargetName != null
				&& lastTargetName.equals(target.name));
		}
		catch (Throwable e) {
			// Any error while reading counts as out of range.
			return false;
		}
	}

	// Status logging
	private static String lastStatus = null;
	private static long lastStatusTime = 0;

	private static void logSkipReason(String reason)
	{
		// Nothing is recorded while buff logging is off, so the suppression state changes only
		// while logging.
		if (!Trace.logBuff) return;

		long now = System.currentTimeMillis();
		// The same reason is logged at most once per 10000 ms. A different reason logs at once and
		// restarts the window.
		if (reason.equals(lastStatus) && now - lastStatusTime < 10000)
			return;

		lastStatus = reason;
		lastStatusTime = now;
		Trace.logItemLine("BO LUOT: " + reason
			+ " | " + Trace.describeCharacter());
	}

	public final String toString()
	{
		// Both flags give "Buff HS Xa", revive alone gives "HSinh Xa", and any other combination
		// gives "Buff Xa".
		return (buffEnabled && reviveMode) ? "Buff HS Xa"
				: (reviveMode ? "HSinh Xa" : "Buff Xa");
	}

	// Tracking
	private static String lastTargetName = null;
}
