/*
 * Repeats a quest step until item 267 appears in the inventory. If item 266 is missing, it sends
 * action 20 to obtain it; otherwise it walks to a spot 168 units below NPC 20 and uses item 266. A
 * player with hp at or below 0 is handled before either step.
 */
package app.auto;

public class AutoQuestTask extends FarmBot {
   public final void resetWithCooldown() {
      super.beginRound();
   }

   protected void runTick() {
      if (PlayerState.getCurrent().hp <= 0) {
         FarmBot.tickZoneState(true);
      } else if (PlayerState.getCurrent().findItem(267) == -1) {
         if (PlayerState.getCurrent().findItem(266) == -1) {
            Game2.clearSlot(20, 0, 0);
            Downloader.getInstance().sendAction(20, 0, 0);
            Sleeper.sleep(1000L);
         } else {
            PlayerState.moveTo(Game2.getNpc(20).x, Game2.getNpc(20).y + 168);
            Sleeper.sleep(500L);
            Downloader.getInstance().useItem(PlayerState.getItem(266).slot);
            Sleeper.sleep(2500L);
         }
      } else {
         BotSettings.showMessage("Xong!");
         BotSettings.message = null;
      }
   }

   public String toString() {
      return "Auto Nhiệm vụ 49";
   }
}
