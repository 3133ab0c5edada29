/*
 * Draws lines of text at (x, y), each 12 below the last, and returns the y of the last line so
 * callers can keep drawing below. It first counts live Game2.monsters entries by category. If the
 * current player has a character, it then shows the total of item 545 in the inventory, that
 * character's HP, and the time left on its type-0 status effect. When g or the monster list is
 * null, nothing is drawn and y comes back unchanged.
 */
package app.auto;

public final class StatsPanel {
   public static int drawStats(Graphics g, int x, int y) {
      int monsterCount = 0;
      int taCount = 0;
      int tlCount = 0;
      SyncVector monsters = Game2.monsters;
      if (g != null && monsters != null) {
         for(int i = 0; i < monsters.size(); ++i) {
            ItemEntry2 monster = getEntry(monsters, i);
            if (monster != null && monster.hp > 0) {
               // Entries in state 0 or 1 are skipped along with those at hp 0 or below; categories
               // other than 0, 1 and 2 are not counted at all.
               if (monster.state == 0 || monster.state == 1) {
                  continue;
               }

               if (monster.category == 0) {
                  ++monsterCount;
               } else if (monster.category == 1) {
                  ++taCount;
               } else if (monster.category == 2) {
                  ++tlCount;
               }
            }
         }

         StringBuffer info = new StringBuffer("Quái/TA/TL: ");
         info.append(monsterCount).append(" / ");
         info.append(taCount).append(" / ");
         info.append(tlCount);
         // y moves before each draw, so the first line lands 12 below the y passed in.
         y += 12;
         Font.normal.drawText(g, info.toString(), x, y, 0, Font.small);
         PlayerState currentPlayer = PlayerState.getCurrent();
         PlayerState player = currentPlayer == null ? null : currentPlayer.character;
         if (player != null) {
            int ptl = 0;
            if (currentPlayer.inventory != null) {
               for(int i = 0; i < currentPlayer.inventory.length; ++i) {
                  // Counts from every slot holding template 545 are summed, e.g. stacks of 3 and 5
                  // show as 8.
                  ItemSlot slot = currentPlayer.inventory[i];
                  if (slot != null && slot.template != null && slot.template.id == 545) {
                     ptl += slot.count;
                  }
               }
            }

            int taSeconds = 0;
            int now = (int)(System.currentTimeMillis() / 1000L);
            if (player.statusEffects != null) {
               for(int i = 0; i < player.statusEffects.size(); ++i) {
                  SkillTimer timer = (SkillTimer)player.statusEffects.elementAt(i);
                  if (timer != null && timer.type != null && timer.type.id == 0) {
                     // Small values are relative seconds; turn them into an absolute start time.
                     if (timer.startTime < 1000000000) {
                        // The converted value is written back into the timer, so later calls see
                        // an absolute time and skip this branch.
                        timer.startTime = now - timer.startTime;
                     }

                     // Time left is duration minus elapsed; e.g. duration 600 started 100 seconds
                     // ago shows 500. Only the first type-0 effect counts, and an expired one
                     // shows 0.
                     taSeconds = timer.duration - (now - timer.startTime);
                     if (taSeconds < 0) {
                        taSeconds = 0;
                     }
                     break;
                  }
               }
            }

            y += 12;
            Font.normal.drawText(g, "PTL: " + ptl, x, y, 0, Font.small);
            y += 12;
            Font.normal.drawText(g, "HP PT: " + player.hp + "/" + player.maxHp, x, y, 0, Font.small);
            y += 12;
            Font.normal.drawText(g, "TA PT: " + GameUtil.formatDuration(taSeconds), x, y, 0, Font.small);
         }
      }

      return y;
   }

   /**
    * An index that has gone out of range, or any other runtime failure, yields null, so the caller
    * skips that entry instead of aborting the draw.
    */
   private static ItemEntry2 getEntry(SyncVector v, int index) {
      try {
         return (ItemEntry2)v.elementAt(index);
      } catch (RuntimeException e) {
         return null;
      }
   }
}
