/*
 * Opens the socket for a GameConnection on its own thread. It resets shared connection state and
 * starts a 20-second ConnectWatchdog. It then opens the data streams, starts the writer and
 * PacketReader threads and sends a type -27 packet. On any failure it waits 500 ms and calls
 * abortConnect, which does nothing if the watchdog has already aborted.
 */
package app.auto;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

final class ConnectTask implements Runnable
{
	private final String url;
	private GameConnection	connection;

	ConnectTask(GameConnection connection, final String url)
	{
		this.connection = connection;
		this.url = url;
	}

	public final void run()
	{
		GameConnection.reset();
		// Started before Connector.open, so an open that hangs is cut off by the watchdog after 20
		// s.
		this.connection.writeThread = new Thread(new ConnectWatchdog());
		this.connection.writeThread.start();
		this.connection.connecting = true;
		this.connection.connected = true;

		try
		{
			// Connect
			String url = this.url;

			this.connection.socket = (SocketConnection) Connector
					.open(url);
			GameConnection
					.setOutput(this.connection, ((OutputConnection) this.connection.socket).openDataOutputStream());
			this.connection.input = ((InputConnection) this.connection.socket).openDataInputStream();

			this.connection.keepAliveThread = new Thread(GameConnection.getWriter(this.connection));
			this.connection.keepAliveThread.start();
			this.connection.readThread = new Thread(new PacketReader(this.connection));
			this.connection.readThread.start();

			this.connection.lastActivity = System.currentTimeMillis();
			// PacketReader handles a -27 reply as the key exchange that turns on decryption.
			GameConnection.sendPacket(this.connection, new Packet((byte) -27));

			// While this is still true, the watchdog may close the socket and report failure.
			this.connection.connecting = false;

			ImageDecoder handler = this.connection.handler;
			System.out.println("Connect ok");
		}
		catch (Exception e)
		{
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException e2)
			{
			}

			this.abortConnect();
		}
	}

	/**
	 * Returns false without acting when the watchdog has set aborted, so failure is not reported
	 * twice.
	 */
	final boolean abortConnect()
	{
		if (GameConnection.aborted)
		{
			return false;
		}
		else
		{
			this.connection.disconnect();

			if (this.connection.handler != null)
			{
				this.connection.handler.onConnectFailed();
			}

			return true;
		}
	}
}
