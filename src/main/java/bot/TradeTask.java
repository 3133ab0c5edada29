/*
 * Hands items of one template id to a named player through repeated trades until none are left.
 * Each update walks to the player and requests a trade at most once per second. While a trade is
 * open, it offers up to 12 unlocked matching items, waits a second and accepts. It then clears
 * those slots locally and blocks until the trade closes.
 */
package bot;

public class TradeTask extends BotTask {
	private long lastDealTime;
	private String playerName;
	private int itemType;
	public TradeTask(String playerName, int itemType) {
		this.enterMap();
		this.playerName = playerName;
		this.itemType = itemType;
	}
	/**
	 * Fills at most size unlocked items of the type, in inventory order, into a 12-slot array;
	 * unused slots stay null. The caller caps size at 12, matching the array length.
	 */
	public Item2[] selectItems(int size, int type) {
		Item2[] map = Player.current().items;
		Item2[] ret = new Item2[12];
		int j = 0;
		for (int i = 0; i < map.length; i++) {
			if (map[i] != null && map[i].template.id == type && !map[i].locked && size > 0) {
				ret[j++] = map[i];
				size--;
			}
		}
		return ret;
	}
	@Override
	protected void update() {
		if (isPlayerIdle(Player.current())) {
			handleZoneSwitch(false);
			return;
		}
		// The task ends once no item of the type remains.
		if (!GameState.hasItemType(this.itemType)) {
			GameState.showMessage("Đã giao dịch hết vp");
			GameState.currentTask = null;
			return;
		}
		Player t = null;
		{
			Item2[] itemsTrade = new Item2[12];
			t = Sleeper.findPlayer(playerName);
			if (t != null) {
				if (Math.abs(t.x - Player.current().x) > 50
						|| Math.abs(t.y - Player.current().y) > 50)
					Player.moveTo(t.x, t.y);
				else {
					if (!GameState2.inTrade
							&& System.currentTimeMillis() - lastDealTime >= 1000) {
						PacketSender.getInstance().sendTradeRequest(t.id);
						lastDealTime = System.currentTimeMillis();
					}
				}
			}
			if (GameState2.inTrade) {
				long tmp;
				// The offer count is the number held, capped at 12.
				int itemCount = GameState.countItemType(itemType) >= (12) ? (12)
						: GameState.countItemType(itemType);
				GameState2.getInstance().tradeGold = 0;
				itemsTrade = selectItems(itemCount, itemType);
				GameState2.tradeItems = itemsTrade;
				PacketSender.getInstance().sendTradeItems(0, (Item2[]) GameState2.tradeItems);
				GameState2.getInstance().tradeState = 1;
				tmp = System.currentTimeMillis();
				// If the trade closes within this second, the tick ends without accepting.
				while ((System.currentTimeMillis() - tmp) < 1000) {
					Sleeper.sleep(100);
					if (!GameState2.inTrade) {
						return;
					}
				}
				PacketSender.getInstance().sendTradeAccept();
				GameState2.getInstance().tradeState = 1;
				tmp = System.currentTimeMillis();
				// Slots of the offered items are cleared locally right after accepting.
				for (int i = 0; i < itemsTrade.length; i++) {
					if (itemsTrade[i] != null) {
						int idx = itemsTrade[i].index;
						Player.current().items[idx] = null;
					}
				}
				while (GameState2.inTrade) {
					Sleeper.sleep(200);
				}
			}
		}

	}
	public String toString() {
		return "Auto giao dịch: " + itemType + "/" + playerName;
	}
}
