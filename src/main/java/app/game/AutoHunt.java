/*
 * Drives hunting by player level: levels below 90 hunt on the map given by a level table, while
 * level 90 and above works through three boss maps in order. Inside a daily window on the
 * Asia/Ho_Chi_Minh clock, the boss path can also stop the client and start a relogin. Each tick,
 * runTick either handles the dead-or-idle state or picks the hunt or boss path. A resume point
 * links rememberTarget, saveResumePoint and findResumeTarget: the last monster targeted is stored,
 * armed when the player goes dead or idle, then searched for again on the same map and zone for up
 * to 45 seconds. Boss progress is kept in public static flags, so it outlasts any one instance.
 */
package app.game;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt
  extends CombatBot
{
  private long lastBossTime;
  /**
   * Boss stage flags: the Done flags move the sequence through maps 157, 158 and 159 in order, and
   * each Started flag marks that a type-19 drop was seen on its map. bossWaiting and bossFinished
   * gate applyPendingDelay and rotateZone.
   */
  public static boolean boss1Done, boss2Done, boss3Done, boss1Started, boss2Started, boss3Started, bossWaiting,
      bossFinished, guardFlag;
  // Last monster targeted, kept so hunting can pick it up again on the same map and zone
  private int resumeMapId = -1;
  private int resumeZoneId = -1;
  private int resumeX;
  private int resumeY;
  /**
   * A candidate in findResumeTarget must match both resumeSlot and resumeBoss. resumeSavedAt
   * records when the target was remembered and resumeStartedAt when the point was armed, both in
   * epoch milliseconds.
   */
  private int resumeSlot = -1;
  private boolean resumeBoss;
  private long resumeSavedAt;
  private long resumeStartedAt;
  /**
   * resumeActive marks an armed point. resumeSaving stops saveResumePoint from retrying during one
   * dead-or-idle spell, and runTick clears it once the player is back in action.
   */
  private boolean resumeActive;
  private boolean resumeSaving;
  /**
   * Parallel tables indexed by findLevelIndex: a level within levelMins[i]..levelMaxs[i] maps to
   * zoneCodes[i] and zoneNames[i]. Code 157, for level 90 and up, selects the boss sequence.
   */
  private static final int[] levelMins  = { 30, 40, 50, 60, 70, 90 };
  private static final int[] levelMaxs  = { 39, 49, 59, 69, 89, 0x7fffffff };
  private static final int[] zoneCodes  = { 91, 94, 105, 114, 125, 157 };
  private static final String[] zoneNames = { "35", "45", "55", "65", "75", "95" };
  
  /**
   * Returns the first band that holds the current level, or -1 below 30. Example: level 45 falls
   * in 40..49 and gives index 1, so getZoneCode returns 94 and getZoneLabel returns "45".
   */
  private static int findLevelIndex()
  {
    int level = PlayerState.current().level;
    for (int i = 0; i < levelMins.length; i++)
      if ((level >= levelMins[i]) && (level <= levelMaxs[i]))
        return i;
    return -1;
  }
  
  public static int getZoneCode()
  {
    int i = findLevelIndex();
    return i < 0 ? -1 : zoneCodes[i];
  }
  
  /**
   * Reads one Calendar field, such as hour of day, for the current instant in the Asia/Ho_Chi_Minh
   * time zone.
   */
  public static int getVietnamCalendarField(int field)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
    return calendar.get(field);
  }
  
  public static String getZoneLabel()
  {
    int i = findLevelIndex();
    return i < 0 ? "" : zoneNames[i];
  }
  
  /**
   * Prepares a new run: clears base state, sets the home map to the level's zone code, sets the
   * target zone to -2, and clears every boss flag, guardFlag and the resume point.
   */
  public void beginZoneMove()
  {
    super.resetState();
    homeZone = getZoneCode();
    zoneRotation = MapManager.isTeleportTile(getZoneCode());
    targetZone = -2;
    boss1Done = false;
    boss2Done = false;
    boss3Done = false;
    boss1Started = false;
    boss2Started = false;
    boss3Started = false;
    if (guardFlag)
      guardFlag = false;
    resetResumeFields();
  }
  
  /**
   * False only at level 90 and above, where the boss sequence replaces hunting. A level below 30
   * (code -1) still counts as enabled.
   */
  private boolean isZoneEnabled()
  {
    return getZoneCode() != 157;
  }
  
  /**
   * Stores the position, slot and boss flag of a live monster as the resume target, stamped with
   * the current time. It skips monsters with status 0 or 1, maps that fail isTeleportTile, and any
   * call made while a point is armed, so a resumed hunt does not overwrite that point.
   */
  void rememberTarget(BuffState m)
  {
    if (!isZoneEnabled() || resumeActive)
      return;
    if ((m == null) || (m.hp <= 0) || m.status == 0 || m.status == 1
        || !MapManager.isTeleportTile(MapManager.mapId))
      return;
    resumeMapId = MapManager.mapId;
    resumeZoneId = MapManager.zoneId;
    resumeX = m.x;
    resumeY = m.y;
    resumeSlot = m.slot;
    resumeBoss = m.important;
    resumeSavedAt = System.currentTimeMillis();
  }
  
  private void saveResumePoint()
  {
    if (resumeSaving)
      return;
    // Set before the checks, so even a failed attempt is not retried until runTick clears the
    // flag.
    resumeSaving = true;
    long now = System.currentTimeMillis();
    // Arms only if the target was remembered at most 15 seconds ago on the map and zone the player
    // is still on. Example: a target remembered at t arms when the player dies at t+10 s on the
    // same map, but not at t+20 s.
    if (!isZoneEnabled() || !MapManager.isTeleportTile(MapManager.mapId) || resumeSavedAt <= 0L
        || now - resumeSavedAt > 15000L || resumeMapId != MapManager.mapId
        || resumeZoneId != MapManager.zoneId)
      return;
    resumeActive = true;
    resumeStartedAt = now;
    System.out.println(new StringBuffer().append("[HD-RESUME] SAVE map=").append(resumeMapId)
        .append(" khu=").append(resumeZoneId).append(" xy=(").append(resumeX).append(",")
        .append(resumeY).append(") s=").append(resumeSlot).append(" boss=").append(resumeBoss)
        .toString());
  }
  
  /**
   * Arms the resume point when a dead or idle player is moved to another map. The method returns
   * when the new id equals MapManager.mapId, and saving compares the stored map against
   * MapManager.mapId, so it only arms while that field still holds the map being left.
   */
  void onMapChanged(int mapId, int zoneId)
  {
    PlayerState p = PlayerState.current();
    if (p == null || !isZoneEnabled() || !CombatBot.isDeadOrIdle(p)
        || mapId == MapManager.mapId)
      return;
    saveResumePoint();
  }
  
  /**
   * Only a live monster counts, not status 0 or 1, with the same slot and boss flag, not filtered
   * unless it is a boss, and within 180 horizontally and 100 vertically of the stored point. The
   * nearest by the larger of dx and dy wins: offsets (50, 80) score 80 and beat (90, 20), which
   * scores 90.
   */
  private BuffState findResumeTarget()
  {
    if (!isZoneEnabled() || !resumeActive)
      return null;
    // The armed point expires 45 seconds after saveResumePoint armed it.
    if (System.currentTimeMillis() - resumeStartedAt > 45000L)
    {
      clearResume("qua-han");
      return null;
    }
    // While the player is on another map or zone, the point stays armed and can still match once
    // the player returns.
    if (MapManager.mapId != resumeMapId || MapManager.zoneId != resumeZoneId)
      return null;
    if (ActorList.monsters.size() == 0)
      return null;
    BuffState best = null;
    int bestScore = -1;
    for (int i = 0; i < ActorList.monsters.size(); i++)
    {
      BuffState m = (BuffState) ActorList.monsters.elementAt(i);
      if ((m == null) || (m.hp <= 0) || m.status == 0 || m.status == 1
          || m.important != resumeBoss || m.slot != resumeSlot
          || (!resumeBoss && MonsterFilter.isFiltered(m)))
        continue;
      int dx = Math.abs(m.x - resumeX);
      int dy = Math.abs(m.y - resumeY);
      if (dx > 180 || dy > 100)
        continue;
      int score = dx > dy ? dx : dy;
      if ((best == null) || score < bestScore)
      {
        best = m;
        bestScore = score;
      }
    }
    // With no match, the whole resume point is dropped rather than kept until the monster
    // reappears.
    if (best == null)
    {
      System.out.println(new StringBuffer().append("[HD-RESUME] MISS map=").append(MapManager.mapId)
          .append(" khu=").append(MapManager.zoneId).append(" xy=(").append(resumeX)
          .append(",").append(resumeY).append(") s=").append(resumeSlot).toString());
      clearResume("quai-cu-khong-con");
      return null;
    }
    System.out.println(new StringBuffer().append("[HD-RESUME] HIT map=").append(MapManager.mapId)
        .append(" khu=").append(MapManager.zoneId).append(" target=M").append(best.templateId)
        .append("/S").append(best.slot).append(" at=(").append(best.x).append(",")
        .append(best.y).append(")").toString());
    // A hit leaves the point armed; runTick clears it only after an attack is actually sent.
    return best;
  }
  
  /**
   * Clears only the armed state. The stored target stays, but saveResumePoint cannot rearm it once
   * 15 seconds have passed since it was remembered.
   */
  private void clearResumeOnAttack()
  {
    if (!resumeActive)
      return;
    resumeActive = false;
    resumeStartedAt = 0L;
    System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
  }
  
  private void clearResume(String reason)
  {
    if (resumeActive)
      System.out.println(new StringBuffer().append("[HD-RESUME] CLEAR reason=").append(reason)
          .toString());
    resetResumeFields();
  }
  
  /**
   * Sets every resume field back to its unset value, resumeSaving included, so a later
   * dead-or-idle spell can save again.
   */
  private void resetResumeFields()
  {
    resumeMapId = -1;
    resumeZoneId = -1;
    resumeX = 0;
    resumeY = 0;
    resumeSlot = -1;
    resumeBoss = false;
    resumeSavedAt = 0L;
    resumeStartedAt = 0L;
    resumeActive = false;
    resumeSaving = false;
  }
  
  /**
   * While dead or idle, arms the resume point and lets processZoneState handle the state.
   * Otherwise level 90 and above runs the boss sequence, a player on the home map attacks, and a
   * player anywhere else is routed back by handleZoneRemap.
   */
  protected void runTick()
  {
    PlayerState p = PlayerState.current();
    if (CombatBot.isDeadOrIdle(p))
    {
      saveResumePoint();
      processZoneState(false);
    }
    else
    {
      // Back in action, so the next dead-or-idle spell may try to save again.
      resumeSaving = false;
      if (ActorList.players.size() > 1)
      {
        ActionSender.getInstance().refresh();
      }
      if (getZoneCode() == 157)
      {
        handleBossSequence();
      }
      else if (MapManager.mapId == homeZone)
      {
        int filterFlags = buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC);
        // A resume target, when found, is attacked in place of the usual target choice.
        BuffState m = findResumeTarget();
        if (m == null)
        {
          castSkillAt(-1, filterFlags);
        }
        else
        {
          // If the last-target time has advanced after useSkills, an attack went out, and that
          // ends the resume.
          long before = getLastTargetTime();
          useSkills(-1, filterFlags, m);
          if (getLastTargetTime() > before)
            clearResumeOnAttack();
        }
      }
      else
      {
        super.handleZoneRemap(homeZone, targetZone, -1, -1);
      }
    }
  }
  
  /**
   * Each stage moves to its map, casts there until a type-19 drop appears, marks the stage
   * started, picks up drops, and marks it done once no type-19 drop is left. The Done flags then
   * select the next stage.
   */
  private void handleBossSequence()
  {
    int hour = getVietnamCalendarField(Calendar.HOUR_OF_DAY);
    int min = getVietnamCalendarField(Calendar.MINUTE);
    // Progress 0 on a boss map with any flag set is treated as a fresh run, so every stage
    // restarts from map 157.
    if ((MapManager.mapId == 157) || (MapManager.mapId == 158) || (MapManager.mapId == 159))
    {
      if (PlayerState.progress == 0 && (boss1Done || boss2Done || boss3Done || boss1Started
          || boss2Started || boss3Started))
      {
        boss1Done = false;
        boss2Done = false;
        boss3Done = false;
        boss1Started = false;
        boss2Started = false;
        boss3Started = false;
        homeZone = 157;
      }
    }
    if ((!boss1Done) && (!boss2Done) && (!boss3Done))
    {
      if (MapManager.mapId == 157)
      {
        if (!hasBossNearby() && boss1Started)
        {
          boss1Done = true;
          Sleeper.sleep(250L);
          return;
        }
        if ((!boss1Started) && (!hasBossNearby()))
        {
          castSkillAt(199, -1);
          return;
        }
        if (hasBossNearby())
        {
          boss1Started = true;
          pickUpNearestDrop();
          return;
        }
      }
      else
      {
        super.handleZoneRemap(157, -2, -1, -1);
        return;
      }
    }
    else if ((boss1Done) && (!boss2Done) && (!boss3Done))
    {
      if (MapManager.mapId == 158)
      {
        if (!hasBossNearby() && boss2Started)
        {
          boss2Done = true;
          Sleeper.sleep(250L);
          return;
        }
        if ((!boss2Started) && (!hasBossNearby()))
        {
          castSkillAt(200, -1);
          return;
        }
        if (hasBossNearby())
        {
          boss2Started = true;
          pickUpNearestDrop();
          return;
        }
      }
      else
      {
        super.handleZoneRemap(158, -2, -1, -1);
        return;
      }
    }
    else if ((boss1Done) && (boss2Done) && (!boss3Done))
    {
      if (MapManager.mapId == 159)
      {
        if (boss3Started && !hasBossNearby())
        {
          boss3Done = true;
          Sleeper.sleep(250L);
          return;
        }
        if ((!boss3Started) && (!hasBossNearby()))
        {
          // Outside the window the third boss is cast for as usual. The window covers the whole
          // startZone hour plus the next hour up to endMinute: with startZone 23 and endMinute 10,
          // it runs from 23:00 to 00:09.
          if ((hour != BossSchedule.startZone)
              && ((hour != (BossSchedule.startZone + 1) % 24) || (min >= BossSchedule.endMinute)))
          {
            castSkillAt(198, -1);
          }
          else
          {
            // Inside the window, progress below 61 keeps casting. From 61 up, at most once every
            // 30 seconds, the finish message is shown and applyPendingDelay and rotateZone run.
            if (PlayerState.progress < 61)
            {
              castSkillAt(198, -1);
              return;
            }
            if (System.currentTimeMillis() - lastBossTime >= 30000L)
            {
              GameClient.showMessage("Xong 3 boss!!");
              lastBossTime = System.currentTimeMillis();
              applyPendingDelay();
              rotateZone();
            }
          }
        }
        // Also reached after the window branch, since only the progress-below-61 case returns
        // early.
        if (hasBossNearby())
        {
          boss3Started = true;
          pickUpNearestDrop();
          return;
        }
      }
      else
      {
        super.handleZoneRemap(159, -2, -1, -1);
        return;
      }
    }
    else if ((boss1Done) && (boss2Done) && (boss3Done))
    {
      // Once all three stages are done, the player is routed back to the boss maps and rotation
      // runs at most once every 30 seconds.
      if ((MapManager.mapId != 157) && (MapManager.mapId != 158) && (MapManager.mapId != 159))
      {
        super.handleZoneRemap(157, -2, -1, -1);
        return;
      }
      if (System.currentTimeMillis() - lastBossTime >= 30000L)
      {
        GameClient.showMessage("Xong 3 boss");
        lastBossTime = System.currentTimeMillis();
        applyPendingDelay();
        rotateZone();
        return;
      }
    }
  }
  
  /**
   * Fires only while bossWaiting is set and bossFinished is not, at exactly minute 1 of the hour
   * after startZone on the Vietnam clock. It then sends a skill-target packet naming only the
   * player with mode 2, clears bossWaiting and stops everything, so it fires once per wait.
   */
  public static void applyPendingDelay()
  {
    int hour = getVietnamCalendarField(Calendar.HOUR_OF_DAY);
    int min = getVietnamCalendarField(Calendar.MINUTE);
    if (bossWaiting && (!bossFinished) && (hour == (BossSchedule.startZone + 1) % 24)
        && (min == 1))
    {
      SyncVector players = new SyncVector();
      players.addElement(PlayerState.current());
      ActionSender.getInstance().sendSkillTargets(new SyncVector(), players, 2);
      bossWaiting = false;
      GameClient.stopAll();
    }
  }
  
  /**
   * Runs only when bossFinished is set and bossWaiting is not: it stops the client, waits one
   * second, starts the relogin path, and clears bossFinished so it fires once.
   */
  public static void rotateZone()
  {
    if (bossFinished && !bossWaiting)
    {
      GameClient.stopAll();
      Sleeper.sleep(1000L);
      ReloginThread.onDisconnect();
      bossFinished = false;
    }
  }
  
  /**
   * True when any item drop has a sprite of type 19; the boss stages treat this as the sign of a
   * boss.
   */
  public static boolean hasBossNearby()
  {
    for (int i = 0; i < ActorList.itemDrops.size(); i++)
    {
      Tween drop = (Tween) ActorList.itemDrops.elementAt(i);
      if (drop.sprite.type == 19)
        return true;
    }
    return false;
  }
  
  /**
   * Sends one pickup for the nearest qualifying drop strictly closer than 115. A drop qualifies if
   * it is a target item, or item 218 for job 1, and if more than two slots are free, it is type
   * 19, or it is special and already held.
   */
  public static void pickUpNearestDrop()
  {
    int minDist = 115;
    Tween closest = null;
    PlayerState p = PlayerState.current();
    for (int i = 0; i < ActorList.itemDrops.size(); i++)
    {
      Tween drop = (Tween) ActorList.itemDrops.elementAt(i);
      int dist = approxDistance(p.x, p.y, drop.targetX, drop.targetY);
      if (minDist != -1 && dist >= minDist)
        continue;
      if (!GameClient.isTargetItem(drop.sprite) && (p.job.jobId != 1 || drop.sprite.id != 218))
        continue;
      if (GameClient.freeSlots() > 2 || drop.sprite.type == 19
          || (drop.sprite.isSpecial && GameClient.hasItem(drop.sprite.id)))
      {
        minDist = dist;
        closest = drop;
      }
    }
    if (closest != null)
      ActionSender.getInstance().sendPickup(closest.id);
  }
  
  // Integer square root of the squared distance, by Newton iteration
  public static int approxDistance(int ax, int ay, int bx, int by)
  {
    // Example: (0,0) to (3,4) gives 25, and the estimates run 13, 6, 5, stopping at 5.
    int val = (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
    if (val <= 0)
      return 0;
    int result = (val + 1) / 2;
    int seed = 0;
    while (true)
    {
      seed = result;
      result = seed / 2 + val / (seed << 1);
      // Stops when two estimates differ by at most 1, so the result can be one above the true
      // root's floor: 8 gives 4, then 3, while the root is about 2.83.
      if (Math.abs(seed - result) > 1)
        continue;
      break;
    }
    return result;
  }
  
  /**
   * The label is followed by the level's zone name, which is empty below level 30.
   */
  public String toString()
  {
    return new StringBuffer().append("Auto hang \u0111\u1ed9ng ").append(getZoneLabel())
        .toString();
  }
}
