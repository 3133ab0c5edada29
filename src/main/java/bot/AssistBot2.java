/*
 * Runs a per-tick combat loop that remembers where a live monster was last engaged and, when the
 * player goes idle or a server map change is reported, stores a resume point it can steer back to.
 * rememberTarget fills the last-* fields, saveState turns them (or the player's own spot) into the
 * saved-* fields, and resumeTarget consumes those on a later active tick. update drives
 * everything: idle ticks trigger one save per idle spell, and active ticks run schedule checks,
 * potions, remapping, escape and targeting before the saved point is consulted. startSession
 * resets both sets of state for a new run.
 */
package bot;

public class AssistBot2 extends CombatBot {
   public int level;
   /**
    * Latch that limits an idle spell to a single save; update re-arms it on the first active tick.
    */
   private boolean deathHandled;
   /**
    * True while a resume point is held; resumeTarget returns null whenever this is false.
    */
   private boolean saving;
   private int savedMap = -1;
   private int savedZone = -1;
   private int savedX;
   private int savedY;
   /**
    * Integer.MIN_VALUE here and -1 in the slot mean no monster was saved.
    */
   private int savedMonsterId = Integer.MIN_VALUE;
   private int savedMonsterSlot = -1;
   private long saveTime;
   private long arrivedTime;
   /**
    * The last-* fields are written only by rememberTarget and read only by saveState; -1 and
    * Integer.MIN_VALUE mean nothing recorded.
    */
   private int lastMap = -1;
   private int lastZone = -1;
   private int lastX;
   private int lastY;
   private int lastMonsterId = Integer.MIN_VALUE;
   private int lastMonsterSlot = -1;
   /**
    * Zero means no monster was ever recorded, which saveState treats as having no recent target.
    */
   private long lastSeenTime;
   boolean skipOnce;

   public void startSession(int level, int mapId, int zoneId) {
      super.enterMap();
      this.skipOnce = false;
      this.currentMap = mapId;
      this.targetMap = zoneId;
      this.level = level;
      this.ready = TileMap.isWarpNode(mapId);
      // clearState resets only the saved-* fields, so the last-* fields are wiped separately below
      // to stop a previous session's monster from being resumed.
      this.clearState("new-session");
      this.deathHandled = false;
      this.lastMap = -1;
      this.lastZone = -1;
      this.lastMonsterId = Integer.MIN_VALUE;
      this.lastMonsterSlot = -1;
      this.lastSeenTime = 0L;
   }

   /**
    * Logs only when a save was active, so repeated clears are silent; savedX and savedY are left
    * as they are because nothing reads them once saving is false.
    */
   private void clearState(String reason) {
      if (this.saving) {
         System.out.println(new StringBuffer().append("[RESUME] CLEAR reason=").append(reason).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(") age=").append(System.currentTimeMillis() - this.saveTime).toString());
      }

      this.saving = false;
      this.savedMap = -1;
      this.savedZone = -1;
      this.savedMonsterId = Integer.MIN_VALUE;
      this.savedMonsterSlot = -1;
      this.saveTime = 0L;
      this.arrivedTime = 0L;
   }

   void rememberTarget(BuffState monster) {
      // Only a monster with hp above 0 and a state other than 0 or 1 is recorded; anything else
      // leaves the previous record untouched.
      if (monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1) {
         // While canPrioritize() holds nothing is recorded, matching saveState and resumeTarget,
         // which clear their state in that case.
         if (this.canPrioritize()) {
            return;
         }

         this.lastMap = TileMap.currentMapId;
         this.lastZone = TileMap.spawnType;
         this.lastX = monster.x;
         this.lastY = monster.y;
         this.lastMonsterId = monster.monsterId;
         this.lastMonsterSlot = monster.slot;
         this.lastSeenTime = System.currentTimeMillis();
      }
   }

   /**
    * Routes a map-change notice to whichever bot GameState.currentBot holds; other bot types
    * ignore it, and any Throwable is caught and logged by class name only, so the caller never
    * sees a failure.
    */
   public static void matchesMonsterType(int newMapId, int newZoneId) {
      try {
         CombatBot bot = GameState.currentBot;
         if (bot instanceof AssistBot) {
            AssistBot assistBot = (AssistBot)bot;
            assistBot.onMapChanged(newMapId, newZoneId);
         } else if (bot instanceof AssistBot2) {
            AssistBot2 assistBot2 = (AssistBot2)bot;
            assistBot2.checkMapReset(newMapId, newZoneId);
         }
      } catch (Throwable e) {
         System.out.println(new StringBuffer().append("[RESUME] MAP_RESET_ERROR ").append(e.getClass().getName()).toString());
      }

   }

   private void checkMapReset(int newMapId, int newZoneId) {
      int mapId = this.getCurrentMap();
      int zoneId = this.getTargetMap();
      // A negative zoneId matches any zone. Example: configured map 10 zone 3, player on 10/3, new
      // map 12 saves; new map 10 does nothing.
      boolean reset = TileMap.currentMapId == mapId && (zoneId < 0 || TileMap.spawnType == zoneId) && newMapId != TileMap.currentMapId;
      if (reset) {
         this.saveState("server-map-reset");
      }

   }

   /**
    * A target seen within 15 s on the configured map and zone wins; otherwise the player's own
    * position on the spot is used, refined to the current target's position when that target is
    * alive. If neither applies, any older save is cleared.
    */
   private void saveState(String trigger) {
      long now = System.currentTimeMillis();
      int mapId = this.getCurrentMap();
      int zoneId = this.getTargetMap();
      // -1 makes the 0..15000 window fail. Example: recorded at 100000, now 110000 gives 10000, so
      // the target is recent if the map and zone also match.
      long sinceSeen = this.lastSeenTime > 0L ? now - this.lastSeenTime : -1L;
      boolean recentTarget = sinceSeen >= 0L && sinceSeen <= 15000L && this.lastMap == mapId && (zoneId < 0 || this.lastZone == zoneId);
      boolean onSpot = TileMap.currentMapId == mapId && (zoneId < 0 || TileMap.spawnType == zoneId);
      // canPrioritize() overrides even a valid recent target.
      if (this.canPrioritize()) {
         this.clearState("member-follow");
      } else if (recentTarget || onSpot) {
         Player player = Player.current();
         BuffState target = player.currentTarget;
         this.savedMap = recentTarget ? this.lastMap : (int)TileMap.currentMapId;
         this.savedZone = recentTarget ? this.lastZone : (int)TileMap.spawnType;
         this.savedX = recentTarget ? this.lastX : player.x;
         this.savedY = recentTarget ? this.lastY : player.y;
         this.savedMonsterId = Integer.MIN_VALUE;
         this.savedMonsterSlot = -1;
         if (recentTarget) {
            this.savedMonsterId = this.lastMonsterId;
            this.savedMonsterSlot = this.lastMonsterSlot;
         } else if (target != null && target.hp > 0 && target.state != 0 && target.state != 1) {
            this.savedX = target.x;
            this.savedY = target.y;
            this.savedMonsterId = target.monsterId;
            this.savedMonsterSlot = target.slot;
         }

         this.saveTime = now;
         // Zeroed so the ARRIVED log fires once for this new save.
         this.arrivedTime = 0L;
         this.saving = true;
         System.out.println(new StringBuffer().append("[RESUME] SAVE trigger=").append(trigger).append(" map=").append(this.savedMap).append(" khu=").append(this.savedZone).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
      } else {
         this.clearState("khong-co-bai-cu-de-quay-lai");
      }
   }

   private void saveOnDeath() {
      // Repeated idle ticks save only the first time, which keeps the first save's timestamp and
      // target from being overwritten.
      if (!this.deathHandled) {
         this.deathHandled = true;
         this.saveState("auto-thay-chet");
      }
   }

   /**
    * Unlike saveState, map and zone must match exactly here. Example: saved at t=0, back on the
    * spot at t=30000 with a monster found, so it is returned and the state cleared; at t=46000 the
    * state expires instead.
    */
   private BuffState resumeTarget(int range) {
      if (!this.saving) {
         return null;
      } else if (this.canPrioritize()) {
         this.clearState("member-follow-truong");
         return null;
      } else {
         long now = System.currentTimeMillis();
         if (now - this.saveTime > 45000L) {
            this.clearState("qua-han");
            return null;
         } else if (TileMap.currentMapId == this.savedMap && TileMap.spawnType == this.savedZone) {
            // Stamped on the first tick on the spot and used here only for the one-time log.
            if (this.arrivedTime == 0L) {
               this.arrivedTime = now;
               System.out.println(new StringBuffer().append("[RESUME] ARRIVED map=").append(TileMap.currentMapId).append(" khu=").append(TileMap.spawnType).toString());
            }

            // On a miss the state is kept, so later ticks look again until it expires; a hit clears it.
            BuffState monster = this.findClosestMonster(this.savedX, this.savedY, this.level, range, 180, 100);
            if (monster == null) {
               System.out.println(new StringBuffer().append("[RESUME] MISS map=").append(TileMap.currentMapId).append(" khu=").append(TileMap.spawnType).append(" xy=(").append(this.savedX).append(",").append(this.savedY).append(")").toString());
               return null;
            } else {
               System.out.println(new StringBuffer().append("[RESUME] HIT map=").append(TileMap.currentMapId).append(" khu=").append(TileMap.spawnType).append(" target=M").append(monster.monsterId).append("/S").append(monster.slot).append(" at=(").append(monster.x).append(",").append(monster.y).append(")").toString());
               this.clearState("uu-tien-quai-bai-cu");
               return monster;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Steps run in a fixed order: idle handling, timed schedule, potions, remap, escape, forced
    * player target, then monster targeting. Each early return ends the tick, so later steps wait
    * for the next call.
    */
   protected void update() {
      if (isPlayerIdle(Player.current())) {
         this.saveOnDeath();
         if (Player.zoneSwitchPending) {
            handleZoneSwitch(true);
         }

      } else {
         this.deathHandled = false;
         boolean atTime;
         if (BossSchedule.enabled) {
            // Compares two calendar fields against the schedule values; the second check below
            // uses (dayOne + 1) % 24, so dayOne 23 wraps to 0.
            atTime = AssistBot.calendarField(11) == BossSchedule.dayOne && AssistBot.calendarField(12) == BossSchedule.monthOne;
            if (atTime) {
               // The turn-in and collect flags change only on map code 157, but the handoff to
               // sharedAssist happens either way and ends the tick.
               if (AssistBot.currentMapCode() == 157) {
                  AssistBot.turnInActive = true;
                  AssistBot.collectActive = false;
               }

               GameState.sharedAssist.throttleSwitch();
               GameState.notifyTask(GameState.sharedAssist);
               return;
            }

            atTime = AssistBot.calendarField(11) == (BossSchedule.dayOne + 1) % 24 && AssistBot.calendarField(12) == BossSchedule.monthOne;
            if (atTime && AssistBot.currentMapCode() == 157) {
               AssistBot.turnInActive = false;
               AssistBot.collectActive = true;
               GameState.sharedAssist.throttleSwitch();
               GameState.notifyTask(GameState.sharedAssist);
               return;
            }

            if (BossSchedule.checkNpc) {
               // While loot is pending, every active tick hands control to sharedAssist and does
               // nothing else.
               if (AssistBot.pendingLoot) {
                  GameState.sharedAssist.throttleSwitch();
                  GameState.notifyTask(GameState.sharedAssist);
                  return;
               }

               // Uses item 280 on a matching tick, then sleeps 200 ms before carrying on with the
               // rest of the tick.
               if (AssistBot.calendarField(11) == BossSchedule.npcDay && AssistBot.calendarField(12) == BossSchedule.npcMonth && GameState.hasItem(280) && !AssistBot.pendingLoot) {
                  ActionDispatcher.instance().useItem(GameState.getItem(280).slot);
                  Sleeper.sleep(200L);
               }
            }
         }

         Potions.tryPotions();
         // A potion use consumes the whole tick.
         if (Potions.potionWasUsed()) {
            return;
         }

         int mapId = this.getCurrentMap();
         int zoneId = this.getTargetMap();
         // Fighting waits until the player is on the configured map and, unless zoneId is
         // negative, the configured zone; otherwise onRemap heads back to the stored position.
         if (mapId != TileMap.currentMapId || (zoneId >= 0 && zoneId != TileMap.spawnType)) {
            this.onRemap(mapId, zoneId, this.getPosX(), this.getPosY());
            return;
         }

         // Escape runs only when rivals are present, there are no more than 5 of them, and the
         // current map is not an NPC link tile.
         if (Player.escapeWhenLow && GameState.hasRivalNearby() && GameState.nearbyRivalCount() <= 5 && !TileMap.isNpcLinkTile(TileMap.currentMapId)) {
            escapeDanger();
            return;
         }

         if (GameState.forcePlayerTarget && findFirstPlayer() != null) {
            Player.current().trackedPlayer = findFirstPlayer();
            this.chooseSkillAndTarget(-1);
            return;
         }

         BuffState target = this.findPriorityTarget();
         // Dropping an excluded target lets the resume logic below take over.
         if (target != null && MonsterFilter.isExcluded(target)) {
            target = null;
         }

         int range = this.isBlockedByMob(Player.searchX, Player.searchY, Player.searchRange);
         // with no target of its own, go back to the monsters saved before death or a map reset
         if (target == null && this.saving) {
            // A monster near the current position is preferred over travelling back; resumeTarget
            // runs only when none is found, so the saved point survives until then.
            BuffState nearby = this.findMonsterNear(this.level, range);
            if (nearby != null) {
               target = nearby;
               this.attackTarget(nearby);
            } else {
               BuffState resumed = this.resumeTarget(range);
               if (resumed != null) {
                  this.attackTarget(resumed);
                  target = resumed;
               }
            }
         }

         // Called even when target is still null.
         this.attackWithSkill(this.level, range, target);
         this.pickUpItems(-1);
      }
   }

   public String toString() {
      String label = this.active ? "Tàn sát nhóm" : "Tàn sát";
      // Appends the level's name only when level indexes BuffState.names and is above 0; otherwise
      // the bare label is returned.
      return this.level > 0 && this.level < BuffState.names.length ? new StringBuffer().append(label).append(" ").append(BuffState.names[this.level].name).toString() : label;
   }
}
