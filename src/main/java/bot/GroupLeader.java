/*
 * Runs a task tied to the server entry from findServerInfo(1): its ping field becomes the map to
 * fight on and its flags the attack argument. When no entry exists, update triggers an action in a
 * town node and waits up to 2 s for it, or otherwise heads toward map 1. On the right map and zone
 * it attacks, tops up hp and mp, and stops the bot once progress reaches goal.
 */
package bot;

public final class GroupLeader extends CombatBot {
   private ServerInfo server;
   public int flags;

   public final void throttleSwitch() {
      super.enterMap();
      this.server = Player.findServerInfo(1);
      if (this.server != null) {
         this.flags = this.server.flags;
         this.currentMap = this.server.ping;
         // The current zone is kept only when it is a multiple of 5 on the right map; otherwise
         // zone 5 is used. Example: zone 10 is kept, while zone 7 becomes 5.
         if (TileMap.currentMapId == this.server.ping && TileMap.spawnType % 5 == 0) {
            this.targetMap = TileMap.spawnType;
            return;
         }
      }

      this.targetMap = 5;
   }

   public void afterEnter() {
      this.server = Player.findServerInfo(1);
      super.afterEnter();
   }

   public final void update() {
      if (this.server == null) {
         if (TileMap.isTownNode(TileMap.currentMapId)) {
            GameCanvas.triggerAction(25, 2, 0);
            PacketWaiter.waitTimed(2000L);
            this.server = Player.findServerInfo(1);
            if (this.server != null) {
               this.flags = this.server.flags;
               this.currentMap = this.server.ping;
               if (TileMap.currentMapId == this.server.ping && TileMap.spawnType % 5 == 0) {
                  this.targetMap = TileMap.spawnType;
               }
            }

            return;
         }

         // Outside town this heads for map 1 with zone -2 and position -1,-1, then still falls
         // through to the checks below in the same tick.
         this.onRemap(1, -2, -1, -1);
      }

      // A negative map, including the unset state, stops the bot.
      if (this.currentMap >= 0) {
         if (isPlayerIdle(Player.current())) {
            if (Player.zoneSwitchPending) {
               handleZoneSwitch(true);
            }

            return;
         }

         if (TileMap.currentMapId == this.currentMap && TileMap.spawnType == this.targetMap) {
            if (this.server != null && this.server.progress >= this.server.goal) {
               GameState.logMessage("Xong Tà Thú");
               GameState.stopBot();
               return;
            }

            this.attackAtPoint(this.flags, 8);
            // Integer percentage check. Example: maxHp 1000 and hpRecoverPercent 30 recover below
            // 300.
            if (Player.current().hp < Player.current().maxHp * Player.hpRecoverPercent / 100) {
               AutoRecovery.recoverHp();
            }

            if (Player.current().mp < Player.current().maxMp * Player.mpRecoverPercent / 100) {
               // Seconds since the epoch, on the same scale as effect.startSeconds.
               int now = (int)(System.currentTimeMillis() / 1000L);

               // skip mana recovery while effect 21 still has at least 2 seconds left
               for(int i = 0; i < Player.current().statusEffects.size(); ++i) {
                  StatusEffect effect = (StatusEffect)Player.current().statusEffects.elementAt(i);
                  if (effect.type.id == 21 && effect.duration - (now - effect.startSeconds) >= 2) {
                     return;
                  }
               }

               AutoRecovery.recoverMp();
            }

            return;
         }

         this.onRemap(this.currentMap, this.targetMap, this.posX, this.posY);
      } else {
         GameState.stopBot();
      }

   }

   public final String toString() {
      return "Auto Tà Thú";
   }
}
