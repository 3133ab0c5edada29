/*
 * Runs rounds of menu selection, flag reset and action flush, sleeping GameClient.sleepInterval
 * between rounds, until loopCount rounds are done.
 */
package app.game;

public class ActionLoop
implements Runnable
{
	public final int loopCount;
	
	public ActionLoop(int loopCount)
	{
		this.loopCount = loopCount;
	}
	
	@Override
	public void run()
	{
		int i = 0;
		while (i < loopCount)
		{
			ActorList.selectMenu(30, 0, 0);
			ActorList.pendingFlag = 0;
			ActionSender.getInstance().flushActions();
			try
			{
				Thread.sleep(GameClient.sleepInterval);
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}
			// Checked before the increment, so at most maxRounds + 2 rounds run.
			if (i > GameClient.maxRounds) {
				break;
			}
			i++;
		}
	}
}
