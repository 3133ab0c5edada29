/*
 * Sleeps 20 seconds, then checks the shared GameConnection. If it is still connecting, the
 * watchdog closes its socket, clears both connection flags, sets GameConnection.ready and reports
 * a failed connect to the handler.
 */
package app.ui;

import javax.microedition.io.Connection;

final class ConnectWatchdog
  implements Runnable
{
  public final void run()
  {
    try
    {
      Thread.sleep(20000L);
    }
    catch (InterruptedException ignored)
    {
    }
    if (closeIfPending())
      GameConnection.instance.handler.onConnectFailed();
  }

  static boolean closeIfPending()
  {
    if (!GameConnection.instance.connecting) return false;
    // ready is set before the socket is closed, so a later ConnectTask.retryOnFailure skips its
    // own failure report.
    GameConnection.ready = true;
    try {
      ((Connection)GameConnection.instance.socket).close();
    } catch (Exception ignored) {
    }
    GameConnection.instance.connecting = false;
    GameConnection.instance.connected  = false;
    return true;
  }
}
