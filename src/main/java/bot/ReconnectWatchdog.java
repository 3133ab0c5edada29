/*
 * ConnectTask starts this for each attempt. After 20 s, if connecting is still set, it marks
 * GameSocket.closing, closes the socket, clears both flags and resets the handler. Clearing
 * connected stops PacketReader's own cleanup, and closing makes ConnectTask.onConnectFailed skip
 * its reset.
 */
package bot;

import javax.microedition.io.Connection;

// watchdog: after 20 s closes the connection if it is still connecting
final class ReconnectWatchdog implements Runnable {
    public final void run() {
        try {
            Thread.sleep(20000L);
        } catch (InterruptedException e) {
        }
        if (closeIfStalled()) {
            GameSocket.instance.handler.reset();
        }
    }

	/**
	 * Returns false with no side effects once connecting has been cleared.
	 */
	static boolean closeIfStalled() {
		if (!GameSocket.instance.connecting) {
			return false;
		} else {
			GameSocket.closing = true;
			try {
				((Connection) GameSocket.instance.socket).close();
			} catch (Exception e) {
			}

			GameSocket.instance.connecting = false;
			GameSocket.instance.connected = false;
			return true;
		}
	}
}
