/*
 * Per-tick task that hands every item of one type to a named player through the trade window, at
 * most 12 slots per trade. onTick ends the task once no item of that type is left. Otherwise it
 * walks to the partner when farther than 50 units on either axis, or requests a trade at most once
 * every 1000 ms. When a trade is open it fills the offer with collectSlots, sends it, confirms
 * after about 1000 ms and clears the offered slots from the local inventory.
 */
package unnamed;

public class AutoTrade extends AutoCombat {
    private int itemType;
    private String partnerName;
    private long lastRequestTime;

    public String toString() { return "Auto giao dịch: " + itemType + "/" + partnerName; }

    public AutoTrade(String s, int i) {
    	super.prepare();
        partnerName = s;
        itemType = i;
    }

    /**
     * Copies up to i unlocked slots whose item id is j into a new 12-slot array, in inventory
     * order, and leaves unused entries null; for example, i=3 with five matches keeps the first
     * three.
     */
    public ItemSlot[] collectSlots(int i, int j) {
        ItemSlot slots[] = Actor.current().items;
        ItemSlot tradeSlots[] = new ItemSlot[12];
        int k = 0;
        for (int i1 = 0; i1 < slots.length; i1++)
            if (slots[i1] != null && slots[i1].info.id == j && !slots[i1].locked && i > 0) {
                tradeSlots[k++] = slots[i1];
                i--;
            }
        return tradeSlots;
    }

    protected void onTick() {
        if (AutoCombat.isUnavailable(Actor.current())) {
            AutoCombat.handleReviveWait(false);
            return;
        }

        if (!AppUtil.hasItemType(itemType)) {
            AppUtil.showMessage("Đã giao dịch hết vp");
            AppUtil.currentAction = null;
            return;
        }

        ItemSlot itemslot[] = new ItemSlot[12];
        Actor actor = Sleeper.findPlayer(partnerName);
        if (actor != null) {
            if (Math.abs(actor.x - Actor.current().x) > 50 || Math.abs(actor.y - Actor.current().y) > 50) {
                Actor.moveTo(actor.x, actor.y);
            } else if (!AnimationTable.tradeOpen && System.currentTimeMillis() - lastRequestTime >= 1000L) {
                ActionSender.instance().requestTrade(actor.id);
                lastRequestTime = System.currentTimeMillis();
            }
        }

        if (AnimationTable.tradeOpen) {
            // Caps the offer at 12, the size of the slot array collectSlots fills.
            int num = AppUtil.countItemType(itemType) >= 12 ? 12 : AppUtil.countItemType(itemType);
            AnimationTable.game().tradeStage = 0;
            ItemSlot itemslot1[] = collectSlots(num, itemType);
            AnimationTable.tradeOffer = itemslot1;
            ActionSender.instance().offerItems(0, (ItemSlot[]) AnimationTable.tradeOffer);
            AnimationTable.game().tradeFlag = 1;

            long waitStart = System.currentTimeMillis();
            // Polls every 100 ms; if the window closes first, nothing is confirmed; otherwise
            // after 1000 ms the trade is confirmed and the offered slots are removed locally.
            do {
                if (System.currentTimeMillis() - waitStart >= 1000L) {
                    ActionSender.instance().confirmTrade();
                    AnimationTable.game().tradeFlag = 1;
                    System.currentTimeMillis();
                    for (int i1 = 0; i1 < 12; i1++) {
                        if (itemslot1[i1] != null) {
                            int index = itemslot1[i1].index;
                            Actor.current().items[index] = null;
                        }
                    }
                    break;
                }
                Sleeper.sleep(100L);
            } while (AnimationTable.tradeOpen);
            while (AnimationTable.tradeOpen) Sleeper.sleep(200L);
        }
    }
}
