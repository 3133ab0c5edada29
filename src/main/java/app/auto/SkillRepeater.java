/*
 * Uses one inventory slot repeatedly, at most BotConfig.repeatLimit times and BotConfig.delay
 * apart, while Game.instance is a Game2 and BotSettings reports pending work.
 */
package app.auto;

public class SkillRepeater implements Runnable {
   int count = 0;
   ItemSlot skill;
   private long lastTime;

   public SkillRepeater(ItemSlot skill) {
      this.skill = skill;
   }

   public void run() {
      while(this.count < BotConfig.repeatLimit && Game.instance instanceof Game2 && BotSettings.getPendingCount() > 0) {
         // lastTime starts at 0, so the first check passes at once; later the sleep already covers
         // the delay.
         if (System.currentTimeMillis() - this.lastTime >= BotConfig.delay) {
            Downloader.getInstance().useItem(this.skill.slot);
            ++this.count;
            Sleeper.sleep(BotConfig.delay);
            this.lastTime = System.currentTimeMillis();
         }
      }

   }
}
