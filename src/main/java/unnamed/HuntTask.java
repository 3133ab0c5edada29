/*
 * Hunts a chosen mob type on a set map and zone and keeps a short-lived resume point. After the
 * character becomes unavailable or the server moves it off the hunt map, the task returns to where
 * it was fighting. rememberTarget keeps the latest live target. saveResume turns that record, if
 * fresh, or the current position into the resume point. resumeTarget prefers a mob near that point
 * for up to 45 s. onTick orders the work: unavailability, timed switches to the recall task, item
 * filtering, travel, relocation, assisting, then retaliation, resume and normal engagement.
 */
package unnamed;

public class HuntTask extends AutoCombat {
   public int skillType;
   private boolean deathHandled;
   /**
    * Gates every saved* field below; clearResume resets them, and they are read only while this
    * flag is true.
    */
   private boolean resumeActive;
   private int savedMap = -1;
   private int savedZone = -1;
   private int savedX;
   private int savedY;
   /**
    * Integer.MIN_VALUE marks "no mob id" in both the saved and last records.
    */
   private int savedMobId = Integer.MIN_VALUE;
   private int savedMobZone = -1;
   private long savedTime;
   private long arrivedTime;
   /**
    * The last* fields hold the most recent live target, filled by rememberTarget. saveResume
    * copies them when they are at most 15 s old and on the hunt map and zone.
    */
   private int lastMap = -1;
   private int lastZone = -1;
   private int lastX;
   private int lastY;
   private int lastMobId = Integer.MIN_VALUE;
   private int lastMobZone = -1;
   private long lastSeenTime;
   boolean sessionStarted;

   /**
    * Wipes both the resume point and the last-target record so a new session never returns to a
    * spot from the previous one.
    */
   public void startSession(int skillType, int mapId, int zoneId) {
      super.prepare();
      this.sessionStarted = false;
      this.zoneId = mapId;
      this.zoneDestination = zoneId;
      this.skillType = skillType;
      this.ready = Location.isReady(mapId);
      this.clearResume("new-session");
      this.deathHandled = false;
      this.lastMap = -1;
      this.lastZone = -1;
      this.lastMobId = Integer.MIN_VALUE;
      this.lastMobZone = -1;
      this.lastSeenTime = 0L;
   }

   /**
    * Logs only when a point was active. savedX and savedY are left as they are because nothing
    * reads them while resumeActive is false.
    */
   private void clearResume(String reason) {
      if (this.resumeActive) {
         System.out.println(new StringBuffer().append("[RESUME] CLEAR reason=").append(reason).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") age=").append(System.currentTimeMillis() - this.savedTime).toString());
      }

      this.resumeActive = false;
      this.savedMap = -1;
      this.savedZone = -1;
      this.savedMobId = Integer.MIN_VALUE;
      this.savedMobZone = -1;
      this.savedTime = 0L;
      this.arrivedTime = 0L;
   }

   void rememberTarget(Mob mob) {
      // Dead mobs and mobs of type 0 or 1 are never recorded. Nothing is recorded while an assist
      // is pending, so following a player leaves the record alone.
      if (mob != null && mob.hp > 0 && mob.type != 0 && mob.type != 1) {
         if (this.hasPendingAssist()) {
            return;
         }

         this.lastMap = Location.mapId;
         this.lastZone = Location.zoneId;
         this.lastX = mob.posX;
         this.lastY = mob.posY;
         this.lastMobId = mob.mobId;
         this.lastMobZone = mob.zoneId;
         this.lastSeenTime = System.currentTimeMillis();
      }
   }

   /**
    * Static entry point for map-change events; it forwards to whichever task is current.
    * Throwables are caught and logged so a failure here never reaches the caller.
    */
   public static void matchesMobType(int mapId, int zoneId) {
      try {
         AutoCombat task = AppUtil.currentTask;
         if (task instanceof AutoHunt) {
            ((AutoHunt)task).onMapChanged(mapId, zoneId);
         } else if (task instanceof HuntTask) {
            ((HuntTask)task).onServerMapReset(mapId, zoneId);
         }
      } catch (Throwable throwable) {
         System.out.println(new StringBuffer().append("[RESUME] MAP_RESET_ERROR ").append(throwable.getClass().getName()).toString());
      }

   }

   private void onServerMapReset(int newMapId, int newZoneId) {
      int targetMap = this.getZoneId();
      int targetZone = this.getZoneDestination();
      // True only when the character is on the hunt map and zone (any zone if targetZone is
      // negative) and the new map differs. Hunting map 20 and reset to map 5 saves; reset to map
      // 20 does nothing.
      boolean leftHuntMap = Location.mapId == targetMap && (targetZone < 0 || Location.zoneId == targetZone) && newMapId != Location.mapId;
      if (leftHuntMap) {
         this.saveResume("server-map-reset");
      }

   }

   private void saveResume(String trigger) {
      long now = System.currentTimeMillis();
      int targetMap = this.getZoneId();
      int targetZone = this.getZoneDestination();
      // -1 means no target was ever recorded, which makes hasRecentTarget false below.
      long sinceSeen = this.lastSeenTime > 0L ? now - this.lastSeenTime : -1L;
      // A target last seen 10 s ago on the hunt map and zone counts as recent; one seen 16 s ago
      // does not.
      boolean hasRecentTarget = sinceSeen >= 0L && sinceSeen <= 15000L && this.lastMap == targetMap && (targetZone < 0 || this.lastZone == targetZone);
      boolean onHuntMap = Location.mapId == targetMap && (targetZone < 0 || Location.zoneId == targetZone);
      // A pending assist always wins: the point is cleared rather than saved.
      if (this.hasPendingAssist()) {
         this.clearResume("member-follow");
      } else if (!hasRecentTarget && !onHuntMap) {
         this.clearResume("khong-co-bai-cu-de-quay-lai");
      } else {
         Actor actor = Actor.current();
         Mob mob = actor.lockedMob;
         // A recent target supplies map, zone, position and mob id. Otherwise the current map and
         // position are used, with the locked mob's position and id overriding them if it is alive
         // and not of type 0 or 1.
         this.savedMap = hasRecentTarget ? this.lastMap : Location.mapId;
         this.savedZone = hasRecentTarget ? this.lastZone : Location.zoneId;
         this.savedX = hasRecentTarget ? this.lastX : actor.posX;
         this.savedY = hasRecentTarget ? this.lastY : actor.posY;
         this.savedMobId = Integer.MIN_VALUE;
         this.savedMobZone = -1;
         if (hasRecentTarget) {
            this.savedMobId = this.lastMobId;
            this.savedMobZone = this.lastMobZone;
         } else if (mob != null && mob.hp > 0 && mob.type != 0 && mob.type != 1) {
            this.savedX = mob.posX;
            this.savedY = mob.posY;
            this.savedMobId = mob.mobId;
            this.savedMobZone = mob.zoneId;
         }

         this.savedTime = now;
         // Reset so the next arrival on the saved map and zone is timestamped and logged afresh.
         this.arrivedTime = 0L;
         this.resumeActive = true;
         System.out.println(new StringBuffer().append("[RESUME] SAVE trigger=").append(trigger).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
      }
   }

   private void handleDeath() {
      // Saves once per period of unavailability; onTick clears deathHandled again as soon as the
      // character is available.
      if (!this.deathHandled) {
         this.deathHandled = true;
         this.saveResume("auto-thay-chet");
      }
   }

   private Mob resumeTarget(int range) {
      if (!this.resumeActive) {
         return null;
      } else if (this.hasPendingAssist()) {
         this.clearResume("member-follow-truong");
         return null;
      } else {
         long now = System.currentTimeMillis();
         // Expiry counts from the save, not from arrival, so the trip back uses up part of the 45
         // s.
         if (now - this.savedTime > 45000L) {
            this.clearResume("qua-han");
            return null;
         } else if (Location.mapId == this.savedMap && Location.zoneId == this.savedZone) {
            if (this.arrivedTime == 0L) {
               this.arrivedTime = now;
               System.out.println(new StringBuffer().append("[RESUME] ARRIVED map=").append(Location.mapId).append(" khu=").append(Location.zoneId).toString());
            }

            Mob mob = findNearestMob(this.savedX, this.savedY, this.skillType, range, 180, 100);
            if (mob == null) {
               System.out.println(new StringBuffer().append("[RESUME] MISS map=").append(Location.mapId).append(" khu=").append(Location.zoneId).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
               return null;
            } else {
               System.out.println(new StringBuffer().append("[RESUME] HIT map=").append(Location.mapId).append(" khu=").append(Location.zoneId).append(" target=M").append(mob.mobId).append("/S").append(mob.zoneId).append(" at=(").append(mob.posX).append(",").append(mob.posY).append(")").toString());
               // Cleared on the first hit, so the old spot is preferred only once.
               this.clearResume("uu-tien-quai-bai-cu");
               return mob;
            }
         } else {
            return null;
         }
      }
   }

   protected void onTick() {
      if (AutoCombat.isUnavailable(Actor.current())) {
         // Runs for any unavailable state, not only when the dead flag is set, so those states
         // save a resume point too.
         this.handleDeath();
         if (Actor.dead) {
            AutoCombat.handleReviveWait(true);
         }

      } else {
         this.deathHandled = false;
         if (AutoSettings.enabled) {
            // When both values, fetched with 11 and 12, match the boss settings, the task hands
            // over to recallTask. The trade flags are touched only when the target map id is 157.
            if (AutoHunt.getVietnamTime(11) == AutoSettings.bossMap && AutoHunt.getVietnamTime(12) == AutoSettings.bossZone) {
               if (AutoHunt.getTargetMapId() == 157) {
                  AutoHunt.tradePending = true;
                  AutoHunt.tradeDone = false;
               }

               AppUtil.recallTask.beginRecall();
               AppUtil.setTask(AppUtil.recallTask);
               return;
            }

            // Fires one step after the boss check, wrapping at 24: a bossMap of 23 matches 0 here.
            if (AutoHunt.getVietnamTime(11) == (AutoSettings.bossMap + 1) % 24 && AutoHunt.getVietnamTime(12) == AutoSettings.bossZone && AutoHunt.getTargetMapId() == 157) {
               AutoHunt.tradePending = false;
               AutoHunt.tradeDone = true;
               AppUtil.recallTask.beginRecall();
               AppUtil.setTask(AppUtil.recallTask);
               return;
            }

            if (AutoSettings.useRecall) {
               // While pendingReset is set, every tick switches to the recall task before anything
               // else.
               if (AutoHunt.pendingReset) {
                  AppUtil.recallTask.beginRecall();
                  AppUtil.setTask(AppUtil.recallTask);
                  return;
               }

               if (AutoHunt.getVietnamTime(11) == AutoSettings.recallMap && AutoHunt.getVietnamTime(12) == AutoSettings.recallZone && AppUtil.hasItem(280) && !AutoHunt.pendingReset) {
                  // Uses item 280 from its slot, pauses 200 ms, and then carries on with the rest
                  // of the tick.
                  ActionSender.getSender().sendUseItem(AppUtil.findItemSlot(280).slot);
                  Delay.sleep(200L);
               }
            }
         }

         ItemFilterController.processCycle();
         // While the item filter is busy, hunting is skipped for the whole tick.
         if (ItemFilterController.isBusy()) {
            return;
         }

         int targetMap = this.getZoneId();
         int targetZone = this.getZoneDestination();
         // A negative target zone means any zone on the target map is accepted.
         if (targetMap != Location.mapId || (targetZone >= 0 && targetZone != Location.zoneId)) {
            moveToMap(targetMap, targetZone, this.getPosX(), this.getPosY());
            return;
         }

         if (Actor.canRelocate && AppUtil.isRunning() && AppUtil.getCooldown() <= 5 && !Location.isBlocked(Location.mapId)) {
            AutoCombat.relocate();
            return;
         }

         // Assisting a player takes over the whole tick, so retaliation and resume are not
         // considered.
         if (AppUtil.assistEnabled && AutoCombat.findFirstAvailablePlayer() != null) {
            Actor.current().assistTarget = AutoCombat.findFirstAvailablePlayer();
            this.attackAssistTarget(-1);
            return;
         }

         Mob target = this.findRetaliationTarget();
         // Excluded attackers are dropped here so selection continues as if none were found.
         if (target != null && MonsterFilter.isExcluded(target)) {
            target = null;
         }

         int range = this.isNearQueuedMob(Actor.attackRadius, Actor.attackWidth, Actor.attackHeight);
         // Sau khi chết hoặc bị đổi map: ưu tiên quái quanh bãi cũ
         if (target == null && this.resumeActive) {
            Mob queued = this.findQueuedMob(this.skillType, range);
            Mob resumed;
            if (queued != null) {
               target = queued;
               teleportToMob(queued);
            } else if ((resumed = this.resumeTarget(range)) != null) {
               teleportToMob(resumed);
               target = resumed;
            }
         }

         this.engageTarget(this.skillType, range, target);
         this.pickUpItems(-1);
      }
   }

   public String toString() {
      String label = groupMode ? "Tàn sát nhóm" : "Tàn sát";
      // MOB_TYPES is used only for a skillType from 1 to length-1; 0 or any out-of-range value
      // gives the bare label.
      return this.skillType > 0 && this.skillType < Mob.MOB_TYPES.length ? new StringBuffer().append(label).append(" ").append(Mob.MOB_TYPES[this.skillType].name).toString() : label;
   }
}
