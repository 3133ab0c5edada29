/*
 * Sends queued packets for one GameSocket on its own thread. While the socket is connected, it
 * polls every 10 ms. Only while encryption is on does it remove packets from the head of the queue
 * and write them in order. While encryption is off, packets stay waiting in the queue.
 */
package bot;

final class SendLoop
        implements Runnable {

    final GameSocket owner;

    public SendLoop(GameSocket owner) {
        this.owner = owner;
        GameSocket.setSendQueue(owner, new SyncVector());
    }

    public final void run() {
        // The loop ends once connected is cleared, for example by closeAll.
        while (this.owner.connected) {
            try {
                if (this.owner.encrypted) {
                    while (GameSocket.getSendQueue(this.owner).size() > 0) {
                        Packet packet = (Packet) GameSocket.getSendQueue(this.owner).elementAt(0);
                        GameSocket.getSendQueue(this.owner).removeElementAt(0);

                        GameSocket.sendPacket(this.owner, packet);
                    }
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException localInterruptedException) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
