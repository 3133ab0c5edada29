package app.auto;

public class TradeTask extends BotTask {
    
    private String targetName;
    private int tradeType;
    private long lastRequestTime2;

    public TradeTask(String playerName, int categoryId) {
        super.beginRound();
        this.targetName = playerName;
        this.tradeType = categoryId;
    }

    public Item2[] pickItems(int count, int category) {
        Item2[] allItems = Player.current().items;
        Item2[] selected = new Item2[12];
        int index = 0;
        
        for (int i = 0; i < allItems.length; i++) {
            if (allItems[i] != null && allItems[i].template.id == category && !allItems[i].traded && count > 0) {
                selected[index++] = allItems[i];
                count--;
            }
        }
        return selected;
    }

    @Override
    protected void runTick() {
        if (BotTask.isInactive(Player.current())) { BotTask.tickZoneState(false); return; }
        
        if (GameState.hasItemsOfType(tradeType)) {
            Item2[] selectedItems = new Item2[12];
            
            Player target = Sleeper.findPlayerByName(targetName);
            if (target != null) {
                if (Math.abs(target.visualX - Player.current().visualX) <= 50 && Math.abs(target.visualY - Player.current().visualY) <= 50) {
                    if (!World.tradeActive && System.currentTimeMillis() - lastRequestTime2 >= 1000) {
                        PacketSender.getInstance().sendTradeRequest(target.id);
                        lastRequestTime2 = System.currentTimeMillis();
                    }
                } else {
                    Player.moveTo(target.visualX, target.visualY);
                }
            }
            
            if (World.tradeActive) {
                int qty = (GameState.countItemsOfType(tradeType) >= 12) ? 12 : GameState.countItemsOfType(tradeType);
                World.getPlayerState().tradeStep = 0;
                selectedItems = pickItems(qty, tradeType);
                World.selectedItems = selectedItems;
                PacketSender.getInstance().sendTradeItems(0, (Item2[]) World.selectedItems);
                
                World.getPlayerState().tradeState = 1;
                long startWait = System.currentTimeMillis();
                
                while (System.currentTimeMillis() - startWait < 1000) {
                    Sleeper.sleep(100);
                    if (!World.tradeActive) return;
                }
                
                PacketSender.getInstance().sendTradeConfirm();
                World.getPlayerState().tradeState = 1;
                long confirmTime = System.currentTimeMillis();
                
                // Traded items leave the local inventory.
                for (int i = 0; i < 12; i++) {
                    if (selectedItems[i] != null) {
                        int slotIdx = selectedItems[i].slotIndex;
                        Player.current().items[slotIdx] = null;
                    }
                }
                
                while (World.tradeActive) {
                    Sleeper.sleep(200);
                }
            }
        } else {
            GameState.showMessage("\u0110\u00e3 giao d\u1ecbch h\u1ebft vp");
            GameState.pendingAction = null;
        }
    }

    @Override
    public String toString() { return "Auto giao d\u1ecbch: " + tradeType + "/" + targetName; }
}
