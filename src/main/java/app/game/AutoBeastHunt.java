package app.game;

public final class AutoBeastHunt extends CombatBot {
   private Option currentTarget;
   public int     targetKind;

   /**
    * Keeps the current zone only when already on the target's map and zoneId is a multiple of
    * 5. For example, 10 is kept and 7 falls back to 5.
    */
   public final void beginZoneMove() {
      super.resetState();
      currentTarget = PlayerState.findOption(1);
      if (currentTarget != null && currentTarget.max >= currentTarget.kind) {
         // A finished task: a new one is asked for in town.
         currentTarget = null;
      }
      if (currentTarget != null) {
         targetKind = currentTarget.cost;
         homeZone = currentTarget.level;
         if (MapManager.mapId == currentTarget.level && MapManager.zoneId % 5 == 0) {
            targetZone = MapManager.zoneId;
            return;
         }
      }

      targetZone = 5;
   }

   @Override
   public void onReset() {
      currentTarget = PlayerState.findOption(1);
      super.onReset();
   }

   @Override
   public final void runTick() {
      if (currentTarget == null) {
         // On a road tile, asks the NPC and waits 2 s before reading the option again. Both paths
         // end the tick.
         if (MapManager.isRoadTile(MapManager.mapId)) {
            ActorList.selectMenu(25, 2, 0);
            SleepGate.sleepFor(2000L);
            currentTarget = PlayerState.findOption(1);
            if (currentTarget == null) {
               // No answer yet: asked again next tick.
               return;
            }
            targetKind = currentTarget.cost;
            homeZone = currentTarget.level;
            if (MapManager.mapId == currentTarget.level && MapManager.zoneId % 5 == 0) {
               targetZone = MapManager.zoneId;
               return;
            }

            return;
         }

         // Moves toward map 1 (a road map) to ask for the task there.
         handleZoneRemap(1, -2, -1, -1);
         return;
      }

      // A negative homeZone stops all automation.
      if (homeZone >= 0) {
         if (isDeadOrIdle(PlayerState.current())) {
            if (PlayerState.dead) {
               processZoneState(true);
               return;
            }
         } else if (MapManager.mapId == homeZone && MapManager.zoneId == targetZone) {
            // Finished once the progress (max) reaches the goal (kind); min is the task id.
            if (currentTarget != null && currentTarget.max >= currentTarget.kind) {
               GameClient.showMessage("Xong Tà Thú");
               GameClient.stopAll();
               return;
            }

            castSkillAt(targetKind, 8);
            // The threshold is a percentage of max hp. With hpMax 1000 and hpPercent 30, the skill
            // triggers below 300.
            if (PlayerState.current().hp < PlayerState.current().maxHp * PlayerState.hpPercent / 100) {
               ActionCooldown.tryUseAttack();
            }

            if (PlayerState.current().mp < PlayerState.current().maxMp * PlayerState.mpPercent / 100) {
               final int now = (int)(System.currentTimeMillis() / 1000L);

               for (int i = 0; i < PlayerState.current().effects.size(); ++i) {
                  final Effect effect;
                  // If effect 21 still has 2 or more seconds left, the whole tick ends without
                  // using the attack. With duration 10 and start 9 s ago only 1 s remains, so it
                  // proceeds.
                  if ((effect = (Effect)PlayerState.current().effects.elementAt(i)).buff.id == 21
                          && effect.duration - (now - effect.startTime) >= 2) {
                     return;
                  }
               }

               ActionCooldown.tryUseSkill();
            }
         } else {
            handleZoneRemap(homeZone, targetZone, posX, posY);
         }
      } else {
         GameClient.stopAll();
      }
   }

   @Override
   public final String toString() {
      return "Auto Tà Thú";
   }
}
