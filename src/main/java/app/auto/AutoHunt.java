/*
 * Drives an automatic hunting loop whose destination map is chosen from the player's level
 * bracket. Each runTick hunts on that map, travels there, or hands off to a three-stage boss run
 * when the bracket maps to 157. A short-lived resume record ties the methods together:
 * rememberTarget stores the monster being fought, saveResumeState arms it when the player goes
 * inactive, and findResumeTarget re-aims at the same spawn after return. The public static flags
 * hold boss-stage progress and pending summon/release work, so they are shared by every instance
 * and can be changed from outside.
 */
package app.auto;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt extends BotTask {
    public static boolean stageOneDone;
    public static boolean stageTwoDone;
    public static boolean stageThreeDone;
    public static boolean engaged157;
    public static boolean engaged158;
    public static boolean engaged159;
    public static boolean summonPending;
    public static boolean releasePending;
    public static boolean resetFlag;

    /**
     * Resume record; map and zone use -1 when nothing is stored, and clearResumeState returns
     * every field here to its empty value.
     */
    private int resumeMap = -1;
    private int resumeZone = -1;
    private int resumeX;
    private int resumeY;
    private int resumeSlot = -1;
    private boolean resumeBoss;
    private long resumeSavedAt;
    private long resumeStartTime;
    private boolean resumeActive;
    private boolean resumeSaveDone;

    private long lastActionTime2;

    /**
     * Parallel tables indexed by levelBracketIndex; for example, level 45 falls in 40..49 at index
     * 1, giving map 94 and label "45".
     */
    private static final int[] levelMins = new int[]{30, 40, 50, 60, 70, 90};
    private static final int[] levelMaxs = new int[]{39, 49, 59, 69, 89, Integer.MAX_VALUE};
    private static final int[] mapIds = new int[]{91, 94, 105, 114, 125, 157};
    private static final String[] levelLabels = new String[]{"35", "45", "55", "65", "75", "95"};

    /**
     * Returns the first bracket whose inclusive range holds the current level, or -1 for levels
     * below 30, which makes mapForLevel give -1 and levelLabel give "".
     */
    private static int levelBracketIndex() {
        int i = PlayerState.current().level;
        for (int j = 0; j < levelMins.length; j++) {
            if (i >= levelMins[j] && i <= levelMaxs[j]) {
                return j;
            }
        }
        return -1;
    }

	public static int mapForLevel() {
        int i = levelBracketIndex();
        return i < 0 ? -1 : mapIds[i];
    }

    /**
     * field is a java.util.Calendar constant; runBossSequence and applyZoneLock pass 11
     * (HOUR_OF_DAY) and 12 (MINUTE).
     */
    public static int getVietnamCalendarField(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return calendar.get(field);
    }

    public static String levelLabel() {
        int i = levelBracketIndex();
        return i < 0 ? "" : levelLabels[i];
    }

    /**
     * Starts a fresh round: retargets the level map, clears all six boss-stage flags, and discards
     * any resume record.
     */
    public void resetWithCooldown() {
        super.beginRound();
        targetZone = mapForLevel();
        debugLog = GameMap.isChainMap(mapForLevel());
        currentZone = -2;
        stageOneDone = false;
        stageTwoDone = false;
        stageThreeDone = false;
        engaged157 = false;
        engaged158 = false;
        engaged159 = false;
        if (resetFlag) {
            resetFlag = false;
        }
        clearResumeState();
    }

    private boolean isNotSpecialZone() {
        return mapForLevel() != 157;
    }

    /**
     * Records the target only outside the 157 path, when no resume is already armed, the monster
     * is alive with state other than 0 or 1, and the current map is a chain map.
     */
    void rememberTarget(ItemEntry2 itemEntry2) {
        if (!isNotSpecialZone() || resumeActive || itemEntry2 == null || itemEntry2.hp <= 0 || itemEntry2.state == 0 || itemEntry2.state == 1 || !GameMap.isChainMap(GameMap.currentMapId)) {
            return;
        }
        resumeMap = GameMap.currentMapId;
        resumeZone = GameMap.borderStyleA;
        resumeX = itemEntry2.x;
        resumeY = itemEntry2.y;
        resumeSlot = itemEntry2.spawn;
        resumeBoss = itemEntry2.boss;
        resumeSavedAt = System.currentTimeMillis();
    }

    /**
     * resumeSaveDone limits this to one attempt per inactive stretch, because runTick clears it
     * only while the player is active; the record is armed only if it was stored at most 15 s ago
     * on the same map and zone.
     */
    private void saveResumeState() {
        if (resumeSaveDone) {
            return;
        }
        resumeSaveDone = true;
        long l = System.currentTimeMillis();
        if (!isNotSpecialZone() || !GameMap.isChainMap(GameMap.currentMapId) || resumeSavedAt <= 0L || l - resumeSavedAt > 15000L || resumeMap != GameMap.currentMapId || resumeZone != GameMap.borderStyleA) {
            return;
        }
        resumeActive = true;
        resumeStartTime = l;
        System.out.println(new StringBuffer().append("[HD-RESUME] SAVE map=").append(resumeMap).append(" khu=").append(resumeZone).append(" xy=(").append(resumeX).append(",").append(resumeY).append(") s=").append(resumeSlot).append(" boss=").append(resumeBoss).toString());
    }

    void onMapChanged(int i, int i2) {
        PlayerState playerState = PlayerState.current();
        if (playerState != null && isNotSpecialZone() && BotTask.isInactive(playerState) && i != GameMap.currentMapId) {
            saveResumeState();
        }
    }

    /**
     * Armed records expire 45 s after arming; among monsters with the stored spawn slot and boss
     * flag inside a 180 by 100 box around the stored point, the one with the smallest larger-axis
     * offset wins (dx 30, dy 50 scores 50).
     */
    private ItemEntry2 findResumeTarget() {
        if (!isNotSpecialZone() || !resumeActive) {
            return null;
        }
        if (System.currentTimeMillis() - resumeStartTime > 45000L) {
            clearResume("qua-han");
            return null;
        }
        if (GameMap.currentMapId != resumeMap || GameMap.borderStyleA != resumeZone) {
            return null;
        }
        if (Game2.monsters.size() == 0) {
            return null;
        }
        ItemEntry2 item = null;
        int j = -1;
        for (int i = 0; i < Game2.monsters.size(); i++) {
            ItemEntry2 item2 = (ItemEntry2) Game2.monsters.elementAt(i);
            // Non-boss candidates are also skipped when MonsterFilter.accept returns true for
            // them.
            if (item2 == null || item2.hp <= 0 || item2.state == 0 || item2.state == 1 || item2.boss != resumeBoss || item2.spawn != resumeSlot || !resumeBoss && MonsterFilter.accept(item2)) {
                continue;
            }
            int k = Math.abs(item2.x - resumeX);
            int l = Math.abs(item2.y - resumeY);
            if (k > 180 || l > 100) {
                continue;
            }
            int i1 = k > l ? k : l;
            if (item == null || i1 < j) {
                item = item2;
                j = i1;
            }
        }
        // A miss also wipes the record, so later ticks fall back to ordinary castSkill.
        if (item == null) {
            System.out.println(new StringBuffer().append("[HD-RESUME] MISS map=").append(GameMap.currentMapId).append(" khu=").append(GameMap.borderStyleA).append(" xy=(").append(resumeX).append(",").append(resumeY).append(") s=").append(resumeSlot).toString());
            clearResume("quai-cu-khong-con");
            return null;
        }
        System.out.println(new StringBuffer().append("[HD-RESUME] HIT map=").append(GameMap.currentMapId).append(" khu=").append(GameMap.borderStyleA).append(" target=M").append(item.monsterId).append("/S").append(item.spawn).append(" at=(").append(item.x).append(",").append(item.y).append(")").toString());
        return item;
    }

    private void clearResumeOnAttack() {
        if (!resumeActive) {
            return;
        }
        resumeActive = false;
        resumeStartTime = 0L;
        System.out.println("[HD-RESUME] CLEAR reason=da-gui-don-danh");
    }

    private void clearResume(String reason) {
        if (resumeActive) {
            System.out.println(new StringBuffer().append("[HD-RESUME] CLEAR reason=").append(reason).toString());
        }
        clearResumeState();
    }

    private void clearResumeState() {
        resumeMap = -1;
        resumeZone = -1;
        resumeX = 0;
        resumeY = 0;
        resumeSlot = -1;
        resumeBoss = false;
        resumeSavedAt = 0L;
        resumeStartTime = 0L;
        resumeActive = false;
        resumeSaveDone = false;
    }

    @Override
    protected void runTick() {
        PlayerState playerState = PlayerState.current();
        // While inactive the tick only tries to arm the resume record and advances zone state.
        if (BotTask.isInactive(playerState)) {
            saveResumeState();
            BotTask.tickZoneState(false);
            return;
        }
        // Re-enables saveResumeState for the next inactive stretch.
        resumeSaveDone = false;
        if (Game2.players.size() > 1) {
            Downloader.instance().flush();
        }
        if (mapForLevel() == 157) {
            runBossSequence();
            return;
        }
        if (GameMap.currentMapId == targetZone) {
            int i = isNearMonsterBlocked(PlayerState.attackRange, PlayerState.attackX, PlayerState.attackY);
            ItemEntry2 item = findResumeTarget();
            if (item != null) {
                // The resume record is dropped only when the last-target time moved forward,
                // showing an attack was actually sent; otherwise the next tick retries the same
                // target.
                long l = getLastTargetTime();
                castSkillOnTarget(-1, i, item);
                if (getLastTargetTime() > l) {
                    clearResumeOnAttack();
                }
            } else {
                castSkill(-1, i);
            }
            return;
        }
        handleRemap(targetZone, currentZone, -1, -1);
    }

    /**
     * The three stages move through maps 157, 158 and 159 in order; each stage marks itself done
     * when it had engaged a boss and none is left, calls castSkill with its own argument while no
     * boss has appeared, and attacks once one is present.
     */
    private void runBossSequence() {
        int i = getVietnamCalendarField(11);
        int j = getVietnamCalendarField(12);
        // When back on a boss map with progress 0, any leftover flags are cleared so the sequence
        // restarts at stage one.
        if ((GameMap.currentMapId == 157 || GameMap.currentMapId == 158 || GameMap.currentMapId == 159) && PlayerState.progress == 0 && (stageOneDone || stageTwoDone || stageThreeDone || engaged157 || engaged158 || engaged159)) {
            stageOneDone = false;
            stageTwoDone = false;
            stageThreeDone = false;
            engaged157 = false;
            engaged158 = false;
            engaged159 = false;
            targetZone = 157;
        }
        if (!stageOneDone && !stageTwoDone && !stageThreeDone) {
            if (GameMap.currentMapId == 157) {
                if (!hasBossMonster() && engaged157) {
                    stageOneDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!engaged157 && !hasBossMonster()) {
                    castSkill(199, -1);
                    return;
                }
                if (hasBossMonster()) {
                    engaged157 = true;
                    attackNearestMonster();
                    return;
                }
            } else {
                handleRemap(157, -2, -1, -1);
            }
        } else if (stageOneDone && !stageTwoDone && !stageThreeDone) {
            if (GameMap.currentMapId == 158) {
                if (!hasBossMonster() && engaged158) {
                    stageTwoDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!engaged158 && !hasBossMonster()) {
                    castSkill(200, -1);
                    return;
                }
                if (hasBossMonster()) {
                    engaged158 = true;
                    attackNearestMonster();
                    return;
                }
            } else {
                handleRemap(158, -2, -1, -1);
            }
        } else if (stageOneDone && stageTwoDone && !stageThreeDone) {
            if (GameMap.currentMapId == 159) {
                if (engaged159 && !hasBossMonster()) {
                    stageThreeDone = true;
                    Sleeper.sleep(250L);
                    return;
                }
                if (!engaged159 && !hasBossMonster()) {
                    // The window is the whole boss hour plus the next hour before bossMinute; with
                    // bossHour 23 the next hour is (23+1)%24 = 0, so the window crosses midnight.
                    if (i == BossSchedule.bossHour || i == (BossSchedule.bossHour + 1) % 24 && j < BossSchedule.bossMinute) {
                        if (PlayerState.progress >= 61) {
                            // Announcement, lock and release run at most once per 30 s; without a
                            // return here the tick continues to the boss check below.
                            if (System.currentTimeMillis() - lastActionTime2 >= 30000L) {
                                BotSettings.announce("Xong 3 boss!!");
                                lastActionTime2 = System.currentTimeMillis();
                                applyZoneLock();
                                rotateSpawns();
                            }
                        } else {
                            castSkill(198, -1);
                            return;
                        }
                    } else {
                        castSkill(198, -1);
                    }
                }
                if (hasBossMonster()) {
                    engaged159 = true;
                    attackNearestMonster();
                    return;
                }
            } else {
                handleRemap(159, -2, -1, -1);
                return;
            }
        } else if (stageOneDone && stageTwoDone && stageThreeDone) {
            // After all three stages, the player is sent back to 157 if it has left the boss maps,
            // and otherwise the throttled finish work runs.
            if (GameMap.currentMapId != 157 && GameMap.currentMapId != 158 && GameMap.currentMapId != 159) {
                handleRemap(157, -2, -1, -1);
            } else if (System.currentTimeMillis() - lastActionTime2 >= 30000L) {
                BotSettings.announce("Xong 3 boss");
                lastActionTime2 = System.currentTimeMillis();
                applyZoneLock();
                rotateSpawns();
            }
        }
    }

    /**
     * Acts only during minute 1 of the hour after bossHour, and only while a summon is pending
     * without a pending release; it sends an empty group and a group holding just the current
     * player, then clears the summon.
     */
    public static void applyZoneLock() {
        int i = getVietnamCalendarField(11);
        int j = getVietnamCalendarField(12);
        if (summonPending && !releasePending && i == (BossSchedule.bossHour + 1) % 24 && j == 1) {
            SyncVector selfGroup = new SyncVector();
            selfGroup.addElement((PlayerState.current()));
            SyncVector emptyGroup = new SyncVector();
            Downloader.instance().sendGroup(emptyGroup, selfGroup, 2);
            summonPending = false;
            BotSettings.clearSummon();
        }
    }

    /**
     * Runs only when a release is pending and no summon is; the summon is cleared and a one-second
     * pause precedes the reconnect handler.
     */
    public static void rotateSpawns() {
        if (releasePending && !summonPending) {
            BotSettings.clearSummon();
            Sleeper.sleep(1000L);
            ReloginTask.onDisconnect();
            releasePending = false;
        }
    }

    /**
     * Scans the drops list, not the monster list, for a sprite of kind 19.
     */
    public static boolean hasBossMonster() {
        for (int i = 0; i < Game2.drops.size(); i++) {
            if (((Movement) Game2.drops.elementAt(i)).sprite.kind == 19) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the nearest drop closer than 115 that is wanted (or id 218 at equip tier 1) and passes
     * the potion/kind/pickable test, then sends one pick request for its type.
     */
    public static void attackNearestMonster() {
        int i = 115;
        Movement drop = null;
        PlayerState pr = PlayerState.current();
        for (int j = 0; j < Game2.drops.size(); j++) {
            Movement drop2 = (Movement) Game2.drops.elementAt(j);
            int k = distanceBetween(pr.posX, pr.posY, drop2.x, drop2.y);
            if ((i == -1 || k < i) && (BotSettings.isWanted(drop2.sprite) || pr.equip.tier == 1 && drop2.sprite.id == 218) && (BotSettings.potionCount() > 2 || drop2.sprite.kind == 19 || drop2.sprite.special && BotSettings.isPickable(drop2.sprite.id))) {
                i = k;
                drop = drop2;
            }
        }
        if (drop != null) {
            Downloader.instance().pickItem(drop.type);
        }
    }

    // Integer square root of the squared distance, by Newton iteration.
    public static int distanceBetween(int i, int j, int k, int l) {
        // For a squared distance of 25 the estimate starts at 13, then goes to 6 and then 5; the
        // gap of 1 stops the loop and 5 is returned.
        int i2 = (i - k) * (i - k) + (j - l) * (j - l);
        if (i2 <= 0) {
            return 0;
        }
        int j2 = (i2 + 1) / 2;
        int k2;
        do {
            k2 = j2;
            j2 = j2 / 2 + i2 / (j2 << 1);
        } while (Math.abs(k2 - j2) > 1);
        return j2;
    }

    public String toString() {
        return new StringBuffer().append("Auto hang \u0111\u1ed9ng ").append(levelLabel()).toString();
    }
}
