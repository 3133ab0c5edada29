package app.game;

public class AutoLoot
extends BotTask
{
	private int itemTypeFilter;
	
	public AutoLoot(int filterType)
	{
		resetState();
		itemTypeFilter = filterType;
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
		// Keeps within 22 tiles of actor 5 on each axis, walking to it when farther.
		Actor master = ActorList.findActor(5);
		if (master != null)
		{
			int dx = Math.abs(master.tileX - me.tileX);
			int dy = Math.abs(master.tileY - me.tileY);
			if (dx > 22 || dy > 22) {
				PlayerState.moveTo(master.tileX, master.tileY);
			}
		}
		ActorList.getPlayer().setMode(4);
		if (GameState.getTargetCount() > 0)
		{
			int i = 0;
			while (i < me.slots.length)
			{
				ActionSlot slot = me.slots[i];
				// A filter of -1 takes every non-null slot. Otherwise only slots holding that item
				// id are taken, 10 ms apart.
				if (itemTypeFilter == -1)
				{
					if (slot == null) {
						i++;
						continue;
					}
					PacketSender.getInstance().takeItem(slot.slot);
					Sleeper.sleep(10L);
					i++;
					continue;
				}
				if ((slot != null) && (slot.item.itemId == itemTypeFilter))
				{
					PacketSender.getInstance().takeItem(slot.slot);
					Sleeper.sleep(10L);
				}
				i++;
			}
		}
		Sleeper.sleep(1000L);
		GameState.currentTarget = null;
	}
	
	public String toString()
	{
		return "L\u1ea5y \u0111\u1ed3";
	}
}
