/*
 * Picks the monster the bot should attack from Game2.monsters, ranking bosses first, then packs of
 * three or more, then weakened monsters near a recent pack pick, and, only after a wait, pairs and
 * singles. selectTarget first clears remembered state when the map-change counter, map id or bot
 * object changes. One scan checks for any boss or pack candidate to stop or start a wait timer. A
 * second scan scores every candidate and keeps the best, breaking ties by distance. A winning pack
 * is swapped for its member nearest the pack centre, and lastIndex, lastCount and lastReason
 * report the latest outcome.
 */
package app.auto;

final class TargetSelector {
   /**
    * Start of the current stretch with no boss or pack candidate; 0 means no wait is running.
    */
   private static long lastFoundTime = 0L;
   /**
    * targetX, targetY and lastPackTime record the position and time of the last pack pick, which
    * isPackTarget compares against.
    */
   private static int targetX;
   private static int targetY;
   private static long lastPackTime = 0L;
   private static int lastPlayerLevel;
   private static int lastPlayerMap;
   private static FarmBot lastMap;
   /**
    * Holds the winning score rather than a list index, or -1 when nothing scored.
    */
   public static int lastIndex = 0;
   public static int lastCount = 0;
   public static String lastReason = "-";

   private static void resetStateIfChanged() {
      int playerLevel = MapInfo.mapChangeCounter;
      int mapId = BotSettings.mapId;
      FarmBot map = BotSettings.bot;
      if (lastPlayerLevel != playerLevel || lastPlayerMap != mapId || lastMap != map) {
         lastPlayerLevel = playerLevel;
         lastPlayerMap = mapId;
         lastMap = map;
         lastFoundTime = 0L;
         targetX = 0;
         targetY = 0;
         lastPackTime = 0L;
      }
   }

   public static Monster selectTarget(FarmBot map, Monster currentTarget, PlayerState player, int monsterType, int lock, PlayerState nearbyPlayer) {
      resetStateIfChanged();
      lastIndex = -1;
      lastCount = 0;
      // With no bot or player, debug logging on, or the bot paused, the current target is kept.
      if (map != null && player != null && !map.debugLog && !BotSettings.paused) {
         SyncVector monsters = Game2.monsters;
         if (monsters != null && monsters.size() != 0) {
            long currentTime = System.currentTimeMillis();
            boolean hasIdealTarget = false;

            for (int i = 0; i < monsters.size(); i++) {
               Monster monster = getAt(monsters, i);
               if (isCandidate(map, monster, monsterType, lock, player, nearbyPlayer) && (monster.bossLevel > 0 || countNearby(monster) >= 3)) {
                  hasIdealTarget = true;
                  break;
               }
            }

            // Example: the first call with no boss or pack at t=5000 sets the timer, so at t=5500
            // waitMs is 500 and pairs qualify (450 or more), while singles need t of 6000 or
            // later.
            if (hasIdealTarget) {
               lastFoundTime = 0L;
            } else if (lastFoundTime == 0L) {
               lastFoundTime = currentTime;
            }

            long waitMs = lastFoundTime == 0L ? 0L : currentTime - lastFoundTime;
            Monster selected = null;
            int selectedScore = -1;
            int selectedDist = Integer.MAX_VALUE;
            int selectedCount = 0;
            boolean selectedPack = false;

            for (int i = 0; i < monsters.size(); i++) {
               Monster monster = getAt(monsters, i);
               if (isCandidate(map, monster, monsterType, lock, player, nearbyPlayer)) {
                  int count = countNearby(monster);
                  boolean pack = isPackTarget(monster, currentTime);
                  int score = scoreTarget(monster.bossLevel, count, pack, hpPercent(monster), waitMs);
                  if (score >= 0) {
                     int dist = MathUtil.distance(player.x, player.y, monster.x, monster.y);
                     // Higher score wins, equal scores go to the nearer monster, and a full tie
                     // keeps the earlier one in the list.
                     if (selected == null || score > selectedScore || score == selectedScore && dist < selectedDist) {
                        selected = monster;
                        selectedScore = score;
                        selectedDist = dist;
                        selectedCount = count;
                        selectedPack = pack;
                     }
                  }
               }
            }

            lastIndex = selectedScore;
            lastCount = selectedCount;
            if (selected == null) {
               lastReason = "FALLBACK";
               return currentTarget;
            } else if (selected.bossLevel == 0 && selectedCount >= 3) {
               lastReason = "PACK";
               targetX = selected.x;
               targetY = selected.y;
               lastPackTime = currentTime;
               return findPackCenter(map, selected, monsterType, lock, player, nearbyPlayer);
            } else {
               String reason = selected.bossLevel > 0 ? "BOSS" : (selectedPack ? "LEFTOVER" : (selectedCount == 2 ? "PAIR" : (selectedCount == 1 ? "SINGLE" : "KHAC")));
               lastReason = reason;
               return selected;
            }
         } else {
            lastReason = "VMOB RONG";
            return null;
         }
      } else {
         lastReason = "TAT";
         return currentTarget;
      }
   }

   /**
    * Bands do not overlap: bosses from 200000, packs 10000 plus 1000 per monster (at most 18000,
    * as counting stops at 8), leftovers 5000 to 5100, pairs 3000 to 3100, singles 1000 to 1100,
    * and -1 rejects. A level 2 boss with 3 nearby scores 200000 + 20000 + 300 = 220300.
    */
   public static int scoreTarget(int bossLevel, int nearbyCount, boolean stickyPack, int hpPercentUsed, long waitMs) {
      if (bossLevel > 0) {
         return 200000 + bossLevel * 10000 + nearbyCount * 100;
      } else if (nearbyCount >= 3) {
         return 10000 + nearbyCount * 1000;
      } else if (stickyPack) {
         return 5000 + hpPercentUsed;
      } else if (nearbyCount == 2 && waitMs >= 450L) {
         return 3000 + hpPercentUsed;
      } else {
         return nearbyCount == 1 && waitMs >= 1000L ? 1000 + hpPercentUsed : -1;
      }
   }

   public static boolean isNear(int x1, int y1, int x2, int y2) {
      // An axis-aligned box reaching 110 either side horizontally and 55 vertically.
      return MathUtil.abs(x1 - x2) <= 110 && MathUtil.abs(y1 - y2) <= 55;
   }

   private static Monster findPackCenter(FarmBot map, Monster anchor, int monsterType, int lock, PlayerState player, PlayerState nearbyPlayer) {
      SyncVector monsters = Game2.monsters;
      long sumX = 0L;
      long sumY = 0L;
      int count = 0;

      for (int i = 0; i < monsters.size(); i++) {
         Monster monster = getAt(monsters, i);
         if (monster != null && monster.bossLevel == 0 && isNear(monster.x, monster.y, anchor.x, anchor.y) && isCandidate(map, monster, monsterType, lock, player, nearbyPlayer)) {
            sumX += monster.x;
            sumY += monster.y;
            count++;
         }
      }

      // With fewer than two qualifying members there is no real centre, so the anchor is returned.
      if (count < 2) {
         return anchor;
      } else {
         int centerX = (int)(sumX / count);
         int centerY = (int)(sumY / count);
         Monster best = anchor;
         int bestDist = Integer.MAX_VALUE;

         for (int i = 0; i < monsters.size(); i++) {
            Monster monster = getAt(monsters, i);
            if (monster != null && monster.bossLevel == 0 && isNear(monster.x, monster.y, anchor.x, anchor.y) && isCandidate(map, monster, monsterType, lock, player, nearbyPlayer)) {
               // Vertical offset counts double; for centre (100,50), a monster at (120,60) gets 20
               // + 20 = 40.
               int dist = MathUtil.abs(monster.x - centerX) + MathUtil.abs(monster.y - centerY) * 2;
               if (dist < bestDist) {
                  bestDist = dist;
                  best = monster;
               }
            }
         }

         return best;
      }
   }

   private static int countNearby(Monster center) {
      SyncVector monsters = Game2.monsters;
      int count = 0;

      // The centre monster counts itself when alive and not excluded, and counting stops at 8; the
      // final line keeps the result at 1 or more.
      for (int i = 0; i < monsters.size() && count < 8; i++) {
         Monster monster = getAt(monsters, i);
         if (isAlive(monster) && !MonsterFilter.isExcluded(monster) && isNear(monster.x, monster.y, center.x, center.y)) {
            count++;
         }
      }

      return count > 0 ? count : 1;
   }

   /**
    * A non-boss within 10 s of the last pack pick, within 150 by 80 of its position, with at most
    * 40% hp left; hp 40 of 100 gives 4000 <= 4000, which qualifies.
    */
   private static boolean isPackTarget(Monster monster, long currentTime) {
      return monster.bossLevel == 0
         && lastPackTime > 0L
         && currentTime - lastPackTime <= 10000L
         && MathUtil.abs(monster.x - targetX) <= 150
         && MathUtil.abs(monster.y - targetY) <= 80
         && monster.maxHp > 0
         && monster.hp * 100L <= monster.maxHp * 40L;
   }

   /**
    * Returns the percentage of hp lost, clamped to 0..100; 30 hp of 120 is 25% left, giving 75, so
    * more damaged monsters score higher inside a band.
    */
   private static int hpPercent(Monster monster) {
      if (monster.maxHp <= 0) {
         return 0;
      } else {
         int percent = (int)(monster.hp * 100L / monster.maxHp);
         if (percent < 0) {
            percent = 0;
         } else if (percent > 100) {
            percent = 100;
         }

         return 100 - percent;
      }
   }

   private static boolean isCandidate(FarmBot map, Monster monster, int monsterType, int lock, PlayerState player, PlayerState nearbyPlayer) {
      return isAlive(monster)
         && matchesFlags(monster.bossLevel, lock)
         && matchesKind(monster, monsterType)
         && !MonsterFilter.isExcluded(monster)
         && isInRange(monster, player, nearbyPlayer)
         && isWithinBounds(monster)
         && map.canAttackMonster(lock, monster);
   }

   private static boolean isAlive(Monster monster) {
      // States 0 and 1 are treated as not alive alongside null and zero hp.
      return monster != null && monster.hp > 0 && monster.state != 0 && monster.state != 1;
   }

   private static boolean matchesFlags(int bossLevel, int lock) {
      // A negative lock accepts every level; otherwise bits 1, 2, 4 and 8 allow boss levels 0 to
      // 3, so lock 5 allows levels 0 and 2 and any other level is rejected.
      return lock < 0
         || bossLevel == 0 && (lock & 1) != 0
         || bossLevel == 1 && (lock & 2) != 0
         || bossLevel == 2 && (lock & 4) != 0
         || bossLevel == 3 && (lock & 8) != 0;
   }

   private static boolean matchesKind(Monster monster, int monsterType) {
      // Type 225 is always rejected, and type 202 in state 8; otherwise a negative monsterType
      // accepts any type.
      if (monster.typeId != 225 && (monster.typeId != 202 || monster.state != 8)) {
         return monsterType < 0 || monster.typeId == monsterType;
      }
      return false;
   }

   private static boolean isInRange(Monster monster, PlayerState player, PlayerState nearbyPlayer) {
      // Only when a nearby player in a different zone is given must the monster lie within 1000 of
      // that player.
      return nearbyPlayer == null || nearbyPlayer.zone == player.zone || MathUtil.distance(monster.x, monster.y, nearbyPlayer.x, nearbyPlayer.y) <= 1000;
   }

   private static boolean isWithinBounds(Monster monster) {
      // A negative maxRange turns off the distance limit from the home point.
      return BotSettings.maxRange < 0 || MathUtil.distance(BotSettings.homeX, BotSettings.homeY, monster.x, monster.y) <= BotSettings.maxRange;
   }

   // the list may change while it is walked; a failed lookup counts as an empty slot
   private static Monster getAt(SyncVector list, int index) {
      try {
         return (Monster)list.elementAt(index);
      } catch (RuntimeException e) {
         return null;
      }
   }
}
