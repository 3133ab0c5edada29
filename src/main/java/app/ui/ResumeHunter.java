/*
 * Farms a chosen mob type on a target map and zone, and can return to a recent kill spot after a
 * death or a server map reset. rememberTarget keeps the last live target as it is seen; saveState
 * turns it, or the current position, into a pending resume point; resumeTarget then tries for up
 * to 45 seconds to find a mob near that point. Each updateTick also checks a boss schedule, runs
 * filters, and travels when the character is off the target area. The resume fields hold state
 * between ticks, and logClear resets them.
 */
package app.ui;

public class ResumeHunter extends CombatController {
   public int mode;
   private boolean deathHandled;
   private boolean resumePending;
   private int savedMap = -1;
   private int savedZone = -1;
   private int savedX;
   private int savedY;
   /**
    * Integer.MIN_VALUE marks no saved monster, as in lastMonsterId.
    */
   private int savedMonsterId = -2147483648;
   private int savedMonsterSlot = -1;
   private long savedTime;
   private long arrivedTime;
   private int lastMap = -1;
   private int lastZone = -1;
   private int lastX;
   private int lastY;
   private int lastMonsterId = -2147483648;
   private int lastSlot = -1;
   private long lastSeenTime;
   boolean sessionDone;

   /**
    * Sets the target area and mob type and drops any pending resume point and remembered target,
    * so an earlier session's spot is never resumed.
    */
   public void startSession(int mobId, int mapId, int zoneId) {
      super.prepareForZone();
      this.sessionDone = false;
      this.pendingZone = mapId;
      this.currentZone = zoneId;
      this.mode = mobId;
      this.paused = WorldMap.isSpecialRoute(mapId);
      this.logClear("new-session");
      this.deathHandled = false;
      this.lastMap = -1;
      this.lastZone = -1;
      this.lastMonsterId = -2147483648;
      this.lastSlot = -1;
      this.lastSeenTime = 0L;
   }

   /**
    * Logs only when a resume point was pending, then resets every saved field whether or not one
    * was.
    */
   private void logClear(String reason) {
      if(this.resumePending) {
         System.out.println((new StringBuffer()).append("[RESUME] CLEAR reason=").append(reason).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") age=").append(System.currentTimeMillis() - this.savedTime).toString());
      }

      this.resumePending = false;
      this.savedMap = -1;
      this.savedZone = -1;
      this.savedMonsterId = -2147483648;
      this.savedMonsterSlot = -1;
      this.savedTime = 0L;
      this.arrivedTime = 0L;
   }

   /**
    * Ignores null or dead targets and states 0 and 1, and records nothing while following a
    * leader.
    */
   void rememberTarget(MapMarker target) {
      if(target != null && target.hp > 0 && target.state != 0 && target.state != 1) {
         if(!shouldFollowLeader()) {
            this.lastMap = WorldMap.currentMapId;
            this.lastZone = WorldMap.mapRegion;
            this.lastX = target.x;
            this.lastY = target.y;
            this.lastMonsterId = target.monsterId;
            this.lastSlot = target.slot;
            this.lastSeenTime = System.currentTimeMillis();
         }

      }
   }

   // Forwards a server-side map reset to the active task.
   public static void matchesLootType(int oldMap, int oldZone) {
      try {
         CombatController current = BotActions.currentTask;
         if(current instanceof AssistBot) {
            ((AssistBot)current).onPositionChange(oldMap, oldZone);
         } else if(current instanceof ResumeHunter) {
            ((ResumeHunter)current).onMapReset(oldMap, oldZone);
         }
      } catch (Throwable e) {
         System.out.println((new StringBuffer()).append("[RESUME] MAP_RESET_ERROR ").append(e.getClass().getName()).toString());
      }

   }

   private void onMapReset(int oldMap, int oldZone) {
      int targetMap = this.getPendingZone();
      int targetZone = this.getCurrentZone();
      // A targetZone below zero matches any region.
      boolean enteredTargetArea = WorldMap.currentMapId == targetMap && (targetZone < 0 || WorldMap.mapRegion == targetZone);
      // Only a change of map counts; a change of region alone does not save.
      boolean changedArea = oldMap != WorldMap.currentMapId;
      if(enteredTargetArea && changedArea) {
         this.saveState("server-map-reset");
      }

   }

   private void saveState(String why) {
      long now = System.currentTimeMillis();
      int targetMap = this.getPendingZone();
      int targetZone = this.getCurrentZone();
      long ageSinceSeen = this.lastSeenTime > 0L?now - this.lastSeenTime:-1L;
      // A target counts as recent within 15 s on the target map and zone; e.g. seen 10 s ago it
      // supplies the point, but at 20 s the code falls back to the current target or the
      // character's own position.
      boolean hasRecentTarget = ageSinceSeen >= 0L && ageSinceSeen <= 15000L && this.lastMap == targetMap && (targetZone < 0 || this.lastZone == targetZone);
      boolean inTargetArea = WorldMap.currentMapId == targetMap && (targetZone < 0 || WorldMap.mapRegion == targetZone);
      if(this.shouldFollowLeader()) {
         this.logClear("member-follow");
      } else if(!hasRecentTarget && !inTargetArea) {
         this.logClear("khong-co-bai-cu-de-quay-lai");
      } else {
         GameCharacter me = GameCharacter.current();
         MapMarker currentTarget = me.targetMonster;
         // Map and zone come from the remembered target when recent, otherwise from where the
         // character stands.
         this.savedMap = hasRecentTarget?this.lastMap:(int)WorldMap.currentMapId;
         this.savedZone = hasRecentTarget?this.lastZone:(int)WorldMap.mapRegion;
         this.savedX = hasRecentTarget?this.lastX:me.posX;
         this.savedY = hasRecentTarget?this.lastY:me.posY;
         this.savedMonsterId = -2147483648;
         this.savedMonsterSlot = -1;
         if(hasRecentTarget) {
            this.savedMonsterId = this.lastMonsterId;
            this.savedMonsterSlot = this.lastSlot;
         } else if(currentTarget != null && currentTarget.hp > 0 && currentTarget.state != 0 && currentTarget.state != 1) {
            this.savedX = currentTarget.x;
            this.savedY = currentTarget.y;
            this.savedMonsterId = currentTarget.monsterId;
            this.savedMonsterSlot = currentTarget.slot;
         }

         this.savedTime = now;
         this.arrivedTime = 0L;
         this.resumePending = true;
         System.out.println((new StringBuffer()).append("[RESUME] SAVE trigger=").append(why).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
      }

   }

   /**
    * Saves at most once per stretch in which isSafeState holds, because updateTick clears
    * deathHandled on the first tick outside it.
    */
   private void retryLoad() {
      if(!this.deathHandled) {
         this.deathHandled = true;
         this.saveState("auto-thay-chet");
      }

   }

   private MapMarker resumeTarget(int farmRange) {
      if(!this.resumePending) {
         return null;
      } else if(this.shouldFollowLeader()) {
         this.logClear("member-follow-truong");
         return null;
      } else {
         long now = System.currentTimeMillis();
         // A point older than 45 s is dropped, whether or not the character has arrived.
         if(now - this.savedTime > 45000L) {
            this.logClear("qua-han");
            return null;
         } else if(WorldMap.currentMapId == this.savedMap && WorldMap.mapRegion == this.savedZone) {
            if(this.arrivedTime == 0L) {
               this.arrivedTime = now;
               System.out.println((new StringBuffer()).append("[RESUME] ARRIVED map=").append(WorldMap.currentMapId).append(" khu=").append(WorldMap.mapRegion).toString());
            }

            // A miss leaves the point pending, so later ticks search again until it expires.
            MapMarker resumeMob = findClosestMob(this.savedX, this.savedY, this.mode, farmRange, 180, 100);
            if(resumeMob == null) {
               System.out.println((new StringBuffer()).append("[RESUME] MISS map=").append(WorldMap.currentMapId).append(" khu=").append(WorldMap.mapRegion).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
               return null;
            } else {
               System.out.println((new StringBuffer()).append("[RESUME] HIT map=").append(WorldMap.currentMapId).append(" khu=").append(WorldMap.mapRegion).append(" target=M").append(resumeMob.monsterId).append("/S").append(resumeMob.slot).append(" at=(").append(resumeMob.x).append(",").append(resumeMob.y).append(")").toString());
               // A hit consumes the point, so the same spot is not resumed twice.
               this.logClear("uu-tien-quai-bai-cu");
               return resumeMob;
            }
         } else {
            return null;
         }
      }
   }

   protected void updateTick() {
      if(isSafeState(GameCharacter.current())) {
         this.retryLoad();
         if(GameCharacter.inCombat) {
            handleZoneLoad(true);
         }

      } else {
         this.deathHandled = false;
         if(BossSchedule.enabled) {
            // Fields 11 and 12 are compared with the schedule's hour and minute, so this fires on
            // every tick during that minute.
            if(AssistBot.getVietnamTimeField(11) == BossSchedule.startHour && AssistBot.getVietnamTimeField(12) == BossSchedule.startMinute) {
               if(AssistBot.levelCode() == 157) {
                  AssistBot.bossReturnPending = true;
                  AssistBot.bossExitPending = false;
               }

               BotActions.resumeHunter.retryLoad();
               BotActions.setTask(BotActions.resumeHunter);
               return;
            }

            // Hour wraps past midnight, e.g. startHour 23 checks hour 0.
            if(AssistBot.getVietnamTimeField(11) == (BossSchedule.startHour + 1) % 24 && AssistBot.getVietnamTimeField(12) == BossSchedule.startMinute && AssistBot.levelCode() == 157) {
               AssistBot.bossReturnPending = false;
               AssistBot.bossExitPending = true;
               BotActions.resumeHunter.retryLoad();
               BotActions.setTask(BotActions.resumeHunter);
               return;
            }

            if(BossSchedule.useItem) {
               if(AssistBot.pendingReset) {
                  BotActions.resumeHunter.retryLoad();
                  BotActions.setTask(BotActions.resumeHunter);
                  return;
               }

               if(AssistBot.getVietnamTimeField(11) == BossSchedule.itemHour && AssistBot.getVietnamTimeField(12) == BossSchedule.itemMinute && BotActions.hasItem(280) && !AssistBot.pendingReset) {
                  PacketSender.instance().sendUseItem(BotActions.getItem(280).itemId);
                  Sleeper.pause(200L);
               }
            }
         }

         FilterManager.runVipFilter();
         if(FilterManager.tryStartSession()) {
            return;
         } else {
            int targetMap = this.getPendingZone();
            int targetZone = this.getCurrentZone();
            if(targetMap == WorldMap.currentMapId && (targetZone < 0 || targetZone == WorldMap.mapRegion)) {
               // Heals at five or fewer potions unless on a travel node.
               if(GameCharacter.needsHeal && BotActions.hasPotions() && BotActions.getPotionCount() <= 5 && !WorldMap.isTravelNode(WorldMap.currentMapId)) {
                  recoverPosition();
               } else if(BotActions.autoLoot && findNearbyPlayer() != null) {
                  GameCharacter.current().nearbyPlayer = findNearbyPlayer();
                  this.handleAttackMode(-1);
               } else {
                  // Target order: the leader's target unless filtered, then a priority mob, then
                  // the resume point; the resume paths are tried only while a point is pending.
                  MapMarker farmTarget = this.findLeaderTarget();
                  if(farmTarget != null && MonsterFilter.isExcluded(farmTarget)) {
                     farmTarget = null;
                  }

                  int farmRange = isMobThreat(GameCharacter.attackMode, GameCharacter.attackArg1, GameCharacter.attackArg2);
                  MapMarker restored = null;
                  if(farmTarget == null && this.resumePending) {
                     MapMarker priority = this.findPriorityMob(this.mode, farmRange);
                     if(priority != null) {
                        farmTarget = priority;
                        this.attackTarget(priority);
                     } else {
                        restored = this.resumeTarget(farmRange);
                        if(restored != null) {
                           this.attackTarget(restored);
                           farmTarget = restored;
                        }
                     }
                  }

                  this.attackWithTarget(this.mode, farmRange, farmTarget);
                  pickUpDrops(-1);
               }
            } else {
               this.handleMapChange(targetMap, targetZone, this.getPlayerX(), this.getPlayerY());
            }
         }
      }
   }

   public String toString() {
      String base = this.hasTarget?"Tàn sát nhóm":"Tàn sát";
      // Mode names are shown only for 1 through types.length-1; other modes show the base text
      // alone.
      return this.mode > 0 && this.mode < MapMarker.types.length?(new StringBuffer()).append(base).append(" ").append(MapMarker.types[this.mode].name).toString():base;
   }
}
