package app.game;

final class DisconnectWatchdog implements Runnable {
    public final void run() {
        try {
            // Fixed 20-second grace period for the connect attempt that started this watchdog.
            Thread.sleep(20000L);
        } catch (InterruptedException _e) {
        }

        if (closeIfStalled()) GameSocket.INSTANCE.packetHandler.reset();
    }

    /**
     * Closes the socket if the connection attempt is still pending.
     *
     * @return whether the socket was closed
     */
    static boolean closeIfStalled() {
        if (!GameSocket.INSTANCE.connecting) return false;

        // Set before close(), so the failing ConnectTask's retry() returns without resetting the
        // handler a second time.
        GameSocket.closing = true;
        try {
            GameSocket.INSTANCE.socket.close();
        } catch (Exception _e) {
        }

        GameSocket.INSTANCE.connecting = false;
        GameSocket.INSTANCE.connected = false;
        return true;
    }
}
