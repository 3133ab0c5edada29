package unnamed;

/**
 * Sends up to BotConfig.maxRepeat uses, spaced by repeatDelay. count is a field, so running the
 * same instance again continues from the earlier total.
 */
public class SkillRepeater implements Runnable {
    int count = 0;
    ItemSlot skill;
    private long lastCastTime;

    public SkillRepeater(ItemSlot skill) {
        this.skill = skill;
    }

    public void run() {
        while(this.count < BotConfig.maxRepeat && Game.screen instanceof AnimationTable && AppUtil.pendingCount() > 0) {
            if (System.currentTimeMillis() - this.lastCastTime >= (long)BotConfig.repeatDelay) {
                ActionSender.getInstance().sendItemUse(this.skill.slotCode);
                ++this.count;
                Delay.pause((long)BotConfig.repeatDelay);
                this.lastCastTime = System.currentTimeMillis();
            }
        }
    }
}
