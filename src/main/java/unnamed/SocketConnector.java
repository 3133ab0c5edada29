/*
 * Opens the game socket on its own thread: starts a ConnectionWatchdog, sets connecting and
 * connected, opens both streams, starts the writer and PacketReader threads, and sends an empty
 * -27 packet before clearing connecting. On failure, after a 500 ms pause, handleFailure
 * disconnects and notifies the handler unless paused is set.
 */
package unnamed;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

final class SocketConnector implements Runnable {

	private GameConnection owner;

	private final String address;

	SocketConnector(GameConnection owner, String address) {
		this.owner = owner;
		this.address = address;
	}

	public final void run() {
		// paused is cleared first so this attempt's failure is reported unless the watchdog sets
		// it again.
		GameConnection.resetPaused();

		this.owner.keepAliveThread = new Thread(new ConnectionWatchdog());
		this.owner.keepAliveThread.start();
		this.owner.connecting = true;
		this.owner.connected = true;

		try {
			String url = this.address;
			this.owner.socket = (SocketConnection)Connector.open(url);
			GameConnection.setOutput(this.owner, ((OutputConnection) this.owner.socket).openDataOutputStream());
			this.owner.input = ((InputConnection) this.owner.socket).openDataInputStream();
			this.owner.pingThread = new Thread(GameConnection.getWriter(this.owner));
			this.owner.pingThread.start();
			this.owner.readThread = new Thread(new PacketReader(this.owner));
			this.owner.readThread.start();
			// PacketReader compares lastActivity with the current time when its loop ends.
			this.owner.lastActivity = System.currentTimeMillis();
			GameConnection.sendPacketTo(this.owner, new Packet((byte) -27));

			// Clearing connecting makes the watchdog leave the open connection alone.
			this.owner.connecting = false;
			LoginCoordinator handler = this.owner.packetHandler;
			System.out.println("Connect ok");
		} catch (Exception e) {
			try{
				Thread.sleep(500);
			}catch(InterruptedException ignored){}
			this.handleFailure();
		}
	}
	final boolean handleFailure() {
		if (GameConnection.paused) {
			return false;
		} else {
			this.owner.disconnect();
			if (this.owner.packetHandler != null) {
				this.owner.packetHandler.onDisconnected();
			}

			return true;
		}
	}
}
