/*
 * Runs one pass while not dead or idle: moves within 22 units of NPC 5 if present, sets ActorList
 * mode 4, and takes items out of the box when the bag has a free slot. It then waits a second and
 * clears GameClient.bot, which ends the bot.
 */
package app.game;

public class AutoLoot
extends CombatBot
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
		if (CombatBot.isDeadOrIdle(me))
		{
			processZoneState(false);
			return;
		}
		Npc master = ActorList.findNpc(5);
		if (master != null)
		{
			int dx = Math.abs(master.x - me.x);
			int dy = Math.abs(master.y - me.y);
			if (dx > 22 || dy > 22) {
				PlayerState.moveTo(master.x, master.y);
			}
		}
		ActorList.getInstance().setMode(4);
		if (GameClient.freeSlots() > 0)
		{
			int i = 0;
			while (i < me.box.length)
			{
				ActionSlot slot = me.box[i];
				// -1 takes every filled slot; any other value takes only slots whose item id
				// equals it, with 10 ms between requests.
				if (itemTypeFilter == -1)
				{
					if (slot == null) {
						i++;
						continue;
					}
					ActionSender.getInstance().takeItem(slot.index);
					Sleeper.sleep(10L);
					i++;
					continue;
				}
				if ((slot != null) && (slot.item.id == itemTypeFilter))
				{
					ActionSender.getInstance().takeItem(slot.index);
					Sleeper.sleep(10L);
				}
				i++;
			}
		}
		Sleeper.sleep(1000L);
		GameClient.bot = null;
	}
	
	public String toString()
	{
		return "L\u1ea5y \u0111\u1ed3";
	}
}
