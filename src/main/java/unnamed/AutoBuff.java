/*
 * Per-tick task for a job class 6 character that stays in a configured zone and room, revives dead
 * party members and casts buff skills on one chosen player. start and startWithTarget set it up.
 * findTarget picks either the first party member or a player named by targetName, looked up first
 * on the map and then in the party. Each onTick does at most one revive attempt or one buff cast:
 * it flies to the target, sends the skill, waits, then flies back to where it stood. The static
 * lastTargetName written each tick lets isInRange accept that target as well as party members.
 */
package unnamed;

public final class AutoBuff extends AutoCombat {

   private boolean buffEnabled;
   private boolean reviveEnabled;
   /**
    * 0 targets the first party member; 1 targets the player named in targetName.
    */
   private int targetMode = 0;
   private String targetName = null;

   /**
    * Time the last revive was sent; revives are kept at least 3000 ms apart.
    */
   private long lastReviveTime = 0L;

   public final void start(int zone, int destination, boolean buff,
         boolean revive) {
      // Uses mode 0, so the buff target is the first party member.
      startWithTarget(zone, destination, buff, revive, 0, null);
   }

   public final void startWithTarget(int zone, int destination, boolean buff,
         boolean revive, int mode, String name) {
      prepare();
      zoneId = zone;
      zoneDestination = destination;
      ready = Location.forZone(zoneId);
      buffEnabled = buff;
      reviveEnabled = revive;
      // Any mode other than 1 becomes 0, and a name is kept only in mode 1, so targetName is
      // always null in mode 0.
      targetMode = (mode == 1) ? 1 : 0;
      targetName = (targetMode == 1 && name != null) ? name : null;
      active = true;
   }

   /**
    * True only while active and the first party member is someone other than this character; with
    * an empty party it is false. In mode 0 this stops a character that is itself first in the
    * party from buffing itself.
    */
   public boolean isTargetOther() {
      if (active && AnimationTable.partyMembers.size() != 0) {
         PartyMember member = (PartyMember) AnimationTable.partyMembers
               .firstElement();
         return member != null && member.id != Actor.current().id;
      }
      return false;
   }

   private Actor findTarget() {
      if (targetMode == 0) {
         if (AnimationTable.partyMembers.size() == 0) {
            return null;
         }
         PartyMember member = (PartyMember) AnimationTable.partyMembers
               .firstElement();
         return member != null ? member.player : null;
      } else {
         // In mode 1 a null or empty name finds nothing.
         if (targetName == null || targetName.length() == 0) {
            return null;
         }
         // A player found on the map wins over a party entry with the same name; the party scan is
         // only the fallback when the map lookup returns null.
         Actor player = Sleeper.findPlayer(targetName);
         if (player != null) {
            return player;
         }
         for (int i = 0; i < AnimationTable.partyMembers.size(); i++) {
            PartyMember member = (PartyMember) AnimationTable.partyMembers
                  .elementAt(i);
            if (member != null
                  && member.player != null && member.player.name != null
                  && member.player.name.equals(targetName)) {
               return member.player;
            }
         }
         return null;
      }
   }

   public final void onTick() {
      Actor me = Actor.current();
      // Nothing runs until the current actor and its job class are loaded.
      if (me == null || me.jobClass == null) {
         return;
      }

      // While this character is unavailable the tick only waits for revival.
      if (AutoCombat.isUnavailable(me)) {
         AutoCombat.handleReviveWait(true);
         return;
      }

      // Travel is needed if the zone differs, or if the room differs and the zone is not excluded
      // from room matching; in an excluded zone any room counts.
      if (getZoneId() != Location.START_ZONE
            || (!isZoneExcluded() && getZoneDestination() != Location.START_ROOM)) {
         moveToMap(getZoneId(), getZoneDestination(), -1, -1);
         return;
      }

      AppUtil.stopMoving();

      // Revives are tried only with at least two party members and only for job class 6.
      if (reviveEnabled && AnimationTable.partyMembers.size() > 1) {
         if (me.jobClass.id == 6) {
            for (int k = 0; k < me.skills.size(); k++) {
               ItemDef item = (ItemDef) me.skills.elementAt(k);
               if (item == null || item.skill == null) {
                  continue;
               }
               // Only the first type 4 skill is used: the break after this block ends the scan
               // whether or not a revive was tried.
               if (item.skill.type == 4) {
                  // While the skill cools down or inside the 3000 ms spacing no revive is tried,
                  // and the tick goes on to buffing.
                  if (!item.isCooling() && System.currentTimeMillis() - lastReviveTime > 3000L) {
                     for (int m = 0; m < AnimationTable.partyMembers.size(); m++) {
                        PartyMember member = (PartyMember) AnimationTable.partyMembers
                              .elementAt(m);
                        if (member == null || member.id == me.id
                              || member.player == null) {
                           continue;
                        }
                        // Handles only the first other member with hp of 0 or less, so there is at
                        // most one revive attempt per tick.
                        if (member.player.hp <= 0) {
                           // The position is saved before flying so the character can return here
                           // after the attempt.
                           int homeX = me.x;
                           int homeY = me.y;
                           Actor corpse = member.player;

                           Actor.moveTo(corpse.x, corpse.y);
                           Sleeper.sleep(500L);

                           // After the 500 ms wait the corpse is checked again; if it is no longer
                           // unavailable, no revive is sent, but the trip home still happens.
                           if (AutoCombat.isUnavailable(corpse)) {
                              lastReviveTime = System.currentTimeMillis();
                              ActionSender.instance().revive(member.id);
                              if (TraceLog.enabled) {
                                 TraceLog.logBuff("HOI SINH " + member.name
                                       + "#" + member.id + " tai (" + corpse.x + "," + corpse.y
                                       + ") | quat se ve (" + homeX + "," + homeY + ")");
                              }
                              // Marks the skill as just used and presses its bound key after the
                              // revive packet, in the same order as the buff cast below.
                              item.lastUseTime = System.currentTimeMillis();
                              item.casted = true;
                              me.pressKey(
                                    AnimationTable.skillKeys[item.skill.id], 0);
                              Sleeper.sleep(1000L);
                           }

                           Actor.moveTo(homeX, homeY);
                           // Returning here ends the tick, so no buff is cast in the same tick as
                           // a revive attempt.
                           return;
                        }
                     }
                  }
                  break;
               }
            }
         }
      }

      Actor target = findTarget();
      // Stores the target's name for isInRange; when no target is found it falls back to the
      // configured name, which is null in mode 0.
      lastTargetName = target != null ? target.name : targetName;

      // Mode 1 only needs the named player to be found; mode 0 also needs isTargetOther, so the
      // first party member must be someone else.
      boolean hasTarget = (targetMode == 1)
            ? (target != null)
            : (isTargetOther() && target != null);

      // The status message gives the first reason that applies, in this order: buff off, wrong
      // class, no target found, then being first in the party oneself.
      if (!buffEnabled || !hasTarget || me.jobClass.id != 6) {
         setStatus(!buffEnabled ? "cau hinh dang tat buff"
               : me.jobClass.id != 6 ? "khong phai class 6 (dao si) - class="
                     + me.jobClass.id
                     : target == null ? (targetMode == 1
                           ? "khong thay nick \"" + targetName
                                 + "\" trong map/nhom"
                           : "nhom rong hoac chua co truong nhom")
                           : "minh dang la truong nhom nen khong tu buff (che do buff truong nhom)");
         return;
      }

      // Skills are scanned in order, and only the first ready type 2 skill outside ids 67-72 is
      // cast; the return after casting keeps it to one buff per tick.
      for (int i = 0; i < me.skills.size(); i++) {
         ItemDef item = (ItemDef) me.skills.elementAt(i);
         if (item == null || item.skill == null || item.isCooling()) {
            continue;
         }

         if (!(item.skill.type == 2)) {
            continue;
         }

         // Bỏ qua nhóm skill ID 67-72
         if (item.skill.id >= 67 && item.skill.id <= 72) {
            continue;
         }

         // The home position is saved before flying so the character can return after the cast.
         int homeX = me.x;
         int homeY = me.y;

         // Ưu tiên tọa độ packet, nếu chưa có thì dùng tọa độ hiển thị
         int moveX = target.serverX;
         int moveY = target.serverY;
         // Server coordinates of (0,0) count as not yet received, so the displayed position is
         // used instead; for example server (0,0) with display (120,80) moves to (120,80).
         if (moveX == 0 && moveY == 0) {
            moveX = target.x;
            moveY = target.y;
         }
         long castStart = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] BEGIN skill="
                  + item.skill.id + " cd=" + item.cooldown
                  + " selfHome=(" + homeX + "," + homeY + ")"
                  + " targetVisual=(" + target.x + "," + target.y + ")"
                  + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                  + " moveRequest=(" + moveX + "," + moveY + ")"
                  + " targetEffects=" + target.effects.size());
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff("CAST bat dau | skill=" + item.skill.id
                  + " \"" + item.skill.name + "\" cd=" + item.cooldown
                  + "ms | muc tieu " + target.name + "#" + target.id
                  + " tai (" + target.x + "," + target.y + ")"
                  + " neo packet (" + moveX + "," + moveY + ")"
                  + " | quat tai (" + homeX + "," + homeY + ")"
                  + " cach " + Geometry.distance(homeX, homeY, target.x, target.y)
                  + "px | " + TraceLog.describeLocation());
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff(
                  "  hieu ung muc tieu TRUOC cast: "
                        + TraceLog.describeEffects(target));
         }

         // beginQTrace and endQTrace bracket each moveTo and label the trace by phase.
         TraceLog.beginQTrace("TO_LEADER_1 skill=" + item.skill.id
               + " home=(" + homeX + "," + homeY + ")"
               + " target.visual=(" + target.x + "," + target.y + ")"
               + " target.server=(" + target.serverX + "," + target.serverY + ")"
               + " anchor=(" + moveX + "," + moveY + ")");

         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO1 request=("
                  + moveX + "," + moveY + ")");
         }
         Actor.moveTo(moveX, moveY);
         TraceLog.endQTrace();
         long moveEnd = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_END phase=TO1 elapsed="
                  + (moveEnd - castStart)
                  + " self=(" + me.x + "," + me.y + ")"
                  + " targetVisual=(" + target.x + "," + target.y + ")"
                  + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                  + " targetEffects=" + target.effects.size());
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff("  bay toi mat " + (moveEnd - castStart)
                  + "ms -> quat (" + me.x + "," + me.y + ")"
                  + " cach muc tieu " + Geometry.distance(me.x, me.y, moveX, moveY)
                  + "px den neo packet");
         }

         // After a 200 ms pause the target's position is read again and a second move is made, so
         // a target that moved during the first flight is followed.
         Sleeper.sleep(200L);
         long settleEnd = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual="
                  + (settleEnd - moveEnd));
         }

         moveX = target.serverX;
         moveY = target.serverY;
         if (moveX == 0 && moveY == 0) {
            moveX = target.x;
            moveY = target.y;
         }
         TraceLog.beginQTrace("TO_LEADER_2 skill=" + item.skill.id
               + " target.visual=(" + target.x + "," + target.y + ")"
               + " target.server=(" + target.serverX + "," + target.serverY + ")"
               + " anchor=(" + moveX + "," + moveY + ")");
         long moveStart2 = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO2 request=("
                  + moveX + "," + moveY + ")"
                  + " targetVisual=(" + target.x + "," + target.y + ")"
                  + " targetPacket=(" + target.serverX + "," + target.serverY + ")");
         }
         Actor.moveTo(moveX, moveY);
         TraceLog.endQTrace();
         long moveNow = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_END phase=TO2 elapsed="
                  + (moveNow - moveStart2)
                  + " self=(" + me.x + "," + me.y + ")"
                  + " targetVisual=(" + target.x + "," + target.y + ")"
                  + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                  + " targetEffects=" + target.effects.size());
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff("  cho 200ms + bay lai mat "
                  + (System.currentTimeMillis() - moveEnd) + "ms"
                  + " -> quat (" + me.x + "," + me.y + ")"
                  + " neo packet (" + moveX + "," + moveY + ")"
                  + " cach " + Geometry.distance(me.x, me.y, moveX, moveY) + "px");
         }

         // useBuffSkill is sent before selectSkillPage; the three timestamps measure the gaps
         // between the two sends for the trace.
         long selectStart = System.currentTimeMillis();
         ActionSender.instance().useBuffSkill(item.skill.id);

         long select41At = System.currentTimeMillis();
         ActionSender.instance().selectSkillPage();
         long castSentAt = System.currentTimeMillis();

         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] CAST_SEND select41="
                  + (select41At - selectStart)
                  + " use74AfterSelect="
                  + (castSentAt - select41At)
                  + " self=(" + me.x + "," + me.y + ")");
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff(">>> GUI selectSkill("
                  + item.skill.id + ") + sendUseSkillMyBuff (packet 74)"
                  + " — doi chieu dong nay voi file buff cua nick truong");
         }

         // lastUseTime and casted are set only after both packets are sent, and then the skill's
         // key is pressed.
         item.lastUseTime = System.currentTimeMillis();
         item.casted = true;
         me.pressKey(AnimationTable.skillKeys[item.skill.id], 0);
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] CAST_STATE cooldownSetAfter="
                  + (System.currentTimeMillis() - castSentAt) + " paintSet=true");
         }

         // Waits 1000 ms after the cast, then logs the target's effects and flies home.
         Sleeper.sleep(1000L);
         long castWaitEnd = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] WAIT_END phase=POST_CAST requested=1000 actual="
                  + (castWaitEnd - castSentAt)
                  + " self=(" + me.x + "," + me.y + ")"
                  + " targetVisual=(" + target.x + "," + target.y + ")"
                  + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                  + " targetEffects=" + target.effects.size());
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff("  sau " + (System.currentTimeMillis() - castSentAt)
                  + "ms tu luc cast | hieu ung muc tieu SAU: "
                  + TraceLog.describeEffects(target));
         }

         // Quay về chỗ cũ ngay sau cast
         TraceLog.beginQTrace("RETURN_HOME skill=" + item.skill.id
               + " home=(" + homeX + "," + homeY + ")");
         long returnStart = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_BEGIN phase=RETURN request=("
                  + homeX + "," + homeY + ")");
         }
         Actor.moveTo(homeX, homeY);
         TraceLog.endQTrace();
         long returnEnd = System.currentTimeMillis();
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] MOVE_END phase=RETURN elapsed="
                  + (returnEnd - returnStart)
                  + " self=(" + me.x + "," + me.y + ")");
         }
         if (TraceLog.enabled) {
            TraceLog.logBuff("[BTRACE] END total="
                  + (returnEnd - castStart)
                  + " skill=" + item.skill.id);
         }

         if (TraceLog.enabled) {
            TraceLog.logBuff("CAST xong | ve cho cu (" + homeX + "," + homeY + ")"
                  + " | tong "
                  + (System.currentTimeMillis() - castStart) + "ms");
         }
         // Clearing lastStatus lets the next skip message be logged at once, even if it repeats
         // the one before.
         lastStatus = null;
         return;
      }

      // Reached when no skill passes the filters, for example when every type 2 skill is cooling
      // or only ids 67-72 are present.
      setStatus("het skill buff san sang (loc type=2, bo id 67-72)");
   }

   /**
    * An actor counts when it is a party member by id or has the name onTick last stored; a null
    * actor or any thrown error gives false.
    */
   public static boolean isInRange(Actor other) {
      if (other == null) return false;
      try {
         for (int i = 0; i < AnimationTable.partyMembers.size(); i++) {
            PartyMember member = (PartyMember) AnimationTable.partyMembers
                  .elementAt(i);
            if (member != null && member.id == other.id) {
               return true;
            }
         }
         return lastTargetName != null && lastTargetName.equals(other.name);
      } catch (Throwable ignored) {
         return false;
      }
   }

   /**
    * Written by onTick and read by isInRange; it is static, so every AutoBuff instance shares it.
    */
   private static String lastTargetName;
   private static String lastStatus;
   private static long lastStatusTime;

   /**
    * Logs only when tracing is on, and drops a message equal to the last one within 10000 ms: the
    * same reason at t=0 and t=4000 is logged once, then logged again at t=10000.
    */
   private static void setStatus(String status) {
      if (!TraceLog.enabled) return;
      long now = System.currentTimeMillis();
      if (status.equals(lastStatus) && now - lastStatusTime < 10000L) return;
      lastStatus = status;
      lastStatusTime = now;
      TraceLog.logBuff("BO LUOT: " + status + " | "
            + TraceLog.describeLocation());
   }

   /**
    * Both flags give the combined label, revive alone gives the revive label, and every other
    * case, including both off, gives the buff label.
    */
   public final String toString() {
      return (buffEnabled && reviveEnabled) ? "Buff HS Xa"
            : (reviveEnabled ? "HSinh Xa" : "Buff Xa");
   }
}
