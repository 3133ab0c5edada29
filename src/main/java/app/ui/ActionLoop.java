/*
 * Runs up to count rounds, each sending action 30 and a ping, clearing GameState2.pending and
 * sleeping GameState.delayMs; the GameState.maxLoops check runs before the increment, so with
 * maxLoops 2 it breaks after the fourth round.
 */
package app.ui;

public class ActionLoop implements Runnable {
    public final int count;

    public ActionLoop(int count) {
        this.count = count;
    }

    public void run() {
        int idx = 0;
        while (idx < this.count) {
            GameState2.sendAction(30, 0, 0);
            GameState2.pending = 0;
            PacketSender.getInstance().sendPing();
            try {
                Thread.sleep(GameState.delayMs);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            if (idx > GameState.maxLoops) break;
            ++idx;
        }
    }
}
