/*
 * Collects item 347 on map 42 by cycling through two standing points, each paired with a ground
 * position, until 99 are held. At a standing point each tick requests pickup of matching dropped
 * items. When the inventory count rises above lastCount, the bot moves to the next point. After
 * the last point it switches to the next zone, wrapping from 29 back to 0. pointIndex and
 * lastCount are static and shared by all instances, and resetWithCooldown resets lastCount and the
 * zone but leaves pointIndex where it was.
 */
package app.auto;

public class AutoQuestRouteTask extends FarmBot {
   private static int pointIndex = 0;
   /**
    * Index i of targetX/targetY is where the player stands, and index i of dropX/dropY is where
    * item 347 is expected on the ground; pointIndex indexes all four arrays, so they must stay the
    * same length.
    */
   private int[] targetX = new int[]{535, 760};
   private int[] targetY = new int[]{528, 504};
   private int[] dropX = new int[]{503, 745};
   private int[] dropY = new int[]{528, 480};
   private static int lastCount = 0;

   public void resetWithCooldown() {
      super.beginRound();
      this.targetZone = 42;
      this.currentZone = 0;
      lastCount = PlayerState.getItemCount(347);
   }

   protected void runTick() {
      if (FarmBot.isSelfInactive()) {
         FarmBot.tickZoneState(true);
      } else if (this.targetZone == GameMap.currentMapId) {
         if (PlayerState.getItemCount(347) < 99) {
            if (PlayerState.getCurrent().posX == this.targetX[pointIndex] && PlayerState.getCurrent().posY == this.targetY[pointIndex]) {
               this.applyZoneLock();
               // Progress is judged by the inventory count, not by the pickup request, so a pickup
               // that does not land keeps the bot at the same point for the next tick.
               if (PlayerState.getItemCount(347) > lastCount) {
                  lastCount = PlayerState.getItemCount(347);
                  ++pointIndex;
                  if (pointIndex >= this.targetX.length) {
                     pointIndex = 0;
                     ++this.currentZone;
                     // Zone wraps after 29, e.g. 29 becomes 30 and is reset to 0 before
                     // switchToZone is called.
                     if (this.currentZone > 29) {
                        this.currentZone = 0;
                     }

                     this.switchToZone(this.currentZone);
                  }
               }
            } else {
               PlayerState.moveTo(this.targetX[pointIndex], this.targetY[pointIndex]);
            }
         } else {
            BotSettings.showMessage("Xong!");
            BotSettings.message = null;
         }
      } else {
         this.handleRemap(42, -1, -1, -1);
      }
   }

   // Picks up item 347 lying at the current point's drop position.
   void applyZoneLock() {
      int i = 0;

      // Every matching entry gets a pickup request, not just the first; null entries and those
      // marked done are skipped, and pickupTarget ends up as the last match.
      while(i < Game2.droppedItems.size()) {
         Movement item;
         if ((item = (Movement)Game2.droppedItems.elementAt(i++)) != null && !item.done && item.sprite.id == 347 && item.x == this.dropX[pointIndex] && item.y == this.dropY[pointIndex]) {
            PlayerState.getCurrent().pickupTarget = item;
            Downloader.getInstance().pickUp(item.type);
         }
      }

   }

   public String toString() {
      return "Auto NV 53";
   }
}
