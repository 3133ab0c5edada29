/*
 * Opens the game socket on a background thread and starts three threads: a watchdog, a writer and
 * a ReadLoop reader. It then sends a handshake packet of type -27. The connecting flag stays true
 * until that handshake is written, and ConnectWatchdog closes the socket if the flag is still set
 * after its wait. If the connect fails, it sleeps half a second and then hands over to
 * retryOnFailure.
 */
package app.ui;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import lib.Connector;

final class ConnectTask
  implements Runnable
{
  private final String url;
  private GameConnection owner;

  ConnectTask(GameConnection owner, String url)
  {
    this.owner = owner;
    this.url = url;
  }

  public final void run() {
    GameConnection.clearClosing();
    // The watchdog starts before Connector.open, so an open that blocks is still timed out.
    this.owner.writeThread = new Thread(new ConnectWatchdog());
    this.owner.writeThread.start();
    this.owner.connecting = true;
    this.owner.connected  = true;
    try {
      String str = this.url;
      this.owner.socket = (SocketConnection)Connector.open(str);
      // Both streams are opened before the writer and reader threads start, because those threads
      // read them.
      GameConnection.setOutput(this.owner, ((OutputConnection)this.owner.socket).openDataOutputStream());
      this.owner.input = ((InputConnection)this.owner.socket).openDataInputStream();
      this.owner.pingThread = new Thread(GameConnection.getWriter(this.owner));
      this.owner.pingThread.start();
      this.owner.readThread = new Thread(new ReadLoop(this.owner));
      this.owner.readThread.start();
      this.owner.lastActivity = System.currentTimeMillis();
      Packet handshake = new Packet((byte)-27);
      GameConnection.writePacketOf(this.owner, handshake);
      // Clearing connecting tells ConnectWatchdog that the attempt succeeded.
      this.owner.connecting = false;
      MessageHandler handler = this.owner.handler;
      System.out.println("Connect ok");
      return;
    }
    catch (Exception e)
    {
      try
      {
        Thread.sleep(500L);
      } catch (InterruptedException ignored) {
      }
      retryOnFailure();
    }
  }

  final boolean retryOnFailure()
  {
    // When ready is set, as ConnectWatchdog.closeIfPending does after a timeout, that path has
    // already reported the failure, so this returns false without reporting it again.
    if (GameConnection.ready) return false;
    this.owner.disconnect();
    if (this.owner.handler != null) this.owner.handler.onConnectFailed();
    return true;
  }
}
