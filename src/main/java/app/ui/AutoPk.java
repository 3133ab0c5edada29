/*
 * Runs a repeating tick that acts only while the character's hp ratio is at or below 15 percent,
 * or while hp is zero or below, and ends the task once that no longer holds. While it acts, it
 * attacks nearby players from a configured spot or waits at a second spot, depending on pkLevel.
 * Each updateTick call does one step and returns, so travel, walking and attacking are spread over
 * many ticks. The static lastPkTime throttles attack packets across ticks, and savedScreen lets a
 * caller get its earlier task back when this one ends.
 */
package app.ui;

public class AutoPk extends CombatController {

   private static long lastPkTime = 0L;
   /**
    * Set on the waiting path to whether pkLevel exceeds 6, so it latches true above 6 and clears
    * only at 6 or below; while it is true the attacking branch is skipped.
    */
   private boolean lowHp = false;
   /**
    * If set when the task ends, this controller becomes the current task again instead of the task
    * finishing, and it is cleared after use.
    */
   public static CombatController savedScreen;

   public void retryLoad() {
      super.prepareForZone();
      this.currentZone = ConfigValues.targetZone;
      this.pendingZone = ConfigValues.targetMap;
   }

   protected void updateTick() {
      // Uses mp when hp is zero or below; e.g. hp 150 against a max of 1000 gives ratio 15, which
      // qualifies, while hp 160 gives 16 and takes the ending branch.
      long hp = GameCharacter.current().hp > 0L?GameCharacter.current().hp:GameCharacter.current().mp;
      long ratio = hp * 100L / GameState.maxStats[GameCharacter.current().classIndex];
      if(GameCharacter.current().hp > 0L && Math.abs(ratio) <= 15L || GameCharacter.current().hp <= 0L && Math.abs(ratio) >= 0L) {
         // Attacks while pkLevel is at most 10; e.g. at 11 the flag latches, at 8 it stays set,
         // and only at 6 does a later tick return here.
         if(GameCharacter.current().pkLevel <= 10 && !this.lowHp) {
            if(isSafeState(GameCharacter.current())) {
               handleZoneLoad(true);
               return;
            }

            if(WorldMap.currentMapId == ConfigValues.targetMap && WorldMap.mapRegion == ConfigValues.pkZone) {
               if(GameCharacter.current().posX == ConfigValues.targetX && GameCharacter.current().posY == ConfigValues.targetY) {
                  // Sends at most one attack burst per 300 ms, while the pause below keeps the
                  // loop at about 100 ms per tick.
                  if(System.currentTimeMillis() - lastPkTime >= 300L) {
                     SyncVector vCountPk = new SyncVector();

                     for(int i = 0; i < GameState.players.size(); ++i) {
                        GameCharacter target = (GameCharacter)GameState.players.elementAt(i);
                        // Picks live players within 50 units on both axes; the size check runs
                        // before each add, so the list holds at most pendingSkill.prevX plus one
                        // targets.
                        if(target.currentHp > 0 && Math.abs(GameCharacter.current().posX - target.posX) <= 50 && Math.abs(GameCharacter.current().posY - target.posY) <= 50 && vCountPk.size() <= pendingSkill.prevX) {
                           vCountPk.addElement(target);
                        }
                     }

                     if(vCountPk.size() > 0) {
                        PacketSender.instance().sendAttack(new SyncVector(), vCountPk, 2);
                        lastPkTime = System.currentTimeMillis();
                     }
                  }

                  Sleeper.pause(100L);
                  return;
               }

               PacketSender.instance().sendAction(3);
               // A target of -1 means unset, so the current position is adopted as the spot and
               // later ticks stand still there.
               if(ConfigValues.targetX != -1 && ConfigValues.targetY != -1) {
                  GameCharacter.moveTo(ConfigValues.targetX, ConfigValues.targetY);
               } else {
                  ConfigValues.targetX = GameCharacter.current().posX;
                  ConfigValues.targetY = GameCharacter.current().posY;
               }

               Sleeper.pause(500L);
               return;
            }

            handleMapChange(ConfigValues.targetMap, ConfigValues.pkZone, -1, -1);
            return;
         }

         this.lowHp = GameCharacter.current().pkLevel > 6;
         if(isSafeState(GameCharacter.current())) {
            handleZoneLoad(true);
            return;
         }

         if(WorldMap.currentMapId != ConfigValues.targetMap || WorldMap.mapRegion != ConfigValues.targetZone) {
            handleMapChange(ConfigValues.targetMap, ConfigValues.targetZone, -1, -1);
            return;
         }

         if(GameCharacter.current().posX != ConfigValues.targetX || GameCharacter.current().posY != ConfigValues.targetY) {
            PacketSender.instance().sendAction(3);
            if(ConfigValues.targetX != -1 && ConfigValues.targetY != -1) {
               GameCharacter.moveTo(ConfigValues.targetX, ConfigValues.targetY);
            } else {
               ConfigValues.targetX = GameCharacter.current().posX;
               ConfigValues.targetY = GameCharacter.current().posY;
            }

            Sleeper.pause(500L);
            return;
         }

         // Reached only when already standing on the waiting spot.
         BotActions.checkDone();
      } else {
         PacketSender.instance().sendAction(0);
         BotActions.showMessage("Đã pk xong!!");
         if(savedScreen == null) {
            BotActions.finishTask();
         } else {
            BotActions.currentTask = savedScreen;
            BotActions.completedCount++;
            savedScreen = null;
         }

      }
   }

   public String toString() {
      return "Auto PK âm";
   }
}
