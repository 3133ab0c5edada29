package app.ui;

/**
 * Bot task that stands near the character from findCharacter(5) and uses bag items, either all of
 * them or one id.
 */
public class StoreItems extends CombatController {
   private int skillId;

   public StoreItems(int skillId) {
      this.prepareForZone();
      this.skillId = skillId;
   }

   protected void updateTick() {
      if (CombatController.isSafeState(GameCharacter.current())) {
         CombatController.handleZoneLoad(false);
      } else {
         // Walks only if that character exists and is more than 22 units away on either axis.
         if (GameState.findCharacter(5) != null && (Math.abs(GameState.findCharacter(5).posX - GameCharacter.current().posX) > 22 || Math.abs(GameState.findCharacter(5).posY - GameCharacter.current().posY) > 22)) {
            GameCharacter.walkTo(GameState.findCharacter(5).posX, GameState.findCharacter(5).posY);
         }

         GameState.getSession().setAction(4);
         // Items are used only when countStock reports something. Each use is followed by a 10 ms
         // pause.
         if (BotActions.countStock() > 0) {
            for(int i = 0; i < GameCharacter.current().bag.length; ++i) {
               BagSlot slot = GameCharacter.current().bag[i];
               // -1 stores every item, otherwise only the matching id
               if (this.skillId == -1) {
                  if (slot != null) {
                     PacketSender.instance().useItem(slot.index);
                     BotUtil.sleep(10L);
                  }
               } else if (slot != null && slot.item.id == this.skillId) {
                  PacketSender.instance().useItem(slot.index);
                  BotUtil.sleep(10L);
               }
            }
         }

         // The 1000 ms wait and the clearing of pendingTrade happen every tick, whether or not
         // anything was stored.
         BotUtil.sleep(1000L);
         BotActions.pendingTrade = null;
      }
   }

   public String toString() {
      return "Cất đồ";
   }
}
