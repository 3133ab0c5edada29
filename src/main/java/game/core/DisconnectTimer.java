package game.core;

import javax.microedition.io.Connection;

/**
 * Watchdog started by ConnectTask. After 20 seconds, if the connect is still in progress, it marks
 * the socket paused, closes it, clears both flags and cancels the handler.
 */
final class DisconnectTimer implements Runnable {
	@Override
	public final void run() {
		try {
			Thread.sleep(20000);
		} catch (InterruptedException ignored) {
		}

		if (closeIfStalled()) {
			GameSocket.instance.handler.cancel();
		}
	}

	static boolean closeIfStalled() {
		if (!GameSocket.instance.connecting) {
			return false;
		}
		GameSocket.paused = true;
		try {
			((Connection) GameSocket.instance.socket).close();
		} catch (Exception ignored) {
		}
		GameSocket.instance.connecting = false;
		GameSocket.instance.connected = false;
		return true;
	}
}
