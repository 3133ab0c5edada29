/*
 * Runs up to repeatCount rounds of play(30, 0, 0), idle reset and keep-alive, sleeping
 * AppUtil.delayMs between rounds.
 */
package unnamed;

public class RepeatLoop implements Runnable {

    public final int repeatCount;

    public RepeatLoop(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void run() {
        // The break comes after the round has run, so at most maxLoops + 2 rounds execute;
        // maxLoops 3 gives five. An interrupt is only printed and the loop continues.
        for (int i = 0; i < repeatCount; i++) {
            GameState2.play(30, 0, 0);
            GameState2.idleTicks = 0;
            ActionSender.getInstance().keepAlive();
            try {
                Thread.sleep(AppUtil.delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i > AppUtil.maxLoops) {
                break;
            }
        }
    }

}
