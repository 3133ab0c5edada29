/*
 * Sends packet 30 in a loop, resetting the idle counter and ticking the downloader each time, with
 * a configurable delay between sends.
 */
package app.auto;

public class RepeatRunner implements Runnable {
    public final int repeatCount;

    public RepeatRunner(int i) {
        this.repeatCount = i;
    }

    public void run() {
        for (int i = 0; i < this.repeatCount; i++) {
            Game2.sendPacket(30, 0, 0);
            Game2.idleCounter = 0;
            Downloader.instance().tick();
            try {
                // An interrupt is only printed; the loop keeps going.
                Thread.sleep(BotSettings.loopDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With maxLoops 3 the break comes after i = 4, so at most maxLoops + 2 sends happen
            // however large repeatCount is.
            if (i > BotSettings.maxLoops) {
                break;
            }
        }
    }
}
