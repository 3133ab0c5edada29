/*
 * Hands items of one id to a named partner player, up to 12 per trade, until none are left. Each
 * tick defers to zone-load handling in a safe state; otherwise it walks toward the partner or
 * sends a throttled trade request. Once a trade is open it offers the items, confirms after one
 * second, clears those bag slots locally and blocks until the trade closes. With no matching items
 * left it announces this and clears BotActions.pendingTrade.
 */
package app.ui;

public class AutoTrade extends CombatController {
   private String partnerName;
   private int tradeType;
   private long lastTradeRequest;

   public AutoTrade(String partnerName, int tradeType) {
      super.prepareForZone();
      this.partnerName = partnerName;
      this.tradeType = tradeType;
   }

   /**
    * Takes the first count unlocked bag slots holding itemId, in slot order. The result always has
    * 12 entries, with unused ones null, so count must not exceed 12.
    */
   public BagSlot[] pickItems(int count, int itemId) {
      BagSlot[] bag = GameCharacter.current().bag;
      BagSlot[] picked = new BagSlot[12];
      int pickedCount = 0;

      for(int i = 0; i < bag.length; ++i) {
         if (bag[i] != null && bag[i].item.id == itemId && !bag[i].locked && count > 0) {
            picked[pickedCount++] = bag[i];
            --count;
         }
      }

      return picked;
   }

   protected void updateTick() {
      if (CombatController.isSafeState(GameCharacter.current())) {
         CombatController.handleZoneLoad(false);
      } else if (BotActions.hasItems(this.tradeType)) {
         BagSlot[] unused = new BagSlot[12];
         GameCharacter partner;
         if ((partner = BotUtil.findPlayer(this.partnerName)) != null) {
            // The partner counts as in range within 50 units on both axes.
            if (Math.abs(partner.posX - GameCharacter.current().posX) <= 50 && Math.abs(partner.posY - GameCharacter.current().posY) <= 50) {
               // Sends at most one request per 1000 ms, and only while no trade is open.
               if (!GameState.tradeActive && System.currentTimeMillis() - this.lastTradeRequest >= 1000L) {
                  PacketSender.instance().sendTradeRequest(partner.id);
                  this.lastTradeRequest = System.currentTimeMillis();
               }
            } else {
               GameCharacter.walkTo(partner.posX, partner.posY);
            }
         }

         if (GameState.tradeActive) {
            // Caps the offer at the 12 slots pickItems fills; for example, 30 items give 12 now
            // and the rest on later ticks.
            int count = BotActions.countItems(this.tradeType) >= 12 ? 12 : BotActions.countItems(this.tradeType);
            GameState.getSession().stage = 0;
            BagSlot[] offered = this.pickItems(count, this.tradeType);
            GameState.tradeOffer = offered;
            PacketSender.instance().offerItems(0, GameState.tradeOffer);
            GameState.getSession().mode = 1;
            long offerTime = System.currentTimeMillis();

            // wait one second, giving up if the trade closes meanwhile
            while (System.currentTimeMillis() - offerTime < 1000L) {
               BotUtil.sleep(100L);
               if (!GameState.tradeActive) {
                  return;
               }
            }

            PacketSender.instance().confirmTrade();
            GameState.getSession().mode = 1;
            System.currentTimeMillis();

            // Empties the offered slots by their stored index, so the next tick's item count
            // excludes them.
            for(int i = 0; i < 12; ++i) {
               if (offered[i] != null) {
                  int index = offered[i].index;
                  GameCharacter.current().bag[index] = null;
               }
            }

            while(GameState.tradeActive) {
               BotUtil.sleep(200L);
            }
         }
      } else {
         BotActions.announce("Đã giao dịch hết vp");
         BotActions.pendingTrade = null;
      }
   }

   public String toString() {
      return "Auto giao dịch: " + this.tradeType + "/" + this.partnerName;
   }
}
