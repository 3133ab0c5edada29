/*
 * Attacks mobs near where the task started. retryLoad records the current map, region and
 * position, and each updateTick walks back there if combat has carried the character elsewhere, or
 * otherwise attacks and picks up drops.
 */
package app.ui;

public class ManualAttack extends CombatController {

   public final void retryLoad() {
      super.prepareForZone();
      // The map id goes into pendingZone and the region into currentZone, the order later passed
      // to handleMapChange.
      this.pendingZone = WorldMap.currentMapId;
      this.currentZone = WorldMap.mapRegion;
      this.playerX = GameCharacter.current().posX;
      this.playerY = GameCharacter.current().posY;
   }

   public final void updateTick() {
      if(isSafeState(GameCharacter.current())) {
         if(GameCharacter.inCombat) {
            handleZoneLoad(true);
         }
      } else {
         if(GameCharacter.inCombat && (this.pendingZone != WorldMap.currentMapId || this.currentZone != WorldMap.mapRegion)) {
            this.handleMapChange(this.pendingZone, this.currentZone, this.playerX, this.playerY);
            return;
         }

         this.attackWithSkill(-1, isMobThreat(GameCharacter.attackMode, GameCharacter.attackArg1, GameCharacter.attackArg2));
         pickUpDrops(-1);
      }

   }

   /**
    * Both branches pick the mob nearest the character; with tile scanning on and targets listed
    * for this map, spawn points are cycled first.
    */
   protected final MapMarker selectTarget(GameCharacter me, int mode, int spawnIndex, GameCharacter other, boolean force) {
      if(BotActions.tileScan && BotActions.mapTargets[WorldMap.currentMapId].size() > 0) {
         this.cycleSpawnPoints(spawnIndex, force);
         return findMobNear(me.posX, me.posY);
      } else {
         return findMobNear(me.posX, me.posY);
      }
   }

   public final String toString() {
      return "Tự đánh";
   }
}
