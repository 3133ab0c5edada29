package app.ui;

/**
 * Bot task that keeps to a stored spot in the configured map and region and sends nearby players
 * as targets.
 */
public class PkAttack extends CombatController {
   private static long lastCastTime = 0L;

   /**
    * Uses altRegion, where PkWait uses region.
    */
   public void retryLoad() {
      super.prepareForZone();
      super.pendingZone = ConfigValues.mapId;
      super.currentZone = ConfigValues.altRegion;
      super.playerX = ConfigValues.targetX;
      super.playerY = ConfigValues.targetY;
   }

   protected void updateTick() {
      if (CombatController.isSafeState(GameCharacter.current())) {
         CombatController.handleZoneLoad(true);
      } else if (WorldMap.currentMapId == super.pendingZone && WorldMap.mapRegion == super.currentZone) {
         if (GameCharacter.current().posX == ConfigValues.targetX && GameCharacter.current().posY == ConfigValues.targetY) {
            this.applyPendingDelay();
            BotActions.reset();
         } else {
            // -1 means no spot is stored. The current position becomes the spot, so the next tick
            // finds the character already on it.
            if (ConfigValues.targetX != -1 && ConfigValues.targetY != -1) {
               GameCharacter.walkTo(ConfigValues.targetX, ConfigValues.targetY);
            } else {
               ConfigValues.targetX = GameCharacter.current().posX;
               ConfigValues.targetY = GameCharacter.current().posY;
            }

            BotUtil.sleep(500L);
         }
      } else {
         this.handleMapChange(super.pendingZone, super.currentZone, -1, -1);
      }
   }

   // collects nearby attackable players and sends them as targets, at most every 300 ms
   private void applyPendingDelay() {
      if (System.currentTimeMillis() - lastCastTime < 300L) {
         return;
      }
      // With no pending skill, one target is sent. Otherwise up to the skill's range value.
      int maxTargets = CombatController.pendingSkill != null ? CombatController.pendingSkill.range : 1;

      SyncVector targets = new SyncVector();

      GameCharacter self = GameCharacter.current();
      // Scanning stops at maxTargets, so earlier entries in GameState.characters are picked first.
      for(int i = 0; i < GameState.characters.size() && targets.size() < maxTargets; ++i) {
         GameCharacter other;
         // Skips self, dead characters, anyone more than 50 units away on either axis, and
         // protected or filtered names.
         if ((other = (GameCharacter)GameState.characters.elementAt(i)) != null && other.id != self.id && other.hp > 0 && other.type != 14 && other.type != 5 && other.type != 15 && other.side == 3 && Math.abs(self.posX - other.posX) <= 50 && Math.abs(self.posY - other.posY) <= 50 && !BotActions.isProtected(other.name) && !NameFilter.isFiltered(other.name)) {
            targets.addElement(other);
         }
      }

      // lastCastTime is static, so all instances share it. It only moves when something was sent,
      // so an empty scan retries on the next tick.
      if (targets.size() > 0) {
         PacketSender.instance().sendTargets(new SyncVector(), targets, 2);
         lastCastTime = System.currentTimeMillis();
      }
   }

   public String toString() {
      return "Auto đánh PK";
   }
}
