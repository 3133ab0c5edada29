/*
 * Sends action 30 repeatedly on its own thread, flushing packets and sleeping loopDelay after each
 * send.
 */
package bot;

public class RepeatedAction
implements Runnable {
    public final int repeatCount;

    public RepeatedAction(int n) {
        repeatCount = n;
    }

    public void run() {
        int i = 0;
        while (true) {
            if (i >= repeatCount) {
                return;
            }
            GameCanvas.sendAction(30, 0, 0);
            GameCanvas.pendingAction = 0;
            ActionDispatcher.getInstance().flushPackets();
            try {
                Thread.sleep(GameData.loopDelay);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This second limit caps the sends at maxRetries + 2 when that is smaller than
            // repeatCount. For example, maxRetries 3 stops after 5 sends. An interrupted sleep is
            // printed and the loop continues.
            if (i > GameData.maxRetries) break;
            ++i;
        }
    }
}
