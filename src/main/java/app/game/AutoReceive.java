/*
 * Stays on the map and zone that were current at construction and accepts trades. When a trade
 * window opens, it offers twelve empty slots, waits for sortRequest to reach 1, waits five more
 * seconds, confirms, then waits for the window to close.
 */
package app.game;

public class AutoReceive
extends CombatBot
{
	AutoReceive()
	{
		super.resetState();
		homeZone = MapManager.mapId;
		targetZone = MapManager.zoneId;
	}
	
	@Override
	protected void runTick()
	{
		PlayerState me = PlayerState.current();
		if (CombatBot.isDeadOrIdle(me))
		{
			processZoneState(false);
			return;
		}
		if (homeZone != MapManager.mapId || targetZone != MapManager.zoneId)
		{
			super.handleZoneRemap(homeZone, targetZone, -1, -1);
			return;
		}
		if (!ActorList.tradeOpen) {
			return;
		}
		// If the window closes during any wait, the tick ends early and stage keeps the last value
		// set.
		ActorList.getInstance().step = 0;
		ActorList.tradeItems = new ActionSlot[12];
		ActionSender.getInstance().sendItems(0, (ActionSlot[])ActorList.tradeItems);
		ActorList.getInstance().stage = 1;
		while (ActorList.getInstance().sortRequest != 1)
		{
			Sleeper.sleep(100L);
			if (!ActorList.tradeOpen) {
				return;
			}
		}
		long t0 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t0 < 5000L)
		{
			Sleeper.sleep(100L);
			if (!ActorList.tradeOpen) {
				return;
			}
		}
		ActionSender.getInstance().sendConfirm();
		ActorList.getInstance().stage = 2;
		while (ActorList.tradeOpen) {
			Sleeper.sleep(100L);
		}
	}
	
	public String toString()
	{
		return "Auto nh\u1eadn \u0111\u1ed3";
	}
}
