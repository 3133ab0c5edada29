/*
 * Uses one inventory slot repeatedly, sleeping BotConfig.delay after each use. It stops after
 * skill.count uses, when BotSettings has no pending work, or once Game.instance is no longer a
 * Game2.
 */
package app.auto;

public class SkillWorker implements Runnable {
   private ItemSlot skill;
   private long lastTime;

   SkillWorker(ItemSlot skill) {
      this.skill = skill;
   }

   public final void run() {
      try {
         int used = 0;

         while(Game.instance instanceof Game2) {
            if (System.currentTimeMillis() - this.lastTime >= BotConfig.delay) {
               Downloader.getInstance().useItem(this.skill.slot);
               Thread.sleep(BotConfig.delay);
               this.lastTime = System.currentTimeMillis();
               ++used;
               // The check follows the use, so a skill.count of 0 or less still allows one use.
               if (used >= this.skill.count) {
                  break;
               }
            }

            // Checked on every pass, even while waiting for the delay, so the loop ends as soon as
            // pending work runs out.
            if (BotSettings.getPendingCount() <= 0) {
               break;
            }
         }
      } catch (InterruptedException e) {
      }

   }
}
