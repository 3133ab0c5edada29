/*
 * Runs a farming loop that stands on one tile of map 24 and uses item 219 until the player holds
 * 150 of item 220. Each tick checks in order: a dead or inactive player, whether the player is on
 * the right map, and then whether the player is on tile (365, 335). The static waiting flag allows
 * one use of item 219 at a time. It is set again only once the count of item 220 rises above
 * lastLevel, so resetWithCooldown must run first to set that baseline.
 */
package app.auto;

public class AutoLevelTask extends FarmBot {
   private static int lastLevel = 0;
   private static boolean waiting = false;

   public void resetWithCooldown() {
      super.beginRound();
      this.targetZone = 24;
      this.currentZone = 0;
      lastLevel = PlayerState.getItemCount(220);
      waiting = true;
   }

   protected void runTick() {
      if (FarmBot.isSelfInactive()) {
         FarmBot.tickZoneState(true);
      } else if (this.targetZone == GameMap.currentMapId) {
         if (PlayerState.getItemCount(220) < 150) {
            if (PlayerState.getCurrent().posX == 365 && PlayerState.getCurrent().posY == 335) {
               // After a use, waiting stays false until item 220 goes up, so the bot never sends a
               // second use before the first has shown a result.
               if (waiting) {
                  if (PlayerState.getItem(219) == null) {
                     BotSettings.message = null;
                     return;
                  }
                  Downloader.getInstance().useItem(PlayerState.getItem(219).slot);
                  Sleeper.sleep(1000L);
                  waiting = false;
               }

               // Worked case: lastLevel 10 and a count of 11 moves the baseline to 11 and re-arms
               // waiting, so the next tick may use item 219 again.
               if (PlayerState.getItemCount(220) > lastLevel) {
                  lastLevel = PlayerState.getItemCount(220);
                  waiting = true;
               }
            } else {
               PlayerState.moveTo(365, 335);
            }
         } else {
            BotSettings.showMessage("Xong!");
            BotSettings.message = null;
         }
      } else {
         this.handleRemap(24, -1, -1, -1);
      }
   }

   public String toString() {
      return "Auto NV 55";
   }
}
