/*
 * Opens the game socket on a worker thread: it starts a watchdog, opens the connection and its
 * streams, starts the send-loop and PacketReader threads, then sends a -27 packet. The connecting
 * and connected flags are shared with ReconnectWatchdog and PacketReader. connecting stays true
 * until the -27 send returns, so a stall before that point lets the watchdog close the socket
 * after 20 s. Any exception waits 500 ms and then goes to onConnectFailed.
 */
package bot;

import java.io.DataOutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

final class ConnectTask implements Runnable {
    private final String host;
    private GameSocket client; // client instance

    ConnectTask(GameSocket client, String host) {
        this.client = client;
        this.host = host;
    }

    public final void run() {
        GameSocket.clearCommandFlag();
        // watchdog: closes the socket if still connecting after 20 s
        client.writeThread = new Thread(new ReconnectWatchdog());
        client.writeThread.start();
        // Both flags are set before Connector.open. The watchdog wakes later, so it sees an
        // attempt in progress. connected also makes PacketReader run its cleanup when its loop
        // ends.
        client.connecting = true;
        client.connected = true;

        try {
            client.socket = (SocketConnection) Connector.open(host);
            DataOutputStream output = ((OutputConnection) client.socket).openDataOutputStream();
            GameSocket.setOutput(client, output);
            client.input = ((InputConnection) client.socket).openDataInputStream();
            client.pingThread = new Thread(GameSocket.getSendLoop(client));
            client.pingThread.start();
            client.readThread = new Thread(new PacketReader(client));
            client.readThread.start();
            client.lastActivity = System.currentTimeMillis();
            // -27 is the type that PacketReader treats as the key packet. connecting is cleared
            // only after this send, so a stalled send is still covered by the watchdog.
            GameSocket.sendPacket(client, new Packet((byte) -27));
            client.connecting = false;
            ImageStore handler = client.handler;
            System.out.println("Connect ok");

        } catch (Exception e) {
        	try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
            this.onConnectFailed();
        }
    }
    /**
     * Returns false and does nothing while GameSocket.closing is set. ReconnectWatchdog sets that
     * flag when it closes a stalled socket, and it resets the handler itself. Otherwise this
     * disconnects, resets the handler if there is one, and returns true.
     */
    final boolean onConnectFailed() {
        if (GameSocket.closing) {
            return false;
        } else {
            client.disconnect();
            if (client.handler != null) {
                client.handler.reset();
            }
            return true;
        }
    }
}
