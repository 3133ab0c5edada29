/*
 * Runnable that opens the game socket, wires up its data streams and starts the sender and reader
 * threads. A watchdog thread is started first so it can abort a connection that stays pending too
 * long. On any failure it waits half a second and then tears the connection down through retry.
 */
package app.game;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

final class ConnectTask implements Runnable {
    private final String address; // server address passed to Connector.open
    private GameSocket game;

    ConnectTask(GameSocket game, String address) {
        this.game = game;
        this.address = address;
    }

    public final void run() {
        GameSocket.resetClosing();

        // Started first; after 20 s it closes the socket only if connecting is still true.
        game.writeThread = new Thread(new DisconnectWatchdog());
        game.writeThread.start();

        game.connecting = true;
        game.connected = true;
        try {
            game.socket = (SocketConnection) Connector.open(address);

            GameSocket.setOutput(game, ((OutputConnection) game.socket)
                    .openDataOutputStream());
            game.input = ((InputConnection) game.socket)
                    .openDataInputStream();
            game.pingThread = new Thread(GameSocket.getSendLoop(game));
            game.pingThread.start();

            game.readThread = new Thread(new PacketReader(game));
            game.readThread.start();
            game.lastActivity = System.currentTimeMillis();
            GameSocket.dispatch(game, new Packet((byte) -27));

            // Cleared last, so the watchdog leaves a fully started connection alone; any exception
            // above leaves it true for the watchdog to handle.
            game.connecting = false;
            System.out.println("Connect ok");
            return;
        } catch (Exception _e) {
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException _e) {
        }
        ;

        retry();
    }

    /**
     * Disconnects and resets the packet handler unless the socket is already being closed.
     *
     * @return whether the disconnect was done
     */
    final boolean retry() {
        // While a close is already in progress nothing is done and false is returned.
        if (GameSocket.closing) return false;

        game.disconnect();
        if (game.packetHandler != null) game.packetHandler.reset();
        return true;
    }
}
