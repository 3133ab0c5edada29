/*
 * Drains GameSocket's outgoing queue, oldest first, on its own thread while the socket is
 * connected. Packets wait until encryption is on and then go out together; the loop polls every 10
 * ms.
 */
package app.game;

final class SendLoop implements Runnable {
    final GameSocket owner;

    public SendLoop(GameSocket owner) {
        this.owner = owner;
        // The queue is installed at construction, so send() has a queue before the loop runs.
        GameSocket.setOutQueue(owner, new SyncVector());
    }

    public final void run() {
        while(this.owner.connected) {
            try {
                if (this.owner.encrypted) {
                    while(GameSocket.getOutQueue(this.owner).size() > 0) {
                        Packet packet = (Packet)GameSocket.getOutQueue(this.owner).elementAt(0);
                        GameSocket.getOutQueue(this.owner).removeElementAt(0);
                        GameSocket.dispatch(this.owner, packet);
                    }
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
