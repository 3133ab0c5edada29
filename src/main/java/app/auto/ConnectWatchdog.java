/*
 * Sleeps 20 s, or less if interrupted. If the shared GameConnection.instance is still connecting,
 * it then closes the socket, sets aborted, clears both state flags and reports failure to the
 * handler.
 */
package app.auto;

final class ConnectWatchdog implements Runnable
{
	public final void run()
	{
		try
		{
			Thread.sleep(20000L);
		}
		catch (InterruptedException e)
		{
		}

		if (closeIfStillConnecting())
		{
			GameConnection.instance.handler.onConnectFailed();
		}
	}

	/**
	 * Returns true only when it closed a connection that was still in progress.
	 */
	static boolean closeIfStillConnecting()
	{
		if (!GameConnection.instance.connecting)
		{
			return false;
		}
		else
		{
			GameConnection.aborted = true;

			try
			{
				GameConnection.instance.socket.close();
			}
			catch (Exception e)
			{
			}

			GameConnection.instance.connecting = false;
			GameConnection.instance.connected = false;
			return true;
		}
	}
}
