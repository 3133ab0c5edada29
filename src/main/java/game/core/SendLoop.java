/*
 * Sending thread that, while the owner is connected, drains the owner's queue front-first through
 * writePacket and then sleeps 10 ms. Nothing leaves the queue until the encrypted flag is set.
 * Exceptions are printed, and polling goes on.
 */
package game.core;

final class SendLoop implements Runnable {
    final GameSocket owner;

    public SendLoop(GameSocket owner) {
        this.owner = owner;
        GameSocket.setOutQueue(owner, new ObjectList());
    }

    public final void run() {
        while (this.owner.connected) {
            try {
                // Khi đã bật mã hóa, gửi các gói trong queue
                if (this.owner.encrypted) {
                    // Removing each packet before writing it means a packet whose write fails is
                    // not retried.
                    while (GameSocket.getOutQueue(this.owner).size() > 0) {
                        Packet pkt = (Packet) GameSocket.getOutQueue(this.owner).elementAt(0);
                        GameSocket.getOutQueue(this.owner).removeElementAt(0);
                        GameSocket.writeThrough(this.owner, pkt);
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ie) {
                    // Bỏ qua khi interrupt
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Tiếp tục vòng lặp
                continue;
            }
        }
    }
}
