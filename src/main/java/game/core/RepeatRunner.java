/*
 * Presses action 30 up to repeatCount times, resetting the idle counter and flushing sends after
 * each press, with BotHelper.loopDelay between presses.
 */
package game.core;

public class RepeatRunner implements Runnable {

    public final int repeatCount;

    public RepeatRunner(int repeatCount) {
        this.repeatCount = repeatCount;
    }

 public void run() {
        for (int i = 0; i < this.repeatCount; i++) {
            GameState2.press(30, 0, 0);
            GameState2.idleCount = 0;
            ActionSender.getInstance().flush();
            try {
                Thread.sleep(BotHelper.loopDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The check runs after the sleep, so with maxLoops 3 the loop stops after index 4,
            // that is 5 presses, when repeatCount is larger.
            if (i > BotHelper.maxLoops) {
                return;
            }
        }
    }
}
