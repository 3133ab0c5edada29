package game.core;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

/**
 * Performs the socket connect on its own thread. It starts a watchdog, opens the connection and
 * its data streams, starts the send and receive threads, and writes an opening packet of type -27.
 * connecting stays true until that packet is written, which is the window the watchdog checks. On
 * any failure it waits half a second and then aborts.
 */
final class ConnectTask implements Runnable {
	private GameSocket client;

	private final String host;

	ConnectTask(GameSocket owner, String address) {
		this.client = owner;
		this.host = address;
	}

	@Override
	public final void run() {
		GameSocket.resetPaused();
		// The watchdog closes the socket if connecting is still true when its delay ends, so it
		// must start before the blocking open.
		client.sendThread = new Thread(new DisconnectTimer());
		client.sendThread.start();
		client.connecting = true;
		client.connected = true;

		try {
			String addr = this.host;
			client.socket = (SocketConnection) Connector.open(addr);
			GameSocket.setOutput(client, ((OutputConnection) client.socket).openDataOutputStream());
			client.input = ((InputConnection) client.socket).openDataInputStream();

			client.pingThread = new Thread(GameSocket.getSendLoop(client));
			client.pingThread.start();
			client.receiveThread = new Thread(new PacketReader(client));
			client.receiveThread.start();
			client.lastActivity = System.currentTimeMillis();

			GameSocket.writeThrough(client, new Packet((byte) -27));

			client.connecting = false;

			ImageLoader sendThread = client.handler;

			System.out.println("Connect ok");
		} catch (Exception e) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
			abort();
		}
	}

	/**
	 * Returns false without acting when the watchdog has already paused the client, because the
	 * watchdog then does its own teardown and handler cancel.
	 */
	final boolean abort() {
		if (GameSocket.paused) {
			return false;
		}
		client.disconnect();
		if (client.handler != null) {
			client.handler.cancel();
		}
		return true;
	}
}
