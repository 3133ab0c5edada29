/*
 * Writer loop for GameConnection. While the connection is flagged connected, it drains the queue,
 * oldest packet first, through sendPacketTo, but only once the connection is encrypted. It sleeps
 * 10 ms between checks.
 */
package unnamed;

final class SendLoop implements Runnable {
    final GameConnection connection;
    public SendLoop(GameConnection connection) {
        this.connection = connection;
        GameConnection.setSendQueue(connection, new SyncVector());
    }

    public final void run() {
        while (connection.connected) {
            try {
                if (connection.encrypted) {
                    // Each packet is removed before it is written, so a failed write is not
                    // retried; exceptions are printed and the loop continues.
                    while (GameConnection.getSendQueue(connection).size() > 0) {
                        Packet p = (Packet) GameConnection.getSendQueue(connection).elementAt(0);
                        GameConnection.getSendQueue(connection).removeElementAt(0);
                        GameConnection.sendPacketTo(connection, p);
                    }
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {}
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
