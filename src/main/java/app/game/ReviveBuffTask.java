package app.game;

public final class ReviveBuffTask extends CombatBot {

  private boolean buffEnabled;
  private boolean reviveEnabled;
  private int     targetMode    = 0; // 0 = auto truong nhom, 1 = theo ten cau hinh
  private String  targetName    = null;
  private long    lastReviveTime = 0;

  // ── Cấu hình ─────────────────────────────────────────────────────────────

  public final void configure(final int homeMap, final int zone, final boolean buff, final boolean revive) {
    this.configureTarget(homeMap, zone, buff, revive, 0, null);
  }

  /** mode: 0 = auto truong nhom, 1 = theo ten nick targetName */
  public final void configureTarget(final int homeMap, final int zone, final boolean buff, final boolean revive,
                                    final int mode, final String name) {
    this.resetState();
    this.homeZone    = homeMap;
    this.targetZone  = zone;
    this.zoneRotation= MapManager.isTeleportTile(homeMap);
    this.buffEnabled = buff;
    this.reviveEnabled = revive;
    this.targetMode  = (mode == 1) ? 1 : 0;
    this.targetName  = (this.targetMode == 1 && name != null) ? name : null;
    this.attacking   = true;
  }

  // ── Queue detection ───────────────────────────────────────────────────────

  /** Truong nhom co phai nguoi khac khong? (true = minh khong phai truong nhom -> co the buff) */
  public boolean isLeaderOther() {
    if (!this.attacking)                   return false;
    if (ActorList.party.size() == 0) return false;
    PartyMember head = (PartyMember) ActorList.party.firstElement();
    if (head == null)                       return false;
    return head.id != PlayerState.current().id;
  }

  // ── Tim muc tieu ──────────────────────────────────────────────────────────

  /** Mode 0: truong nhom; mode 1: tim player theo ten, roi tim trong nhom. */
  private PlayerState findTarget() {
    if (this.targetMode == 0) {
      if (ActorList.party.size() == 0) return null;
      PartyMember head = (PartyMember) ActorList.party.firstElement();
      return head != null ? head.player : null;
    }
    if (this.targetName == null || this.targetName.length() == 0) return null;
    PlayerState found = Sleeper.findByName(this.targetName);
    if (found != null) return found;
    // Fallback: tu partyMembers neu khong tim thay o players
    for (int i = 0; i < ActorList.party.size(); i++) {
      PartyMember pm = (PartyMember) ActorList.party.elementAt(i);
      if (pm != null && pm.player != null && pm.player.name != null
          && pm.player.name.equals(this.targetName)) {
        return pm.player;
      }
    }
    return null;
  }

  // ── Tick ──────────────────────────────────────────────────────────────────

  @Override
  public final void runTick() {
    PlayerState me = PlayerState.current();
    if (me == null || me.job == null) return;

    // 1. Dead / idle
    if (isDeadOrIdle(me)) { processZoneState(true); return; }

    // 2. Khong dung map
    if (this.getHomeZone() != MapManager.mapId) {
      handleZoneRemap(this.getHomeZone(), this.getTargetZone(), -1, -1);
      return;
    }

    // 3. KHONG o targetZone -> chuyen vung
    if (!this.isOnHomeMap() && this.getTargetZone() != MapManager.zoneId) {
      handleZoneRemap(this.getHomeZone(), this.getTargetZone(), -1, -1);
      return;
    }

    // 4. Off debuff truoc
    GameClient.resetAction();

    // ── 4a. HOI SINH (uu tien cao) ───────────────────────────────────────
    // Pulse 3 giay, cast ho sinh khi nick trong nhom chet.
    if (this.reviveEnabled && ActorList.party.size() > 1
        && me.job.jobId == 6) {

      for (int slot = 0; slot < me.skills.size(); slot++) {
        Skill s = (Skill) me.skills.elementAt(slot);
        if (s == null || s.info == null || s.info.kind != 4) continue;

        // Chi thu ho sinh khi skill het hoi chieu va da qua 3 giay tu lan truoc
        if (s.isCoolingDown() || System.currentTimeMillis() - this.lastReviveTime <= 3000L) break;

        for (int i = 0; i < ActorList.party.size(); i++) {
          PartyMember pm = (PartyMember) ActorList.party.elementAt(i);
          if (pm == null || pm.id == me.id || pm.player == null || pm.player.hp > 0) continue;

          // 1. Bay toi nick chet
          int oldX = me.x, oldY = me.y;
          PlayerState deadMate = pm.player;
          PlayerState.moveTo(deadMate.x, deadMate.y);
          Sleeper.sleep(500);

          // 2. Kiem tra con chet khong, neu van chet -> hoi sinh
          if (isDeadOrIdle(deadMate)) {
            // 3. Gui hoi sinh
            this.lastReviveTime = System.currentTimeMillis();
            ActionSender.getInstance().sendRevive(pm.id);
            if (DebugLog2.logBuff)
              DebugLog2.logItemMessage("HOI SINH " + pm.name + "#" + pm.id
                  + " tai (" + deadMate.x + "," + deadMate.y + ")"
                  + " | quat se ve (" + oldX + "," + oldY + ")");
            // 4. Danh dau skill dang hoi chieu
            s.startedAt = System.currentTimeMillis();
            s.active = true;
            me.useSkill(ActorList.skillSlotIds[s.info.id], 0);
            Sleeper.sleep(1000);
          }

          // 5. Ve cho cu
          PlayerState.moveTo(oldX, oldY);
          return; // Uu tien ho sinh, xong tick sau moi buff
        }
        break; // Da tim dung slot nhung khong co ai chet -> khong lap tiep
      }
    }

    // ── 4b. BUFF ─────────────────────────────────────────────────────────
    PlayerState target = this.findTarget();

    lastTargetName = (target != null) ? target.name : this.targetName;

    boolean hasValidTarget = false;
    if (this.targetMode == 1) {
      // mode 1: theo ten, KHONG can isLeaderOther (luon buff)
      hasValidTarget = (target != null);
    } else {
      // mode 0: chi buff khi minh KHONG phai truong nhom
      hasValidTarget = this.isLeaderOther() && target != null;
    }

    if (this.buffEnabled && hasValidTarget
        && me.job.jobId == 6) {

      // 1. Tim skill buff san sang (loc type==2, bo id 67-72)
      for (int slot = 0; slot < me.skills.size(); slot++) {
        Skill s = (Skill) me.skills.elementAt(slot);
        if (s == null || s.info == null || s.isCoolingDown()) continue;
        if (s.info.kind != 2) continue;
        if (s.info.id >= 67 && s.info.id <= 72) continue;

        // 2. Luu vi tri cu; bay toi toa do packet cua muc tieu (0,0 -> dung toa do hien thi)
        int oldX = me.x, oldY = me.y;
        int movX = target.serverX;
        int movY = target.serverY;
        if (movX == 0 && movY == 0) {
          movX = target.x;
          movY = target.y;
        }
        long castStartedAt = System.currentTimeMillis();

        // Chuan doan bug cast: phai thay duoc chuoi quat -> nick truong -> cho -> cast -> ve cho
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] BEGIN skill=" + s.info.id
              + " cd=" + s.cooldownMs
              + " selfHome=(" + oldX + "," + oldY + ")"
              + " targetVisual=(" + target.x + "," + target.y + ")"
              + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
              + " moveRequest=(" + movX + "," + movY + ")"
              + " targetEffects=" + target.effects.size());
        }

        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("CAST bat dau | skill=" + s.info.id + " \"" + s.info.title + "\""
              + " cd=" + s.cooldownMs + "ms"
              + " | muc tieu " + target.name + "#" + target.id
              + " tai (" + target.x + "," + target.y + ")"
              + " neo packet (" + movX + "," + movY + ")"
              + " | quat tai (" + oldX + "," + oldY + ")"
              + " cach " + TrigMath.distance(oldX, oldY, target.x, target.y) + "px"
              + " | " + DebugLog2.describePlayer());
        }
        if (DebugLog2.logBuff)
          DebugLog2.logItemMessage("  hieu ung muc tieu TRUOC cast: " + DebugLog2.describeBuffs(target));

        DebugLog2.beginTrace("TO_LEADER_1 skill=" + s.info.id
            + " home=(" + oldX + "," + oldY + ")"
            + " target.visual=(" + target.x + "," + target.y + ")"
            + " target.server=(" + target.serverX + "," + target.serverY + ")"
            + " anchor=(" + movX + "," + movY + ")");
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_BEGIN phase=TO1 request=("
              + movX + "," + movY + ")");
        }
        PlayerState.moveTo(movX, movY);
        DebugLog2.endTrace();
        long moveEndAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_END phase=TO1 elapsed=" + (moveEndAt - castStartedAt)
              + " self=(" + me.x + "," + me.y + ")"
              + " targetVisual=(" + target.x + "," + target.y + ")"
              + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
              + " targetEffects=" + target.effects.size());
        }
        if (DebugLog2.logBuff)
          DebugLog2.logItemMessage("  bay toi mat " + (moveEndAt - castStartedAt) + "ms -> quat (" + me.x + "," + me.y + ")"
              + " cach muc tieu " + TrigMath.distance(me.x, me.y, movX, movY) + "px den neo packet");

        // 5. doi 200ms
        Sleeper.sleep(200);
        long waitEndAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual="
              + (waitEndAt - moveEndAt));
        }

        // 6. Bay lai den toa do moi nhat cua muc tieu
        int l2x = target.serverX, l2y = target.serverY;
        if (l2x == 0 && l2y == 0) { l2x = target.x; l2y = target.y; }
        DebugLog2.beginTrace("TO_LEADER_2 skill=" + s.info.id
            + " target.visual=(" + target.x + "," + target.y + ")"
            + " target.server=(" + target.serverX + "," + target.serverY + ")"
            + " anchor=(" + l2x + "," + l2y + ")");
        long move2BeginAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_BEGIN phase=TO2 request=("
              + l2x + "," + l2y + ") targetVisual=(" + target.x + "," + target.y + ")"
              + " targetPacket=(" + target.serverX + "," + target.serverY + ")");
        }
        PlayerState.moveTo(l2x, l2y);
        DebugLog2.endTrace();
        long move2EndAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_END phase=TO2 elapsed=" + (move2EndAt - move2BeginAt)
              + " self=(" + me.x + "," + me.y + ")"
              + " targetVisual=(" + target.x + "," + target.y + ")"
              + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
              + " targetEffects=" + target.effects.size());
        }
        if (DebugLog2.logBuff)
          DebugLog2.logItemMessage("  cho 200ms + bay lai mat " + (System.currentTimeMillis() - moveEndAt)
              + "ms -> quat (" + me.x + "," + me.y + ") neo packet (" + l2x + "," + l2y + ")"
              + " cach " + TrigMath.distance(me.x, me.y, l2x, l2y) + "px");

        // 7-8. Gui chon skill roi dung skill
        long beforeSelectAt = System.currentTimeMillis();
        ActionSender.getInstance().sendSkill(s.info.id);
        long afterSelectAt = System.currentTimeMillis();
        ActionSender.getInstance().sendSkillConfirm();
        long castSentAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] CAST_SEND select41="
              + (afterSelectAt - beforeSelectAt)
              + " use74AfterSelect=" + (castSentAt - afterSelectAt)
              + " self=(" + me.x + "," + me.y + ")");
        }

        // 9. Danh dau skill dang hoi chieu
        if (DebugLog2.logBuff)
          DebugLog2.logItemMessage(">>> GUI selectSkill(" + s.info.id + ") + sendUseSkillMyBuff (packet 74) — doi chieu dong nay voi file buff cua nick truong");
        s.startedAt = System.currentTimeMillis();
        s.active = true;
        me.useSkill(ActorList.skillSlotIds[s.info.id], 0);
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] CAST_STATE cooldownSetAfter="
              + (System.currentTimeMillis() - castSentAt) + " paintSet=true");
        }

        // 10. doi 1s
        Sleeper.sleep(1000);
        long postCastAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] WAIT_END phase=POST_CAST requested=1000 actual="
              + (postCastAt - castSentAt)
              + " self=(" + me.x + "," + me.y + ")"
              + " targetVisual=(" + target.x + "," + target.y + ")"
              + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
              + " targetEffects=" + target.effects.size());
        }
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("  sau " + (System.currentTimeMillis() - castSentAt) + "ms tu luc cast | hieu ung muc tieu SAU: " + DebugLog2.describeBuffs(target));
        }

        // 11. Bay ve cho cu
        DebugLog2.beginTrace("RETURN_HOME skill=" + s.info.id
            + " home=(" + oldX + "," + oldY + ")");
        long returnBeginAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_BEGIN phase=RETURN request=("
              + oldX + "," + oldY + ")");
        }
        PlayerState.moveTo(oldX, oldY);
        DebugLog2.endTrace();
        long returnEndAt = System.currentTimeMillis();
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] MOVE_END phase=RETURN elapsed="
              + (returnEndAt - returnBeginAt) + " self=(" + me.x + "," + me.y + ")");
        }
        if (DebugLog2.logBuff) {
          DebugLog2.logItemMessage("[BTRACE] END total="
              + (returnEndAt - castStartedAt)
              + " skill=" + s.info.id);
        }

        if (DebugLog2.logBuff)
          DebugLog2.logItemMessage("CAST xong | ve cho cu (" + oldX + "," + oldY + ") | tong "
              + (System.currentTimeMillis() - castStartedAt) + "ms");

        lastSkipReason = null;
        return;
      }

      // Khong con skill buff nao san sang
      logSkip("het skill buff san sang (loc type=2, bo id 67-72)");
    } else {
      String reason;
      if (!this.buffEnabled) {
        reason = "cau hinh dang tat buff";
      } else if (me.job.jobId != 6) {
        reason = "khong phai class 6 (dao si) - class=" + me.job.jobId;
      } else if (target == null) {
        reason = (this.targetMode == 1)
            ? "khong thay nick \"" + this.targetName + "\" trong map/nhom"
            : "nhom rong hoac chua co truong nhom";
      } else {
        reason = "minh dang la truong nhom nen khong tu buff (che do buff truong nhom)";
      }
      logSkip(reason);
    }
  }

  /** Ten muc tieu vua tim (hoac ten cau hinh neu khong tim thay) */
  private static String lastTargetName   = null;
  /** Log 1 lan moi 10s / khi ly do thay doi (tranh spam) */
  private static String lastSkipReason  = null;
  private static long lastSkipLogTime   = 0;

  /** Nick co trong nhom, hoac trung ten voi muc tieu buff gan nhat? */
  public static boolean isPartyMemberOrBuffTarget(PlayerState p) {
    if (p == null) return false;
    try {
      for (int i = 0; i < ActorList.party.size(); i++) {
        PartyMember pm = (PartyMember) ActorList.party.elementAt(i);
        if (pm != null && pm.id == p.id) {
          return true;
        }
      }
      // Chap nhan ca khi khong tim thay trong partyMembers nhung ten trung voi muc tieu buff gan nhat
      if (ReviveBuffTask.lastTargetName != null && ReviveBuffTask.lastTargetName.equals(p.name)) {
        return true;
      }
    } catch (Throwable t) {
    }
    return false;
  }

  /** Ghi log ly do bo luot (khong spam) */
  private static void logSkip(final String reason) {
    if (!DebugLog2.logBuff) return;
    long now = System.currentTimeMillis();
    if (reason.equals(lastSkipReason) && (now - lastSkipLogTime) < 10000L) return;
    lastSkipReason = reason;
    lastSkipLogTime = now;
    DebugLog2.logItemMessage("BO LUOT: " + reason + " | " + DebugLog2.describePlayer());
  }

  @Override
  public final String toString() {
    if (this.buffEnabled && this.reviveEnabled) return "Buff HS Xa";
    else if (this.reviveEnabled)               return "HSinh Xa";
    else                                       return "Buff Xa";
  }
}
