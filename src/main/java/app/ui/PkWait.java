package app.ui;

/**
 * Bot task that walks to the stored spot in the configured map and region, then calls
 * BotActions.reset.
 */
public class PkWait extends CombatController {
   public void retryLoad() {
      super.prepareForZone();
      super.pendingZone = ConfigValues.mapId;
      super.currentZone = ConfigValues.region;
      super.playerX = ConfigValues.targetX;
      super.playerY = ConfigValues.targetY;
   }

   protected void updateTick() {
      if (CombatController.isSafeState(GameCharacter.current())) {
         CombatController.handleZoneLoad(true);
      } else if (WorldMap.currentMapId == super.pendingZone && WorldMap.mapRegion == super.currentZone) {
         // Needs an exact match on both coordinates. Being one unit off keeps the walk going.
         if (GameCharacter.current().posX == ConfigValues.targetX && GameCharacter.current().posY == ConfigValues.targetY) {
            BotActions.reset();
         } else {
            // no stored spot yet: remember the current position
            if (ConfigValues.targetX != -1 && ConfigValues.targetY != -1) {
               GameCharacter.walkTo(ConfigValues.targetX, ConfigValues.targetY);
            } else {
               ConfigValues.targetX = GameCharacter.current().posX;
               ConfigValues.targetY = GameCharacter.current().posY;
            }

            // Pauses 500 ms between walk attempts.
            BotUtil.sleep(500L);
         }
      } else {
         this.handleMapChange(super.pendingZone, super.currentZone, -1, -1);
      }
   }

   public String toString() {
      return "Auto chờ PK";
   }
}
