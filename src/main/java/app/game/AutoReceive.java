package app.game;

public class AutoReceive
extends BotTask
{
	AutoReceive()
	{
		super.resetState();
		// The map and zone are pinned at construction, and later moves are undone by remapping
		// back.
		homeZone = MapManager.mapId;
		targetZone = MapManager.weatherType;
	}
	
	@Override
	protected void runTick()
	{
		PlayerState me = PlayerState.current();
		if (BotTask.isDeadOrIdle(me))
		{
			processZoneState(false);
			return;
		}
		if (homeZone != MapManager.mapId || targetZone != MapManager.weatherType)
		{
			super.handleZoneRemap(homeZone, targetZone, -1, -1);
			return;
		}
		if (!ActorList.loaded) {
			return;
		}
		ActorList.getPlayer().sortMode = 0;
		ActorList.inventory = new ActionSlot[12];
		PacketSender.getInstance().sendItems(0, (ActionSlot[])ActorList.inventory);
		ActorList.getPlayer().sortState = 1;
		// Waits for sortRequest 1, then 5 s more, then confirms. It returns early whenever loading
		// clears.
		while (ActorList.getPlayer().sortRequest != 1)
		{
			Sleeper.sleep(100L);
			if (!ActorList.loaded) {
				return;
			}
		}
		long t0 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t0 < 5000L)
		{
			Sleeper.sleep(100L);
			if (!ActorList.loaded) {
				return;
			}
		}
		PacketSender.getInstance().confirmDeposit();
		ActorList.getPlayer().sortState = 2;
		// After confirming, blocks until loaded turns false.
		while (ActorList.loaded) {
			Sleeper.sleep(100L);
		}
	}
	
	public String toString()
	{
		return "Auto nh\u1eadn \u0111\u1ed3";
	}
}
