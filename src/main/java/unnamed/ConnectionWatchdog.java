/*
 * Twenty seconds after starting, closes a connection still stuck connecting and tells the packet
 * handler it disconnected.
 */
package unnamed;

import javax.microedition.io.Connection;

final class ConnectionWatchdog implements Runnable {

	public final void run() {
		try {
			Thread.sleep(20000L);
		} catch (InterruptedException e) {
			;
		}

		if (closeIfStale()) {
			LoginCoordinator handler = GameConnection.instance.packetHandler;
			handler.onDisconnected();
		}
	}

	static boolean closeIfStale() {
		if (!GameConnection.instance.connecting) {
			return false;
		} else {
			// paused is set before closing, so SocketConnector.handleFailure, hit by the resulting
			// exception, returns without a second disconnect report.
			GameConnection.paused = true;
			try {
				((Connection) GameConnection.instance.socket).close();
			} catch (Exception e) {
			}

			GameConnection.instance.connecting = false;
			GameConnection.instance.connected = false;
			return true;
		}
	}
}
