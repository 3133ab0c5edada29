/*
 * Drives an automated fighter for the game client: concrete subclasses implement runTick and call
 * the shared helpers here to pick a monster or player, walk to it, choose a skill and send the
 * cast through ActionSender. Monster choice runs through pickTarget and useSkills, filtered by
 * template id, a kind bit mask and MonsterFilter, by queued attackQueue entries that block nearby
 * points, and by how close players in hostilePlayers stand; player fights go through runAutoAction
 * and runAssistLogic. Zone changes are gated by a cooldown built from the last zone change, the
 * last teleport, GameClient.nextActionTime and ZoneDelay. switchZone retries a chosen zone up to
 * five times before falling back to the least crowded one. Most state is static, so every bot
 * instance shares the target queues, the skill target lists, the pending skill, the lock and the
 * zone timers, and resetState clears the per-run part of it.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class CombatBot {

    /**
     * When true, shouldFollowParty can hold, useSkills takes the first party member as leader, and
     * switchToEmptierZone only moves for the followed character; resetState sets it back to false.
     */
    public boolean attacking;
    public boolean zoneRotation;
    /**
     * Both zones are -1 after resetState. pickTarget sets homeZone to a teleport tile from
     * MapManager.nextTeleportTile when nothing is found on the home map, and isOnHomeMap tests it;
     * targetZone holds the zone a switch reached, or the current zone when a switch stops early.
     */
    public int homeZone;
    public int targetZone;

    /**
     * Static, so all bots share the default skill; resetState sets it to the player's basic skill
     * before the skill settings form runs, and a null value makes runAutoAction return early.
     */
    public static Skill pendingSkill;

    /**
     * Player position after the last successful approach in moveAndAttack; pickTarget sets both to
     * -1 when it resets the home tile.
     */
    public int posX;
    public int posY;
    /**
     * Position to step back to: moveAndAttack copies the old posX/posY here and cycleAndAttack
     * stores the player position before moving; useSkills walks back to it after a dodge that left
     * no target, and only when both values are positive.
     */
    private int prevX;
    private int prevY;

    public CombatBot nextBot;

    /**
     * Scratch lists rebuilt for each area cast by useSkills, runAutoAction and runAssistLogic;
     * sendAreaAttack later reads whatever they still hold, so one bot's cast overwrites another's.
     */
    public static SyncVector skillTargets = new SyncVector();
    public static SyncVector skillAllies = new SyncVector();
    /**
     * Drops chosen for one collectDrops pass; emptied at the start of every pass.
     */
    public static SyncVector pendingDrops = new SyncVector();

    // Cho hoi sinh truoc khi doi khu (khi party co thanh vien job 6 con song).
    // respawnWaiting: dang cho (toi da 2 giay).
    // respawnReady: het thoi gian cho -> beginZoneMove.
    private static boolean respawnWaiting = false;
    private static long respawnWaitStart = 0;
    private static boolean respawnReady = false;
    // Thoi diem goi beginZoneMove gan nhat; khong goi lai trong 3 giay.
    private static long zoneMoveStamp = 0;

    /**
     * Monsters queued by queueTarget, each at most once. isTargetBlocked removes entries whose
     * kind is 0, whose hp is 0 or less or whose status is 0; findQueuedTarget and the sweep in
     * useSkills pick from it, and zone moves and resets empty it.
     */
    public static SyncVector attackQueue = new SyncVector();
    /**
     * Players kept by trackPlayer: those with role 3 or whose partyId equals the player's own id.
     * isPlayerBlockingAt measures distances against this list.
     */
    public static SyncVector hostilePlayers = new SyncVector();

    /**
     * Time of the last area cast in useSkills. A target is replaced once this is more than 5 s
     * old, and pickTarget waits 1 s past it before rotating zones or resetting the home tile.
     */
    protected long lastTargetTime = 0;

    /**
     * Lock state guarded by the class monitor. lockCount is a generation number raised by each
     * fresh start and each stop, so a holder can only read or release the lock whose count it saw.
     */
    private static boolean lockActive = false;
    private static long lockStart = 0;
    private static int lockLevel = 0;
    private static int lockCount = 0;

    /**
     * Opens a lock at the given level. If one is already open, the call only raises a level of 0
     * or less to a positive one, leaving lockStart and lockCount alone. Example: startLock(0) then
     * startLock(3) gives level 3 under the same count, and a later startLock(5) keeps 3.
     */
    public static synchronized void startLock(int level) {
        if (lockActive) {
            if (lockLevel <= 0 && level > 0) {
                lockLevel = level;
            }
            return;
        }
        lockActive = true;
        lockStart = System.currentTimeMillis();
        lockLevel = level;
        lockCount++;
    }

    /**
     * Closes the lock and raises lockCount even when nothing was open, which makes any count
     * captured earlier stale.
     */
    public static synchronized void stopLock() {
        lockActive = false;
        lockStart = 0;
        lockLevel = 0;
        lockCount++;
    }

    /**
     * Returns -1 while no lock is open; otherwise the count a caller passes back to the getters
     * and to tryReleaseLock.
     */
    public static synchronized int getLockCount() {
        return lockActive ? lockCount : -1;
    }

    /**
     * Both getters return 0 when the lock is closed or has been restarted since expectedCount was
     * read, so a stale holder sees no start time and no level.
     */
    public static synchronized long getLockStart(int expectedCount) {
        return lockActive && lockCount == expectedCount ? lockStart : 0;
    }

    public static synchronized int getLockLevel(int expectedCount) {
        return lockActive && lockCount == expectedCount ? lockLevel : 0;
    }

    /**
     * Compare-and-stop on the generation number. Example: a start gives count 1 and a holder keeps
     * 1; another thread stops and restarts, making it 3; tryReleaseLock(1) then returns false and
     * the new lock stays open.
     */
    public static synchronized boolean tryReleaseLock(int expectedCount) {
        if (lockActive && lockCount == expectedCount) {
            stopLock();
            return true;
        }
        return false;
    }

    /**
     * Snapshots of the player's subZone and sequence taken in resetState, with lastCycleTime set
     * to the reset moment.
     */
    public int playerSubZone;
    public long playerSequence;
    public long lastCycleTime;
    /**
     * Throttle stamp for walking toward a player target: 300 ms in runAutoAction,
     * GameClient.retargetIntervalMs in runAssistLogic.
     */
    private long lastMoveTime;
    /**
     * Zone timing shared across threads; the cooldown is counted from the later of
     * lastZoneChangeTime and lastTeleportTime, and zoneChanging cuts the base wait to 5 s.
     */
    public static volatile long lastZoneChangeTime = 0;
    public static volatile boolean zoneChanging = false;
    /**
     * Set right after each sendZoneChange in switchZone and switchToEmptierZone.
     */
    private static long lastTeleportTime = 0;
    /**
     * Previous area cast time, read and updated only while DebugLog2.logMob is on, to log the real
     * interval between casts.
     */
    private static long lastRadonCastTime = 0;
    /**
     * Command byte and reader filled by setCommand and setInputData; handleCommand reads both, so
     * the setters have to run before it.
     */
    private byte commandType;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream dataInput;
    /**
     * Set when runAutoAction switches the role to 3 for a PK-listed target; once no target is held
     * the role goes back to 0 and the flag clears.
     */
    private boolean zoneRequested;
    /**
     * Throttle for the item-257 use in runAssistLogic, 1.5 s apart.
     */
    private long lastAssistTime;
    /**
     * Wall-clock time before which no zone change is allowed; applyPendingDelay only ever moves it
     * later.
     */
    private static long zoneCooldownUntil = 0;

    public final void setCommand(byte cmd) {
        commandType = cmd;
    }

    /**
     * Wraps the whole buffer, so handleCommand reads from its first byte.
     */
    public final void setInputData(byte[] buffer) {
        inputBuffer = new ByteArrayInputStream(buffer);
        dataInput = new DataInputStream(inputBuffer);
    }

    /**
     * For commands 4, 60 and 61, reads a player id and, only when it matches the current player,
     * takes one value from EventQueue and subtracts it from cooldownLeft, clamped at 0; a value of
     * 0 or less changes nothing. Example: cooldownLeft 300 and a polled 500 give 0. A read
     * failure, such as a buffer shorter than 4 bytes, is swallowed.
     */
    protected final void handleCommand() {
        try {
            switch (commandType) {
                case 4:
                case 60:
                case 61:
                    if (PlayerState.current().id == dataInput.readInt()) {
                        int value = EventQueue.poll();
                        if (value > 0) {
                            PlayerState me = PlayerState.current();
                            me.cooldownLeft -= value;
                            if (me.cooldownLeft < 0) {
                                me.cooldownLeft = 0;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prepares a fresh run: logs the start, clears zones and the shared list and cycle indexes,
     * restores the default skill, snapshots the player, closes the lock and the zone-wait state,
     * and calls onReset last so subclasses start from cleared fields. ReviveBuffTask skips the
     * skill settings form. listIndex -1 makes the first useSkills call a cycleAndAttack pass when
     * listed monster points are used.
     */
    public void resetState() {
        DebugTraceLog.logAutoStart(this);
        GameClient.stateCounter++;
        homeZone = -1;
        targetZone = -1;
        nextBot = null;
        pendingSkill = PlayerState.current().basicSkill;
        if (!(this instanceof ReviveBuffTask)) {
            SkillSettingsForm.applySkillSettings();
        }

        GameClient.listIndex = -1;
        GameClient.cycleIndex = 0;
        playerSubZone = PlayerState.current().subZone;
        playerSequence = PlayerState.current().sequence;
        lastCycleTime = System.currentTimeMillis();

        stopLock();
        clearZoneLock();

        attacking = false;
        onReset();
    }

    /**
     * Hook for subclasses; resetState calls it after all shared state is cleared.
     */
    protected void onReset() {
    }

    /**
     * Builds the kind mask read by the monster finders: bit 1 admits kind 0, bit 2 kind 1 and bit
     * 4 kind 2 in matchesTargetFilter. On the home map it returns -1, which matchesTargetFilter
     * accepts for every kind and which turns isTargetBlocked off, since -1 & 6 is 6. Example:
     * false, true, true gives 6.
     */
    public final int buildFlags(boolean onCooldown, boolean inScreen, boolean targetLocked) {
        if (isOnHomeMap()) {
            return -1;
        }
        int val = 0;
        if (onCooldown) {
            val = 1;
        }
        if (inScreen) {
            val |= 2;
        }
        if (targetLocked) {
            val |= 4;
        }
        return val;
    }

    /**
     * Queues a monster for sweeping. Important monsters always qualify; others need a nonzero
     * status, a kind other than 3 and a maxHp different from the template's baseHp. A
     * non-important kind 0 monster is reclassified by ratio: 10 times baseHp becomes kind 1, 100
     * times or template 89 becomes kind 2, anything else is not queued. Example: baseHp 400 and
     * maxHp 4000 sets kind 1. The new kind is written into the monster object.
     */
    public static void queueTarget(BuffState target) {
        if (target.important || target.status != 0 && target.kind != 3 && target.maxHp != target.getTemplate().baseHp) {
            if (!target.important && target.kind == 0) {
                if (target.maxHp == 10 * target.getTemplate().baseHp) {
                    target.kind = 1;
                } else {
                    if (target.maxHp != 100 * target.getTemplate().baseHp && target.templateId != 89) {
                        return;
                    }
                    target.kind = 2;
                }
            }
            if (!attackQueue.contains(target)) {
                attackQueue.addElement(target);
            }
        }
    }

    public static void removeTarget(BuffState target) {
        attackQueue.removeElement(target);
    }

    public static void clearTargets() {
        attackQueue.removeAllElements();
    }

    /**
     * Keeps hostilePlayers in step with each player's role and partyId: added when the role is 3
     * or the partyId matches the player's own id, removed when neither holds any more. The
     * player's own entry is never added.
     */
    public static void trackPlayer(PlayerState player) {
        if (player != PlayerState.current()) {
            if (hostilePlayers.contains(player)) {
                if (player.role != 3 && player.partyId != PlayerState.current().id) {
                    hostilePlayers.removeElement(player);
                }
            } else if (player.role == 3 || player.partyId == PlayerState.current().id) {
                hostilePlayers.addElement(player);
            }
        }
    }

    public static void clearPlayers() {
        hostilePlayers.removeAllElements();
    }

    protected static boolean isSelfDeadOrIdle() {
        return isDeadOrIdle(PlayerState.current());
    }

    /**
     * Status 14 or 5 counts the same as hp of 0 or less.
     */
    public static boolean isDeadOrIdle(PlayerState player) {
        return player.hp <= 0 || player.status == 14 || player.status == 5;
    }

    public int getHomeZone() {
        return homeZone;
    }

    public int getTargetZone() {
        return targetZone;
    }

    /**
     * Decided by MapManager.isTeleportTile on homeZone, not on the current map id.
     */
    public boolean isOnHomeMap() {
        return MapManager.isTeleportTile(getHomeZone());
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * True only for an AutoMassacre run past its resumeChecked step that is attacking, in a
     * non-empty party, and not the party leader.
     */
    public boolean shouldFollowParty() {
        return this instanceof AutoMassacre && ((AutoMassacre) this).resumeChecked && attacking && PlayerState.inParty
                && ActorList.party.size() > 0 && !isPartyLeaderSelf();
    }

    public long getLastTargetTime() {
        return lastTargetTime;
    }

    /**
     * Returns the party leader's current monster so a follower attacks the same one. The leader is
     * the first party entry; the monster is returned only if the leader is alive, the monster is
     * alive with status other than 0 or 1, and the same object is still in ActorList.monsters, so
     * a reference from a previous map gives null.
     */
    protected BuffState findPartyTarget() {
        if (!shouldFollowParty()) {
            return null;
        }
        if (ActorList.party.size() == 0) {
            return null;
        }
        PlayerState leader = ((PartyMember) ActorList.party.firstElement()).player;
        if (leader == null || leader.hp <= 0) {
            return null;
        }
        BuffState leaderTarget = leader.targetMonster;
        if (leaderTarget == null || leaderTarget.hp <= 0 || leaderTarget.status == 0 || leaderTarget.status == 1) {
            return null;
        }
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            if (ActorList.monsters.elementAt(i) == leaderTarget) {
                return leaderTarget;
            }
        }
        return null;
    }

    /**
     * Returns the first queued monster, in queue order, that is alive, unblocked, matching
     * templateId, not filtered, and of a kind the mask allows: kind 1 needs bit 2 and kind 2 needs
     * bit 4, so other kinds are never returned. Returns null when sweeping is off or on the home
     * map.
     */
    protected final BuffState findQueuedTarget(int templateId, int filterFlags) {
        if (!PlayerState.sweepEnabled || isOnHomeMap()) {
            return null;
        }
        boolean siege = (filterFlags & 2) != 0;
        boolean army = (filterFlags & 4) != 0;
        int qi = 0;
        // isTargetBlocked removes dead entries from this same queue, so size() is read again on
        // each pass.
        while (qi < attackQueue.size()) {
            BuffState m = (BuffState) attackQueue.elementAt(qi);
            if (m.hp <= 0 || m.status == 0 || m.status == 1) {
                qi++;
                continue;
            }
            if (isTargetBlocked(filterFlags, m.x, m.y) || isPlayerBlockingAt(m.x, m.y)) {
                qi++;
                continue;
            }
            if (!matchesMonsterId(m, templateId) || !(siege && m.kind == 1 || army && m.kind == 2) || MonsterFilter.isFiltered(m)) {
                qi++;
                continue;
            }
            return m;
        }
        return null;
    }

    /**
     * Nearest eligible monster inside a rangeX by rangeY box around (x, y), measured by the larger
     * of the two axis distances. Example: one monster at dx 30, dy 80 and another at dx 60, dy 10
     * score 80 and 60, so the second wins; on equal scores the earlier list entry stays.
     */
    protected final BuffState findNearestMonster(int x, int y, int templateId, int filterFlags, int rangeX, int rangeY) {
        BuffState best = null;
        int bestDist = -1;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            if (m == null || m.hp <= 0 || m.status == 0 || m.status == 1) {
                continue;
            }
            if (!matchesMonsterId(m, templateId) || !matchesTargetFilter(m.kind, filterFlags) || MonsterFilter.isFiltered(m)) {
                continue;
            }
            if (isTargetBlocked(filterFlags, m.x, m.y) || isPlayerBlockingAt(m.x, m.y)) {
                continue;
            }
            int dx = Math.abs(m.x - x);
            int dy = Math.abs(m.y - y);
            if (dx <= rangeX && dy <= rangeY) {
                int dist = dx > dy ? dx : dy;
                if (bestDist < 0 || dist < bestDist) {
                    best = m;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Moves one step toward a map, zone and point per call: a different map triggers goMap, a
     * different zone triggers a switch, and the point is used only when both match. Zone -1 means
     * the first cycle-list entry or the emptiest zone, and any zone below -1 skips switching. A
     * request to leave maps 139 to 148 while standing on one of them goes to returnToSafeSpot
     * instead.
     */
    public void handleZoneRemap(int mapId, int zone, int targetX, int targetY) {
        if (DebugLog2.logMap) DebugLog2.logGeneral("REMAP muon map=" + mapId + " khu=" + zone + " (" + targetX + "," + targetY + ") | dang " + DebugLog2.describePlayer());
        if (mapId >= 139 && mapId <= 148 || MapManager.mapId < 139 || MapManager.mapId > 148) {
            if (MapManager.mapId != mapId) {
                // A failed goMap ends this call for the caller to retry; the 100 ms pause is taken
                // only when mapId is a portal tile.
                if (!MapManager.goMap(mapId)) {
                    if (MapManager.isPortalTile(mapId)) {
                        Sleeper.sleep(100L);
                    }
                    return;
                }
                Sleeper.sleep(100L);
            } else if (MapManager.zoneId != zone) {
                if (zone == -1) {
                    if (GameClient.zoneCycling) {
                        int[] zones = GameClient.zoneCycleList;
                        // Restarts the cycle list at entry 0 so rotateZone continues from there.
                        GameClient.cycleIndex = 0;
                        switchZone(zones[0]);
                    } else {
                        switchToEmptierZone(zone);
                    }
                } else if (zone >= 0) {
                    switchZone(zone);
                }
            } else if (targetX > 0 && targetY > 0) {
                // AutoAttack only walks to the point; other bots look for a monster standing there
                // and approach it, and a null result does nothing.
                if (this instanceof AutoAttack) {
                    PlayerState.moveTo(targetX, targetY);
                    return;
                }
                moveAndAttack(findMonsterAt(targetX, targetY));
            }
        } else {
            returnToSafeSpot();
        }
    }

    /**
     * Without item 37 or 35, steps 400 px sideways from a type-13 player within 400 px (left when
     * it stands beyond x 400, otherwise right) and sends a stop; with either item, walks to the
     * bottom edge of the map. Then waits up to 5 s, returning early once hp reaches 0. Example: a
     * type-13 player at x 900 close by puts the player at x 500.
     */
    protected static void returnToSafeSpot() {
        PlayerState me = PlayerState.current();
        if (!GameClient.hasItem(37) && !GameClient.hasItem(35)) {
            PlayerState player = ActorList.findPlayerByType(13);
            if (player != null && Math.abs(player.x - me.x) <= 400 && Math.abs(player.y - me.y) <= 400) {
                PlayerState.moveTo(player.x > 400 ? player.x - 400 : player.x + 400, player.y);
            }
            ActionSender.getInstance().sendStop();
        } else {
            PlayerState.moveTo(me.x, MapManager.mapPixelHeight);
        }
        long start = System.currentTimeMillis();
        while (me.hp > 0) {
            if (System.currentTimeMillis() - start >= 5000L) {
                return;
            }
            Sleeper.sleep(100L);
        }
    }

    /**
     * True while a respawn wait runs, after one finishes, or once a zone move has been stamped;
     * only clearZoneLock resets all three.
     */
    public static boolean isZoneBusy() {
        return respawnWaiting || respawnReady || zoneMoveStamp != 0;
    }

    public static void clearZoneLock() {
        respawnWaiting = false;
        respawnWaitStart = 0;
        respawnReady = false;
        zoneMoveStamp = 0;
    }

    /**
     * Clears targets, closes the lock and sends a reset at most once per 3 s. The stamp stays set
     * afterwards, so isZoneBusy reports true until clearZoneLock.
     */
    private static void beginZoneMove() {
        long now = System.currentTimeMillis();
        if (zoneMoveStamp != 0 && now - zoneMoveStamp < 3000) {
            return;
        }
        zoneMoveStamp = now;
        attackQueue.removeAllElements();
        stopLock();
        ActionSender.getInstance().sendReset();
    }

    /**
     * Chooses between a round reset, a respawn wait and a plain reset. A pending round reset goes
     * first and sends resetAll. With friendlyPlayer set and a living job-6 party member, the first
     * call starts a 2 s wait and returns, calls inside the window return, the first call after it
     * marks ready, and every call while ready goes to beginZoneMove, whose 3 s guard limits
     * repeats. Otherwise, including friendlyPlayer with no job-6 member alive, the queue and lock
     * are cleared and a reset is sent.
     */
    protected static void processZoneState(boolean friendlyPlayer) {
        PlayerState me = PlayerState.current();
        // Sleeper.paused is set back to false afterwards, not to its earlier value.
        if (GameClient.autoRoundReset && me.resetCounter > 0) {
            attackQueue.removeAllElements();
            stopLock();
            Sleeper.paused = true;
            ActionSender.getInstance().sendResetAll();
            Sleeper.paused = false;
            return;
        }
        if (friendlyPlayer) {
            if (respawnWaiting) {
                if (System.currentTimeMillis() - respawnWaitStart < 2000) {
                    return;
                }
                respawnWaiting = false;
                respawnReady = true;
            } else if (!respawnReady && PlayerState.inParty && ActorList.party.size() > 0) {
                for (int i = 0; i < ActorList.party.size(); i++) {
                    PartyMember member = (PartyMember) ActorList.party.elementAt(i);
                    if (member.id != me.id && member.player != null
                            && member.player.hp > 0
                            && member.player.job.jobId == 6) {
                        GameClient.showMessage("Chờ hồi sinh");
                        respawnWaitStart = System.currentTimeMillis();
                        respawnWaiting = true;
                        return;
                    }
                }
            }
            if (respawnReady) {
                beginZoneMove();
                return;
            }
        }
        attackQueue.removeAllElements();
        stopLock();
        // Other threads' sleeps are held (Sleeper.paused) while the reset is sent and the new map
        // loads, and released at the end.
        Sleeper.paused = true;
        ActionSender.getInstance().sendReset();
        MapManager.waitForMapLoad();
        Sleeper.paused = false;
    }

    /**
     * Takes ZoneDelay.seconds once, setting it back to 0, and moves zoneCooldownUntil later but
     * never earlier. Example: 30 s pending while the cooldown ends in 10 s makes it end in 30 s; 5
     * s pending would leave the 10 s. Multiplying by 1000L keeps the product in long range.
     */
    private static void applyPendingDelay() {
        int seconds = ZoneDelay.seconds;
        if (seconds <= 0) {
            return;
        }
        ZoneDelay.seconds = 0;
        long end = System.currentTimeMillis() + seconds * 1000L;
        if (end > zoneCooldownUntil) {
            zoneCooldownUntil = end;
        }
    }

    /**
     * Milliseconds until a zone change is allowed: the largest of the base cooldown since the
     * later of the last zone change and last teleport (5 s while a change is in progress or a zone
     * item is held, else 10 s), the time to GameClient.nextActionTime, and the time to
     * zoneCooldownUntil. Example: no item, teleport 4 s ago, next action in 2 s and no cooldown
     * give 6000.
     */
    private static long getZoneWaitMillis(boolean hasZoneItem) {
        applyPendingDelay();
        long now = System.currentTimeMillis();
        long delay;
        if (zoneChanging) {
            delay = 5000;
        } else if (hasZoneItem) {
            delay = 5000;
        } else {
            delay = 10000;
        }
        long remaining = Math.max(lastZoneChangeTime, lastTeleportTime) + delay - now;
        // Clamped first, so the result is never below 0; the two later terms can only raise it.
        if (remaining < 0) {
            remaining = 0;
        }
        long delayRemaining = GameClient.nextActionTime - now;
        if (delayRemaining > remaining) {
            remaining = delayRemaining;
        }
        long cooldownRemaining = zoneCooldownUntil - now;
        if (cooldownRemaining > remaining) {
            remaining = cooldownRemaining;
        }
        return remaining;
    }

    static boolean hasZoneItem() {
        return GameClient.findItemSlot(37) != -1 || GameClient.findItemSlot(35) != -1;
    }

    /**
     * Same sum as getZoneWaitMillis, but it looks up the item itself and does not fold in a
     * pending ZoneDelay, reading zoneCooldownUntil as it stands; the clamp to 0 comes last.
     */
    static long computeZoneWait() {
        long delay;
        if (zoneChanging) {
            delay = 5000;
        } else if (hasZoneItem()) {
            delay = 5000;
        } else {
            delay = 10000;
        }
        long waitTime = Math.max(lastZoneChangeTime, lastTeleportTime) + delay - System.currentTimeMillis();
        long delayRemaining = GameClient.nextActionTime - System.currentTimeMillis();
        if (delayRemaining > waitTime) {
            waitTime = delayRemaining;
        }
        long cooldownRemaining = zoneCooldownUntil - System.currentTimeMillis();
        if (cooldownRemaining > waitTime) {
            waitTime = cooldownRemaining;
        }
        if (waitTime < 0) {
            waitTime = 0;
        }
        return waitTime;
    }

    static boolean isZoneWaitOver() {
        return computeZoneWait() <= 0;
    }

    /**
     * Rounds up to whole seconds: 1 ms and 1000 ms both give 1, 1001 ms gives 2, and 0 gives 0.
     */
    public static int getZoneWaitSeconds() {
        return (int) ((computeZoneWait() + 999) / 1000);
    }

    public static String getZoneStatusText() {
        int remainingSeconds = getZoneWaitSeconds();
        return remainingSeconds > 0 ? "ZONE LOADING: " + remainingSeconds + "s" : "ZONE READY";
    }

    /**
     * True when automation is switched off or no bot is set; both zone switchers check it right
     * before sending.
     */
    static boolean isZoneFeatureIdle() {
        return !GameClient.enabled || GameClient.bot == null;
    }

    /**
     * Retry bookkeeping for switchZone: the zone being tried, attempts sent for it, and whether
     * five failures switched it to the emptiest-zone fallback. lastMapId starts at -999 so a map
     * change, the first call included, resets the rest.
     */
    private static int pendingZone = -1;
    private static int zoneRetryCount = 0;
    private static boolean zoneGiveUp = false;
    private static int lastMapId = -999;

    static void resetZoneRetry() {
        pendingZone = -1;
        zoneRetryCount = 0;
        zoneGiveUp = false;
    }

    // Doi sang khu chi dinh; sau 5 lan khong vao duoc thi chuyen sang khu it nguoi.
    protected void switchZone(int zone) {
        // Each call sends at most one zone change; while cooling down or walking to the type-13
        // player it returns, and the next call tries again.
        if (isSelfDeadOrIdle()) {
            return;
        }
        // Arriving in the zone by any route clears the retry state.
        if (MapManager.zoneId == zone) {
            pendingZone = -1;
            zoneRetryCount = 0;
            zoneGiveUp = false;
            return;
        }
        if (MapManager.mapId != lastMapId) {
            lastMapId = MapManager.mapId;
            pendingZone = -1;
            zoneRetryCount = 0;
            zoneGiveUp = false;
        }
        // A new target zone restarts the five-attempt count.
        if (pendingZone != zone) {
            pendingZone = zone;
            zoneRetryCount = 0;
            zoneGiveUp = false;
        }
        if (zoneGiveUp) {
            switchToEmptierZone(MapManager.zoneId);
            return;
        }
        // Item 37 is preferred over 35; -1 means neither is held, and that slot value is sent as
        // it is.
        int itemSlot = GameClient.findItemSlot(37);
        if (itemSlot == -1) {
            itemSlot = GameClient.findItemSlot(35);
        }
        boolean hasZoneItem = itemSlot != -1;
        long waitTime = getZoneWaitMillis(hasZoneItem);
        // Still cooling down: wait 100 ms and return so the caller's loop retries.
        if (waitTime > 0) {
            if (DebugLog2.logMap) DebugLog2.logGeneral("KHU1 cho CD con " + waitTime + "ms (khu " + MapManager.zoneId + " -> " + zone + ", item=" + (hasZoneItem ? "co" : "khong") + ")");
            Sleeper.sleep(100L);
            return;
        }
        // With a type-13 player present whose status is not 15 and no zone item, the player must
        // stand within 22 px of it on both axes; one walk is tried and the distance checked again.
        // With no such player, only maps 99, 103 and 134 to 137 allow the change, and only with an
        // item.
        PlayerState volo = ActorList.findPlayerByType(13);
        if (volo != null && volo.status != 15) {
            if (itemSlot == -1) {
                if (Math.abs(volo.x - PlayerState.current().x) > 22 || Math.abs(volo.y - PlayerState.current().y) > 22) {
                    PlayerState.moveTo(volo.x, volo.y);
                    Sleeper.sleep(100L);
                }
                if (Math.abs(volo.x - PlayerState.current().x) > 22 || Math.abs(volo.y - PlayerState.current().y) > 22) {
                    return;
                }
            }
        } else {
            if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134
                    && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137) {
                return;
            }
            if (itemSlot < 0) {
                return;
            }
        }
        if (isZoneFeatureIdle() || isSelfDeadOrIdle()) {
            return;
        }
        System.out.println("[chuyenkhu1] SEND khu " + zone + " (lần " + (zoneRetryCount + 1) + "/5)");
        if (DebugLog2.logMap) DebugLog2.logGeneral("KHU1 GUI doi khu " + MapManager.zoneId + " -> " + zone + " (lan " + (zoneRetryCount + 1) + "/5, item=" + (hasZoneItem ? "co" : "khong") + ")");
        long zStart = System.currentTimeMillis();
        // One attempt: the teleport time feeds the next cooldown and MapManager.waitMillis allows
        // 3000 ms for the zone to change. Example: five failed attempts in a row for zone 4 set
        // zoneGiveUp, and the next call goes to switchToEmptierZone instead.
        ActionSender.getInstance().sendZoneChange(zone, itemSlot);
        lastTeleportTime = System.currentTimeMillis();
        zoneRetryCount++;
        MapManager.waitMillis(3000L);
        if (DebugLog2.logMap) DebugLog2.logGeneral("KHU1 ket qua sau " + (System.currentTimeMillis() - zStart) + "ms -> dang o khu " + MapManager.zoneId + (MapManager.zoneId == zone ? " OK" : " CHUA VAO"));
        if (MapManager.zoneId == zone) {
            targetZone = zone;
            pendingZone = -1;
            zoneRetryCount = 0;
        } else if (zoneRetryCount >= 5) {
            zoneGiveUp = true;
            System.out.println("[chuyenkhu1] Khu " + zone + " thử đủ 5 lần không vào được -> chọn khu ÍT NGƯỜI");
        }
    }

    // Chuyen sang khu it nguoi nhat (AutoBeastHunt: nhay theo nhom 5 khu).
    protected final void switchToEmptierZone(int fromZone) {
        // Runs only when not attacking, with no follow name set, or when the player is the
        // followed character; otherwise the call does nothing.
        if (!attacking || GameClient.followName == null || PlayerState.current().name.equals(GameClient.followName)) {
            if (isSelfDeadOrIdle()) {
                return;
            }
            int chuyenKhuSlot = GameClient.findItemSlot(37);
            if (chuyenKhuSlot == -1) {
                chuyenKhuSlot = GameClient.findItemSlot(35);
            }
            // On cooldown, targetZone is set to the current zone so callers see no pending move.
            long waitTime = getZoneWaitMillis(chuyenKhuSlot != -1);
            if (waitTime > 0) {
                targetZone = MapManager.zoneId;
                Sleeper.sleep(100L);
                return;
            }
            ActorList counts = ActorList.getInstance();
            PlayerState volo = ActorList.findPlayerByType(13);
            if (volo != null && volo.status != 15) {
                if (chuyenKhuSlot == -1) {
                    if (Math.abs(volo.x - PlayerState.current().x) > 22 || Math.abs(volo.y - PlayerState.current().y) > 22) {
                        PlayerState.moveTo(volo.x, volo.y);
                        Sleeper.sleep(100L);
                    }
                    if (Math.abs(volo.x - PlayerState.current().x) > 22 || Math.abs(volo.y - PlayerState.current().y) > 22) {
                        return;
                    }
                }
            } else if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134
                    && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137) {
                targetZone = MapManager.zoneId;
                return;
            }
            if (isZoneFeatureIdle() || isSelfDeadOrIdle()) {
                return;
            }
            // Zone counts are requested only when an item is held; without one, only a stop is
            // sent before the wait.
            if (chuyenKhuSlot != -1) {
                ActorList.getInstance().requestZoneCounts();
            } else {
                chuyenKhuSlot = -1;
                ActionSender.getInstance().sendStop();
            }
            // Polls up to 50 times at 100 ms, about 5 s, for zone counts; if none arrive,
            // targetZone is set to the current zone and the call ends.
            for (int wait = 0; wait < 50; wait++) {
                Sleeper.sleep(100L);
                if (ActorList.getInstance().zoneCounts != null) {
                    break;
                }
            }
            if (ActorList.getInstance().zoneCounts == null) {
                targetZone = MapManager.zoneId;
                return;
            }
            int destination2 = -1;
            // Out-of-range starting zones wrap: below 0 becomes the last index, past the end
            // becomes 0.
            if (fromZone < 0) {
                fromZone = counts.zoneCounts.length - 1;
            } else if (fromZone >= counts.zoneCounts.length) {
                fromZone = 0;
            }
            if (this instanceof AutoBeastHunt) {
                // AutoBeastHunt jumps to the start of the next block of five zones. Example: with
                // 20 zones, zone 7 gives 10 and zone 17 gives 20 % 20 = 0.
                destination2 = (fromZone / 5 + 1) * 5 % counts.zoneCounts.length;
            } else {
                // Otherwise the ring is walked once from fromZone + 1, never visiting fromZone,
                // keeping the first zone with a strictly smaller count. Example: counts 5, 3, 3, 8
                // from zone 0 check zones 1, 2 and 3 and pick 1.
                int bestCount = -1;
                int candidate = (fromZone + 1) % counts.zoneCounts.length;
                while (true) {
                    if (candidate == fromZone) {
                        break;
                    }
                    if (bestCount == -1 || counts.zoneCounts[candidate] < bestCount) {
                        destination2 = candidate;
                        bestCount = counts.zoneCounts[candidate];
                    }
                    candidate = (candidate + 1) % counts.zoneCounts.length;
                }
            }
            System.out.println("[chuyenkhu2] SEND khu " + destination2);
            if (DebugLog2.logMap) DebugLog2.logGeneral("KHU2 GUI khu it nguoi " + MapManager.zoneId + " -> " + destination2);
            long zStart = System.currentTimeMillis();
            ActionSender.getInstance().sendZoneChange(destination2, chuyenKhuSlot);
            lastTeleportTime = System.currentTimeMillis();
            MapManager.waitMillis(3000L);
            if (DebugLog2.logMap) DebugLog2.logGeneral("KHU2 ket qua sau " + (System.currentTimeMillis() - zStart) + "ms -> dang o khu " + MapManager.zoneId + (MapManager.zoneId == destination2 ? " OK" : " CHUA VAO"));
            // Success is judged by the zone after the wait; on success zoneGiveUp is cleared so
            // switchZone may try its own target again.
            if (MapManager.zoneId != destination2) {
                targetZone = MapManager.zoneId;
                return;
            }
            targetZone = destination2;
            zoneGiveUp = false;
        }
    }

    /**
     * The first party entry counts as leader, as in findPartyTarget.
     */
    public static boolean isPartyLeaderSelf() {
        return ActorList.party.size() > 0 && ((PartyMember) ActorList.party.firstElement()).id == PlayerState.current().id;
    }

    /**
     * Approaches a monster and makes it the current target. On maps 35 and 37 a fixed set of
     * monster pixel positions is swapped for fixed nearby points before the approach; other
     * positions are used as given. Success records the old and new positions, sets targetMonster
     * and waits GameClient.teleDelayMs; failure clears targetMonster. A null target does nothing.
     */
    protected final void moveAndAttack(BuffState target) {
        if (target != null) {
            int tx = target.pixelX;
            int ty = target.pixelY;

            PlayerState me = PlayerState.current();
            if (MapManager.mapId == 35) {
                if (target.pixelX == 1428 && target.pixelY == 528) {
                    tx = 1452;
                    ty = 552;
                } else if (target.pixelX == 1284 && target.pixelY == 528) {
                    tx = 1308;
                    ty = 552;
                } else if (target.pixelX == 1836 && target.pixelY == 648) {
                    tx = 1812;
                    ty = 672;
                }
            } else if (MapManager.mapId == 37) {
                if ((target.pixelX == 876 || target.pixelX == 900) && target.pixelY == 408) {
                    tx = 900;
                    ty = 432;
                } else if ((target.pixelX == 828 || target.pixelX == 852) && target.pixelY == 360) {
                    tx = 852;
                    ty = 384;
                } else if ((target.pixelX == 924 || target.pixelX == 876) && target.pixelY == 624) {
                    tx = 924;
                    ty = 648;
                } else if ((target.pixelX == 732 && target.pixelY == 600) || (target.pixelX == 756 && target.pixelY == 576)) {
                    tx = 756;
                    ty = 600;
                }
            }

            int px = me.x;
            int py = me.y;
            // Measured before moving, for the log line only.
            int dist = TrigMath.distance(px, py, target.x, target.y);
            long t0 = System.currentTimeMillis();
            if (PlayerState.approach(tx, ty)) {
                long t1 = System.currentTimeMillis();
                prevX = posX;
                prevY = posY;
                posX = me.x;
                posY = me.y;
                me.targetMonster = target;
                Sleeper.sleep(GameClient.teleDelayMs);
                if (DebugLog2.logMob) {
                    DebugLog2.logMapMessage("APSAT quai#" + target.id + " tpl=" + target.templateId + " (" + px + "," + py + ")->(" + me.x + "," + me.y + ") cach " + dist + "px | move " + (t1 - t0) + "ms + tele_quai " + GameClient.teleDelayMs + "ms");
                }
                return;
            } else {
                if (DebugLog2.logMob) {
                    DebugLog2.logMapMessage("APSAT HONG quai#" + target.id + " tpl=" + target.templateId + " tai (" + target.x + "," + target.y + ") cach " + dist + "px -> bo muc tieu");
                }
                me.targetMonster = null;
            }
        }
    }

    /**
     * Decides whether (x, y) lies within 200 px horizontally and 100 px vertically of a queued
     * monster that counts as a blocker. A mask admitting both kinds 1 and 2 turns this check off.
     */
    private boolean isTargetBlocked(int filterFlags, int x, int y) {
        // From here on, (filterFlags & 6) is never 6, so an important entry always blocks unless
        // its kind is 3. A mask of -1 gives 6, so with -1 nothing blocks.
        if ((filterFlags & 6) == 6) {
            return false;
        }
        // The scan also prunes the queue in place: entries with kind 0, hp of 0 or less, or status
        // 0 are removed and the index is kept so the next entry is not skipped.
        int qi = 0;
        while (qi < attackQueue.size()) {
            BuffState m = (BuffState) attackQueue.elementAt(qi);
            if (m.kind == 0 || m.hp <= 0 || m.status == 0) {
                attackQueue.removeElement(m);
                continue;
            }
            boolean blocker;
            // Kind 3 entries never block, and a kind whose bit the mask sets (2 for kind 1, 4 for
            // kind 2) does not block either.
            if (m.kind == 3) {
                blocker = false;
            } else if (m.important && (filterFlags & 6) != 6) {
                blocker = true;
            } else if (m.kind == 1 && (filterFlags & 2) == 0) {
                blocker = true;
            } else if (m.kind == 2 && (filterFlags & 4) == 0) {
                blocker = true;
            } else {
                blocker = false;
            }
            // The point is compared with the queued monster's pixel position. Example: with mask
            // 2, a kind 2 entry at (500, 300) blocks (650, 360), since 150 is within 200 and 60
            // within 100.
            if (blocker && TrigMath.absValue(x - m.pixelX) <= 200 && TrigMath.absValue(y - m.pixelY) <= 100) {
                return true;
            }
            qi++;
        }
        return false;
    }

    /**
     * Set by isPlayerBlockingAt when a hostile player caused a rejection, and cleared at the start
     * of cycleAndAttack and useSkills; while it is set, those passes and pickTarget do not rotate
     * the zone.
     */
    private boolean dangerNearby;

    // Co nguoi choi thu dich con song trong pham vi 300 quanh (x, y).
    private boolean isPlayerBlockingAt(int x, int y) {
        // Returns false outright unless PlayerState.avoidPlayers is on; dead or idle players are
        // skipped, and the 300 px test is a square on x and y.
        if (!PlayerState.avoidPlayers) {
            return false;
        }
        for (int i = 0; i < hostilePlayers.size(); i++) {
            PlayerState p = (PlayerState) hostilePlayers.elementAt(i);
            if (isDeadOrIdle(p)) {
                continue;
            }
            if (TrigMath.absValue(x - p.x) <= 300) {
                if (TrigMath.absValue(y - p.y) <= 300) {
                    dangerNearby = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same two tests the finders apply, at the monster's position.
     */
    public final boolean isTargetClear(int filterFlags, BuffState m) {
        return !isTargetBlocked(filterFlags, m.x, m.y) && !isPlayerBlockingAt(m.x, m.y);
    }

    // Duyet danh sach diem quai cua map, dung o diem dau tien an toan co quai.
    protected final void cycleAndAttack(int filterFlags, boolean rotate) {
        // Cleared so only players met during this pass can stop the rotation at its end.
        dangerNearby = false;
        // An out-of-range index, including the -1 from resetState, restarts at the first point;
        // both callers check that the point list is not empty.
        if (GameClient.listIndex < 0 || GameClient.listIndex >= GameClient.monsterXs[MapManager.mapId].size()) {
            GameClient.listIndex = 0;
        }
        while (true) {
            int x = (Integer) GameClient.monsterXs[MapManager.mapId].elementAt(GameClient.listIndex);
            int y = (Integer) GameClient.monsterYs[MapManager.mapId].elementAt(GameClient.listIndex);
            BuffState d = findMonsterAt(x, y);
            // A point is taken only when it is free of blocking queue entries and hostile players,
            // findMonsterAt finds a monster there, and that monster's own position is not blocked.
            if (!isTargetBlocked(filterFlags, x, y) && !isPlayerBlockingAt(x, y)
                    && d != null && !isTargetBlocked(filterFlags, d.x, d.y)) {
                prevX = PlayerState.current().x;
                prevY = PlayerState.current().y;
                PlayerState.moveTo(x, y);
                PlayerState.current().targetMonster = d;
                // The move uses moveTo rather than approach, and the attack is sent by monster id
                // at once; setTask registers this bot with the client.
                ActionSender.getInstance().sendAttackTarget(d.id);
                GameClient.setTask(this);
                Sleeper.sleep(50L);
                return;
            }
            Sleeper.sleep(50L);
            // The scan runs from the current index to the end of the list, not round to where it
            // began; a hit leaves listIndex on that point so the next call tries it first.
            GameClient.listIndex++;
            // The loop returns after attacking a point, or after a full pass.
            if (GameClient.listIndex == GameClient.monsterXs[MapManager.mapId].size()) {
                GameClient.listIndex = 0;
                if (PlayerState.autoRotateZone && rotate && !dangerNearby) {
                    rotateZone();
                }
                return;
            }
        }
    }

    /**
     * With a cycle list, a call either switches to the current entry or, when already there, only
     * advances the index with wrap to 0, so the move itself happens on the next call. Example:
     * list 2, 5, 7 at index 0 while in zone 2 sets index 1, and the next call switches to 5.
     * Without a list the emptiest zone is chosen.
     */
    private void rotateZone() {
        if (DebugLog2.logMap) DebugLog2.logGeneral("KHU3 het quai -> xoay khu | " + DebugLog2.describePlayer() + " CD con " + computeZoneWait() + "ms");
        if (GameClient.zoneCycling) {
            int zone = GameClient.zoneCycleList[GameClient.cycleIndex];
            if (MapManager.zoneId != zone) {
                switchZone(zone);
                return;
            }
            GameClient.cycleIndex++;
            if (GameClient.cycleIndex >= GameClient.zoneCycleList.length) {
                GameClient.cycleIndex = 0;
            }
        } else {
            switchToEmptierZone(MapManager.zoneId);
        }
    }

    /**
     * Nearest monster, by the larger axis distance, inside a box around (x, y): halfWidth plus 10
     * on each side across, from halfHeight above (40 px more for jobs 0, 1, 3 and 5) to at most 30
     * px below. Status 0 and 1 are excluded; hp is not checked. Example: halfWidth 20, halfHeight
     * 30, job 0 and point (100, 200) give x 70 to 130 and y 130 to 230.
     */
    protected static BuffState findMonsterAt(int x, int y) {
        BuffState best = null;
        PlayerState p = PlayerState.current();
        int hw = p.halfWidth();
        int hh = p.halfHeight();
        int minX = x - hw - 10;
        int maxX = x + hw + 10;
        int minY = y - hh - (p.job.jobId != 0 && p.job.jobId != 1 && p.job.jobId != 3 && p.job.jobId != 5 ? 0 : 40);
        int maxY = y + hh;
        if (maxY > y + 30) {
            maxY = y + 30;
        }
        int bestDist = -1;
        for (int i = 0; i < ActorList.monsters.size(); i++) {
            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
            int dx = Math.abs(x - m.x);
            int dy = Math.abs(y - m.y);
            int dist = dx > dy ? dx : dy;
            if (minX <= m.x && m.x <= maxX && minY <= m.y && m.y <= maxY && m.status != 0 && m.status != 1) {
                if (bestDist == -1 || dist < bestDist) {
                    best = m;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Template 225 never matches, nor 202 while its status is 8; a negative templateId accepts
     * every other template.
     */
    private static boolean matchesMonsterId(BuffState m, int templateId) {
        if (m.templateId == 202 && m.status == 8) return false;
        if (m.templateId == 225) return false;
        return templateId < 0 || m.templateId == templateId;
    }

    // filterFlags la mask bit theo loai quai: bit 1, 2, 4, 8 ung voi loai 0, 1, 2, 3.
    private static boolean matchesTargetFilter(int state, int filterFlags) {
        // A negative mask accepts every kind; kinds outside 0 to 3 never match a non-negative
        // mask.
        if (filterFlags < 0) return true;
        if (state == 0 && (filterFlags & 1) > 0) return true;
        if (state == 1 && (filterFlags & 2) > 0) return true;
        if (state == 2 && (filterFlags & 4) > 0) return true;
        if (state == 3 && (filterFlags & 8) > 0) return true;
        return false;
    }

    /**
     * Chooses and approaches a monster, returning it or null. Listed-point mode hands off to
     * cycleAndAttack and returns whatever stands at the origin afterwards. Otherwise each live
     * monster must match template, kind mask and MonsterFilter, lie within 1000 px of a leader who
     * is someone else, and be unblocked; TargetSelector.findTarget may then swap the pick. When
     * nothing is found, a home-tile reset or a zone rotation can follow.
     */
    protected BuffState pickTarget(PlayerState origin, int templateId, int filterFlags, PlayerState leader, boolean rotate) {
        if (GameClient.useListedMonsters && GameClient.monsterXs[MapManager.mapId].size() > 0) {
            cycleAndAttack(filterFlags, rotate);
            return findMonsterAt(origin.x, origin.y);
        }
        int refY = origin.y;
        int refX = origin.x;
        int bestDist = -1;
        int bestX = -1;
        int bestScore = -1;
        BuffState best = null;
        BuffState importantTarget = null;
        SyncVector monsters = ActorList.monsters;
        for (int idx = 0; idx < monsters.size(); idx++) {
            BuffState m = (BuffState) monsters.elementAt(idx);
            if (m != null && m.hp > 0 && m.status != 0 && m.status != 1
                    && matchesMonsterId(m, templateId)
                    && matchesTargetFilter(m.kind, filterFlags)
                    && !MonsterFilter.isFiltered(m)
                    && (leader == null || leader.id == PlayerState.current().id
                    || TrigMath.distance(m.pixelX, m.pixelY, leader.x, leader.y) <= 1000)
                    && !isTargetBlocked(filterFlags, m.x, m.y) && !isPlayerBlockingAt(m.x, m.y)) {
                // On the home map with a home zone other than 157 to 159, a candidate replaces the
                // best if its kind is lower, or its pixelY is lower, or its pixelY is equal with a
                // lower pixelX; bestScore and bestDist hold kind and pixelY in this branch. In
                // zones 157 to 159 only the first important monster is taken and the scan stops.
                if (isOnHomeMap()) {
                    if (getHomeZone() != 157 && getHomeZone() != 158 && getHomeZone() != 159) {
                        if (bestDist == -1 || m.kind < bestScore || m.pixelY < bestDist || (m.pixelY == bestDist && m.pixelX < bestX)) {
                            bestScore = m.kind;
                            bestDist = m.pixelY;
                            bestX = m.pixelX;
                            best = m;
                        }
                    } else if (m.important) {
                        importantTarget = m;
                        break;
                    }
                } else if (GameClient.maxAnchorDist == -1
                        || TrigMath.distance(GameClient.anchorX, GameClient.anchorY, m.pixelX, m.pixelY) <= GameClient.maxAnchorDist) {
                    // Counts live unfiltered monsters within halfWidth by halfHeight of the
                    // candidate, the candidate included, capped at 15 so the count fits in four
                    // bits.
                    int density = 0;
                    PlayerState self = PlayerState.current();
                    int hw = self.halfWidth();
                    int hh = self.halfHeight();
                    for (int j = 0; j < monsters.size(); j++) {
                        BuffState neighbor = (BuffState) monsters.elementAt(j);
                        if (neighbor != null && neighbor.hp > 0 && neighbor.status != 0 && neighbor.status != 1
                                && !MonsterFilter.isFiltered(neighbor)
                                && TrigMath.absValue(neighbor.x - m.x) <= hw
                                && TrigMath.absValue(neighbor.y - m.y) <= hh) {
                            density++;
                        }
                    }
                    if (density > 15) {
                        density = 15;
                    }
                    // Kind sits above density, so kind always dominates: kind 2 with density 1
                    // scores 33 and beats kind 1 with density 15 at 31. Equal scores go to the
                    // monster nearer the leader when following someone else, otherwise nearer the
                    // origin.
                    int score = (m.kind << 4) | (density & 0xF);
                    int distToRef = (leader != null && leader.id != PlayerState.current().id)
                            ? TrigMath.distance(leader.x, leader.y, m.pixelX, m.pixelY)
                            : TrigMath.distance(refX, refY, m.pixelX, m.pixelY);
                    if (score > bestScore || (score == bestScore && distToRef < bestDist)) {
                        bestScore = score;
                        bestDist = distToRef;
                        best = m;
                    }
                }
            }
        }
        BuffState result = importantTarget != null ? importantTarget : best;
        BuffState original = result;
        if (result != null) {
            result = TargetSelector.findTarget(this, result, origin, templateId, filterFlags, leader);
        }
        if (DebugLog2.logMob) {
            if (result != null) {
                DebugLog2.logMapMessage("CHON quai#" + result.id + " tpl=" + result.templateId
                        + " loai=" + result.kind + " hp=" + result.hp + "/" + result.maxHp
                        + " tai (" + result.x + "," + result.y + ") cach "
                        + TrigMath.distance(refX, refY, result.pixelX, result.pixelY)
                        + "px | diem goc=" + bestScore + " (cum goc=" + (bestScore & 0xF) + ")"
                        + " | V8 doi muc tieu: " + (original == result ? "khong" : "CO (goc quai#" + original.id + ")")
                        + " | V8 diem=" + TargetSelector.chosenScore + " cum=" + TargetSelector.chosenPackSize
                        + " ly do=" + TargetSelector.targetReason
                        + " | song/tong=" + DebugLog2.countActiveBuffs() + "/" + monsters.size());
            } else {
                DebugLog2.logMapMessage("CHON khong ra quai | song/tong=" + DebugLog2.countActiveBuffs() + "/" + monsters.size() + " | " + DebugLog2.describePlayer());
            }
        }
        if (result != null) {
            // On portal-tile maps an important pick is not attacked and null is returned.
            if (MapManager.isPortalTile(MapManager.mapId)) {
                // Tren map nay khong danh quai important.
                if (!result.important) {
                    moveAndAttack(result);
                    return result;
                }
                return null;
            }
            moveAndAttack(result);
            return result;
        }
        // Fallbacks wait 1 s past the last cast and until no loot is worth collecting. On the home
        // map, unless following the party, homeZone moves to the next teleport tile and the
        // position resets to -1; elsewhere the zone rotates when allowed, no hostile player was
        // met and the zone wait is over.
        if (System.currentTimeMillis() - lastTargetTime >= 1000L && !hasNearbyLoot()) {
            if (isOnHomeMap()) {
                if (!shouldFollowParty()) {
                    int homeTile = MapManager.nextTeleportTile(MapManager.mapId);
                    if (homeTile >= 0) {
                        homeZone = homeTile;
                    }
                    posY = -1;
                    posX = -1;
                }
            } else if (rotate && PlayerState.autoRotateZone && !dangerNearby && isZoneWaitOver()) {
                rotateZone();
            }
        }
        return null;
    }

    /**
     * True when an unfinished drop is worth walking to: job 1 with sprite 218 and type-19 sprites
     * always count, others need isTargetItem and either more than 2 free slots or a special sprite
     * already held. The drop must also lie within searchRange, where a negative range means no
     * limit, and be clear of hostile players.
     */
    protected boolean hasNearbyLoot() {
        PlayerState me = PlayerState.current();
        int localizedRange = GameClient.searchRange < 0 ? -1 : GameClient.searchRange;
        for (int i = 0; i < ActorList.itemDrops.size(); i++) {
            Tween drop = (Tween) ActorList.itemDrops.elementAt(i);
            if (drop.finished) {
                continue;
            }
            if ((me.job.jobId != 1 || drop.sprite.id != 218) && drop.sprite.type != 19) {
                boolean allowed = GameClient.isTargetItem(drop.sprite) && (GameClient.freeSlots() > 2 || drop.sprite.isSpecial && GameClient.hasItem(drop.sprite.id));
                if (!allowed) {
                    continue;
                }
            }
            if (localizedRange < 0 || TrigMath.distance(me.x, me.y, drop.targetX, drop.targetY) < localizedRange) {
                if (!isPlayerBlockingAt(drop.targetX, drop.targetY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First present player with role 3, role 1, or a partyId equal to the player's own id; null if
     * none.
     */
    static PlayerState findFriendlyPlayer() {
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState p = (PlayerState) ActorList.players.elementAt(i);
            if (p != null && !p.isGone() && (p.role == 3 || PlayerState.current().id == p.partyId || p.role == 1)) {
                return p;
            }
        }
        return null;
    }

    protected final void castSkillAt(int templateId, int filterFlags) {
        useSkills(templateId, filterFlags, null);
    }

    /**
     * Main monster routine, one step per call: dodge if needed, keep or replace the target, revive
     * a dead party member on job 6, sweep queued monsters, then cast pendingSkill or a ready
     * substitute. A non-null preset overrides the target choice and turns the sweep off.
     */
    protected final void useSkills(int templateId, int filterFlags, BuffState preset) {
        dangerNearby = false;
        PlayerState me = PlayerState.current();
        PlayerState leader = attacking && ActorList.party.size() > 0 ? ((PartyMember) ActorList.party.firstElement()).player : null;
        // && binds tighter than ||: rotation is allowed when not attacking, with no follow name,
        // or when this is the followed character and Sleeper reports ready.
        boolean canRotate = !attacking || GameClient.followName == null || me.name.equals(GameClient.followName) && Sleeper.isReady();
        BuffState main = me.targetMonster;
        // listIndex below 0, as after resetState, makes this call a cycleAndAttack pass over the
        // listed points.
        if (GameClient.useListedMonsters && GameClient.monsterXs[MapManager.mapId].size() > 0 && GameClient.listIndex < 0) {
            cycleAndAttack(filterFlags, canRotate);
            return;
        }
        boolean dodged = false;
        // Standing next to a blocking queue entry or hostile player, or holding a target that is,
        // leads to rotation when allowed; otherwise the target is dropped and dodged is set for
        // the step back below.
        if (isTargetBlocked(filterFlags, me.x, me.y) || isPlayerBlockingAt(me.x, me.y)
                || main != null && isTargetBlocked(filterFlags, main.x, main.y)) {
            GameClient.showMessage("Né");
            if (PlayerState.autoRotateZone && canRotate && !dangerNearby) {
                rotateZone();
                return;
            }
            dodged = true;
            main = null;
        }
        if (preset != null) {
            main = preset;
        } else if (main == null || main.status == 0 || main.status == 1 || main.hp <= 0 || MonsterFilter.isFiltered(main)
                || !matchesMonsterId(main, templateId) || !matchesTargetFilter(main.kind, filterFlags)
                || System.currentTimeMillis() - lastTargetTime > 5000L) {
            if (DebugLog2.logMob) {
                DebugLog2.logMapMessage("DOITARGET vi "
                        + (main == null ? "chua co muc tieu"
                        : main.status == 0 ? "quai#" + main.id + " status=0 (da chet)"
                        : main.status == 1 ? "quai#" + main.id + " status=1 (dang chet)"
                        : main.hp <= 0 ? "quai#" + main.id + " hp<=0"
                        : MonsterFilter.isFiltered(main) ? "quai#" + main.id + " dinh kich yen"
                        : !matchesMonsterId(main, templateId) ? "quai#" + main.id + " sai id"
                        : !matchesTargetFilter(main.kind, filterFlags) ? "quai#" + main.id + " sai loai"
                        : "qua 5000ms khong ra don (tu " + (System.currentTimeMillis() - lastTargetTime) + "ms truoc)"));
            }
            main = pickTarget(me, templateId, filterFlags, leader, canRotate);
        }
        if (main != null && this instanceof AutoMassacre && !shouldFollowParty()) {
            ((AutoMassacre) this).rememberTarget(main);
        } else if (main != null && this instanceof AutoHunt) {
            ((AutoHunt) this).rememberTarget(main);
        }
        // With no target after a dodge, walk back to the last saved position, provided both
        // coordinates are positive.
        if (main == null && dodged && prevX > 0 && prevY > 0) {
            PlayerState.moveTo(prevX, prevY);
        }
        // Job 6: hoi sinh dong doi da chet bang skill loai 4.
        if (PlayerState.inParty && ActorList.party.size() > 0 && me.job.jobId == 6 && me.hp > 0) {
            // Only the first kind-4 skill in the skill bar is used; while it cools down the loop
            // breaks. When ready, the first dead party member is revived: walk there if more than
            // 50 px away, wait, send the revive, start the cooldown, play the slot animation, and
            // end the call.
            for (int i = 0; i < me.skillBar.size(); i++) {
                Skill revive = (Skill) me.skillBar.elementAt(i);
                if (revive != null && revive.info.kind == 4) {
                    if (!revive.isCoolingDown()) {
                        for (int j = 0; j < ActorList.party.size(); j++) {
                            PartyMember member = (PartyMember) ActorList.party.elementAt(j);
                            if (member.id != me.id && member.player != null && member.player.hp <= 0) {
                                PlayerState dead = member.player;
                                if (Math.abs(me.x - dead.x) > 50 || Math.abs(me.y - dead.y) > 50) {
                                    PlayerState.moveTo(dead.x, dead.y);
                                }
                                Sleeper.sleep(500L);
                                ActionSender.getInstance().sendRevive(member.id);
                                revive.startedAt = System.currentTimeMillis();
                                revive.active = true;
                                me.useSkill(ActorList.skillSlotIds[revive.info.id], 0);
                                Sleeper.sleep(1000L);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // The sweep runs with no preset, sweeping on, off the home map, and when there is no
        // target or the target is kind 0 while the mask admits kind 1 or 2; the first usable
        // queued monster replaces the target and is approached.
        if (preset == null && PlayerState.sweepEnabled && !isOnHomeMap() && (main == null || main.kind == 0 && (filterFlags & 6) != 0)) {
            boolean allowClose = (filterFlags & 2) != 0;
            boolean allowFar = (filterFlags & 4) != 0;
            for (int qi = 0; qi < attackQueue.size(); qi++) {
                BuffState m = (BuffState) attackQueue.elementAt(qi);
                if (m.hp > 0 && m.status != 0 && m.status != 1
                        && !isTargetBlocked(filterFlags, m.x, m.y) && !isPlayerBlockingAt(m.x, m.y)
                        && matchesMonsterId(m, templateId) && (allowClose && m.kind == 1 || allowFar && m.kind == 2)
                        && !MonsterFilter.isFiltered(m)) {
                    main = m;
                    moveAndAttack(m);
                    break;
                }
            }
        }
        // When pendingSkill is cooling down, substitutes are searched. Each loop keeps the last
        // matching skill and sleeps 500 ms per match, and the 300 ms slack lets a skill be picked
        // just before it is ready.
        if (pendingSkill != null) {
            Skill activeSkill = pendingSkill;
            if (activeSkill.isCoolingDown()) {
                // Item 545 with buff skills allowed takes the first skill with id 67 to 72 within
                // 300 ms of ready.
                if (GameClient.hasItem(545) && PlayerState.allowBuffSkills) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill s = (Skill) me.skills.elementAt(i);
                        if (s != null && s.info.id >= 67 && s.info.id <= 72 && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                            activeSkill = s;
                            break;
                        }
                    }
                }
                // Per-job substitutes when advanced skills are on: jobs 6 and 4 take any kind-2
                // skill outside 67 to 72, job 3 skill 25, job 2 skill 16 or 13 (13 only while no
                // effect with id 9 is active), job 1 skill 6 or 7, job 5 skill 42 or 43.
                if (PlayerState.advancedSkills) {
                    if (me.job.jobId == 6) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && s.info.kind == 2 && (s.info.id < 67 || s.info.id > 72)
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (me.job.jobId == 4) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && s.info.kind == 2 && s.info.kind != 31 && (s.info.id < 67 || s.info.id > 72)
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (me.job.jobId == 3) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && s.info.id == 25
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (me.job.jobId == 2) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && (s.info.id == 13 && !hasStatusId(9) || s.info.id == 16)
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (me.job.jobId == 1) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && (s.info.id == 7 || s.info.id == 6)
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (me.job.jobId == 5) {
                        for (int l = 0; l < me.skills.size(); l++) {
                            Skill s = (Skill) me.skills.elementAt(l);
                            if (s != null && (s.info.id == 42 || s.info.id == 43)
                                    && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                                activeSkill = s;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                }
            }
            // The cast needs the full cooldown without the 300 ms slack, so a substitute picked
            // early is only cast on a later call.
            if (System.currentTimeMillis() - activeSkill.startedAt >= activeSkill.cooldownMs) {
                // Kind 2 skills are sent with a confirm packet and no target list, and the call
                // ends after 500 ms.
                if (activeSkill.info.kind == 2) {
                    ActionSender.getInstance().sendSkill(activeSkill.info.id);
                    ActionSender.getInstance().sendSkillConfirm();
                    activeSkill.startedAt = System.currentTimeMillis();
                    activeSkill.active = true;
                    Sleeper.sleep(500L);
                    return;
                }
                if (main != null && main.hp > 0 && (templateId == -1 || main.templateId == templateId) && matchesTargetFilter(main.kind, filterFlags)) {
                    // Kinds 1 and 3 need the target within screenX + 30 and screenY + 30 of the
                    // player; other kinds skip the range test.
                    if (activeSkill.info.kind != 1 && activeSkill.info.kind != 3
                            || TrigMath.absValue(me.x - main.pixelX) <= activeSkill.screenX + 30
                            && TrigMath.absValue(me.y - main.pixelY) <= activeSkill.screenY + 30) {
                        int rangeX = activeSkill.screenX;
                        int rangeY = activeSkill.screenY;
                        skillTargets.removeAllElements();
                        skillAllies.removeAllElements();
                        skillTargets.addElement(main);
                        // The target goes first, then monsters within 100 px across and 50 px up
                        // or down of it that pass the same filters, then matching players inside
                        // the skill's screen box around it, with the total capped at width.
                        // Example: width 5 and four nearby monsters fill the list before any
                        // player is checked.
                        for (int i = 0; i < ActorList.monsters.size()
                                && skillTargets.size() + skillAllies.size() < activeSkill.width; i++) {
                            BuffState m = (BuffState) ActorList.monsters.elementAt(i);
                            if (m.status != 0 && m.hp > 0 && m.status != 1 && !m.equals(main)
                                    && main.pixelX - 100 <= m.pixelX && m.pixelX <= main.pixelX + 100
                                    && main.pixelY - 50 <= m.pixelY && m.pixelY <= main.pixelY + 50
                                    && matchesTargetFilter(m.kind, filterFlags)
                                    && !MonsterFilter.isFiltered(m)
                                    && (templateId == -1 || m.templateId == templateId)) {
                                skillTargets.addElement(m);
                            }
                        }
                        for (int i = 0; i < ActorList.players.size()
                                && skillTargets.size() + skillAllies.size() < activeSkill.width; i++) {
                            PlayerState target = (PlayerState) ActorList.players.elementAt(i);
                            if (target.hp > 0 && target.status != 14 && target.status != 5 && target.status != 15
                                    && (target.role == 3 || me.role == 3
                                    || target.role == 1 && me.role == 1
                                    || me.partyId >= 0 && me.partyId == target.id
                                    || me.allyId >= 0 && me.allyId == target.id
                                    || target.partyId == me.id)
                                    && !GameClient.isIgnoredName(target.name)
                                    && main.x - rangeX <= target.x && target.x <= main.x + rangeX
                                    && main.y - rangeY <= target.y && target.y <= main.y + rangeY) {
                                skillAllies.addElement(target);
                            }
                        }
                        ActionSender.getInstance().sendSkill(activeSkill.info.id);
                        // Only the monster list goes out here; skillAllies stays filled for
                        // sendAreaAttack.
                        ActionSender.getInstance().sendSkillTargets(skillTargets, new SyncVector(), 1);
                        if (DebugLog2.logMob) {
                            long now = System.currentTimeMillis();
                            DebugLog2.logMapMessage("RADON skill=" + activeSkill.info.id
                                    + " cd=" + activeSkill.cooldownMs + "ms"
                                    + " | trung " + skillTargets.size() + "/" + activeSkill.width + " quai"
                                    + " | muc tieu#" + main.id + " hp=" + main.hp
                                    + " cach " + TrigMath.distance(me.x, me.y, main.pixelX, main.pixelY)
                                    + "px lechX=" + TrigMath.absValue(me.x - main.pixelX)
                                    + " lechY=" + TrigMath.absValue(me.y - main.pixelY)
                                    + " rangeX=" + (activeSkill.screenX + 30)
                                    + " rangeY=" + (activeSkill.screenY + 30)
                                    + " | nhip that " + (lastRadonCastTime == 0 ? 0 : now - lastRadonCastTime) + "ms");
                            lastRadonCastTime = now;
                        }
                        activeSkill.startedAt = System.currentTimeMillis();
                        activeSkill.active = true;
                        // With freeCasting on, the local skill animation is skipped; the packets
                        // are sent either way.
                        if (!GameClient.freeCasting) {
                            me.useSkill(ActorList.skillSlotIds[activeSkill.info.id], 0);
                        }
                        // Only this path updates lastTargetTime, restarting the 5 s retarget
                        // window.
                        lastTargetTime = System.currentTimeMillis();
                        GameClient.setTask(this);
                        return;
                    }
                    if (DebugLog2.logMob) {
                        DebugLog2.logMapMessage("NGOAI TAM skill=" + activeSkill.info.id
                                + " tam=" + activeSkill.screenX + "x" + activeSkill.screenY
                                + " | quai#" + main.id
                                + " lech " + TrigMath.absValue(me.x - main.pixelX) + "x" + TrigMath.absValue(me.y - main.pixelY)
                                + " -> bo muc tieu");
                    }
                    // Out of range: the target is dropped so the next call picks again.
                    me.targetMonster = null;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Collects wanted drops in one blocking pass: builds the list, then walks to each and sends up
     * to four pickup requests. batDauItem adds one more sprite id to the wanted set. Each handled
     * drop is marked finished with a start time whether or not a reply came.
     */
    public void collectDrops(int batDauItem) {
        PlayerState me = PlayerState.current();
        if (isBusyWithItems()) {
            return;
        }
        pendingDrops.removeAllElements();
        int flags = buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC);
        for (int i = 0; i < ActorList.itemDrops.size(); i++) {
            Tween drop = (Tween) ActorList.itemDrops.elementAt(i);
            if (drop.finished) {
                continue;
            }
            // Job 1 always takes sprite 218; otherwise the sprite must be a target item or
            // batDauItem, and there must be more than 2 free slots, or the sprite is type 19, or
            // it is special and already held.
            if (!(me.job.jobId == 1 && drop.sprite.id == 218
                    || (GameClient.isTargetItem(drop.sprite) || drop.sprite.id == batDauItem)
                    && (GameClient.freeSlots() > 2 || drop.sprite.type == 19
                    || drop.sprite.isSpecial && GameClient.hasItem(drop.sprite.id)))) {
                continue;
            }
            // Drops near blocking queue entries or hostile players, or at searchRange or farther
            // when that range is 0 or more, are left.
            if (isTargetBlocked(flags, drop.targetX, drop.targetY)) {
                continue;
            }
            if (isPlayerBlockingAt(drop.targetX, drop.targetY)) {
                continue;
            }
            if (GameClient.searchRange >= 0 && TrigMath.distance(me.x, me.y, drop.targetX, drop.targetY) >= GameClient.searchRange) {
                continue;
            }
            pendingDrops.addElement(drop);
        }
        if (pendingDrops.size() > 0) {
            long tPick = System.currentTimeMillis();
            if (DebugLog2.logItem) DebugLog2.logMobMessage("NHATDO bat dau " + pendingDrops.size() + " mon");
            int i = 0;
            dropLoop:
            while (i < pendingDrops.size()) {
                long tDrop = System.currentTimeMillis();
                int dist = TrigMath.distance(me.x, me.y, ((Tween) pendingDrops.elementAt(i)).targetX, ((Tween) pendingDrops.elementAt(i)).targetY);
                Tween drop = (Tween) pendingDrops.elementAt(i);
                // The walk target is the drop's x with a free tile y from MapManager; within 40 px
                // no walk is made.
                int collectY = MapManager.findFreeTileY(drop.targetX, drop.targetY);
                if (TrigMath.distance(me.x, me.y, drop.targetX, collectY) > 40) {
                    PlayerState.moveTo(drop.targetX, collectY);
                }
                long tWalked = System.currentTimeMillis();
                me.targetItem = drop;
                boolean ack = false;
                int att = 0;
                // Stops early when the drop reports mode 2 or is finished, or when
                // SleepGate.waitSleep returns true after a send.
                for (int retry = 0; retry < 4; ++retry) {
                    if (drop.mode == 2 || drop.finished) {
                        break;
                    }
                    ++att;
                    long tAtt = System.currentTimeMillis();
                    ActionSender.getInstance().sendPickup(drop.id);
                    if (SleepGate.waitSleep()) {
                        ack = true;
                        if (DebugLog2.logItem) {
                            DebugLog2.logMobMessage("NHAT id=" + drop.sprite.id + " map#" + drop.id + " lan " + att + " -> server bao sau " + (System.currentTimeMillis() - tAtt) + "ms");
                        }
                        break;
                    }
                    if (DebugLog2.logItem) {
                        DebugLog2.logMobMessage("NHAT id=" + drop.sprite.id + " map#" + drop.id + " lan " + att + " -> HET 400ms khong hoi dap");
                    }
                    // Bi de doa hoac da chet: dung nhat do.
                    if (isPlayerBlockingAt(me.x, me.y) || me.hp <= 0) {
                        break dropLoop;
                    }
                }
                if (DebugLog2.logItem) {
                    DebugLog2.logMobMessage("XONG 1 mon id=" + drop.sprite.id + " cach " + dist + "px | di toi " + (tWalked - tDrop) + "ms + nhat " + (System.currentTimeMillis() - tWalked) + "ms (" + att + " lan, " + (ack ? "co" : "khong") + " hoi dap) | tong " + (System.currentTimeMillis() - tDrop) + "ms");
                }
                drop.finished = true;
                drop.startTime = System.currentTimeMillis();
                ++i;
            }
            // Cleared after any pass that had drops, including one cut short, so useSkills picks a
            // new monster on its next call.
            me.targetMonster = null;
            if (DebugLog2.logItem) DebugLog2.logMobMessage("NHATDO ket thuc | TONG " + (System.currentTimeMillis() - tPick) + "ms");
        }
    }

    /**
     * Busy while any effect has buff kind 12; the list is only read when hasEffects is set.
     */
    protected static boolean isBusyWithItems() {
        PlayerState me = PlayerState.current();
        if (me.hasEffects) {
            for (int j = 0; j < me.effects.size(); j++) {
                Effect buff = (Effect) me.effects.elementAt(j);
                if (buff != null && buff.buff.kind == 12) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks effect ids directly, without the hasEffects gate isBusyWithItems uses.
     */
    private static boolean hasStatusId(int code) {
        PlayerState me = PlayerState.current();
        for (int j = 0; j < me.effects.size(); j++) {
            Effect buff = (Effect) me.effects.elementAt(j);
            if (buff != null && buff.buff.id == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the shared skill lists into TargetEntry records, monsters first then players, all
     * tagged with the team for the action's kind. With more than one entry, the first one's
     * position is the origin and up to six further entries are laid out around it by
     * Formation.arrange. Nothing changes when both lists are empty.
     */
    public static void sendAreaAttack(FrameSet action) {
        if (skillTargets.size() > 0 || skillAllies.size() > 0) {
            TargetEntry[] ents = new TargetEntry[skillTargets.size() + skillAllies.size()];
            for (int i = 0; i < skillTargets.size(); i++) {
                ents[i] = new TargetEntry();
                ents[i].team = ActorList.teamByKind[action.kind - 1];
                ents[i].monster = (BuffState) skillTargets.elementAt(i);
            }
            for (int i = 0; i < skillAllies.size(); i++) {
                ents[i + skillTargets.size()] = new TargetEntry();
                ents[i + skillTargets.size()].team = ActorList.teamByKind[action.kind - 1];
                ents[i + skillTargets.size()].player = (PlayerState) skillAllies.elementAt(i);
            }
            if (ents.length > 1) {
                Point origin = new Point();
                if (ents[0].monster != null) {
                    origin = new Point(ents[0].monster.x, ents[0].monster.y);
                } else if (ents[0].player != null) {
                    origin = new Point(ents[0].player.x, ents[0].player.y);
                }
                SyncVector points = new SyncVector();
                for (int i = 1; i < ents.length; i++) {
                    if (ents[i].monster != null) {
                        points.addElement(new Point(ents[i].monster.x, ents[i].monster.y));
                    } else if (ents[i].player != null) {
                        points.addElement(new Point(ents[i].player.x, ents[i].player.y));
                    }
                    // The check follows the add, so entries 1 through 6 are placed, six points at
                    // most.
                    if (i > 5) {
                        break;
                    }
                }
                Formation.arrange(points, origin, true, PlayerState.current().getFormationSize());
            }
            PlayerState.current().targetEntries = ents;
        }
    }

    /**
     * One step toward map 22: elsewhere it asks handleZoneRemap for map 22 with zone -2 and no
     * point, so only the map change runs. On map 22 without a mapLink it casts the first ready
     * skill-bar skill with id 67 to 72; with one it selects menu entry 12, 3, 0.
     */
    protected final void ensureStartMap() {
        PlayerState me;
        if (MapManager.mapId != 22) {
            handleZoneRemap(22, -2, -1, -1);
        } else {
            me = PlayerState.current();
            if (me.mapLink == null) {
                for (int j = 0; j < me.skillBar.size(); j++) {
                    Skill skill = (Skill) me.skillBar.elementAt(j);
                    if (skill != null && !skill.isCoolingDown() && skill.info.id >= 67 && skill.info.id <= 72) {
                        ActionSender.getInstance().sendSkill(skill.info.id);
                        ActionSender.getInstance().sendSkillConfirm();
                        Sleeper.sleep(500L);
                        break;
                    }
                }
                Sleeper.sleep(200L);
            } else {
                ActorList.selectMenu(12, 3, 0);
                Sleeper.sleep(500L);
            }
        }
    }

    /**
     * Status 14, 5 or 15 rules a player out; otherwise any listed relation qualifies: either side
     * with role 3, both with role 1, roles 4 and 5 facing each other, or a party or ally link by
     * id as written.
     */
    private static boolean isValidPartner(PlayerState me, PlayerState player) {
        if (player.status == 14 || player.status == 5 || player.status == 15) return false;
        return player.role == 3 || me.role == 3
                || (player.role == 1 && me.role == 1)
                || (player.role == 5 && me.role == 4)
                || (player.role == 4 && me.role == 5)
                || me.partyId >= 0 && me.partyId == player.id
                || me.allyId >= 0 && me.allyId == player.id
                || player.partyId >= 0 && player.partyId == me.id;
    }

    /**
     * Nearest qualifying player by the larger axis distance inside a box around anchorTarget:
     * halfWidth plus 10 on each side across, halfHeight up and down with 40 px more for jobs 0, 1,
     * 3 and 5. The result, null included, is written into anchorTarget.targetPlayer.
     */
    private static PlayerState findNearestPlayer(PlayerState anchorTarget) {
        PlayerState origin = anchorTarget;
        int range_x = anchorTarget.x;
        int range_y = anchorTarget.y;
        PlayerState output = null;
        PlayerState director = PlayerState.current();
        int hw = director.halfWidth();
        int hh = director.halfHeight();
        if (director.job.jobId == 0 || director.job.jobId == 1 || director.job.jobId == 3 || director.job.jobId == 5) {
            hh += 40;
        }
        int minX = range_x - hw - 10;
        int maxX = range_x + hw + 10;
        int minY = range_y - hh;
        int maxY = range_y + hh;
        int bestDist = -1;
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState p = (PlayerState) ActorList.players.elementAt(i);
            int dx = Math.abs(range_x - p.x);
            int dy = Math.abs(range_y - p.y);
            int dist = dx > dy ? dx : dy;
            if (p != null && minX <= p.x && p.x <= maxX && minY <= p.y && p.y <= maxY && !isDeadOrIdle(p) && isValidPartner(director, p) && !GameClient.isIgnoredName(p.name) && !Blacklist.contains(p.name) && (bestDist == -1 || dist < bestDist)) {
                output = p;
                bestDist = dist;
            }
        }
        origin.targetPlayer = output;
        return output;
    }

    /**
     * Keeps the last qualifying player in list order and stores it in targetPlayer; no distance is
     * compared. On special maps only valid partners qualify.
     */
    private static PlayerState findNearestEnemy() {
        PlayerState me = PlayerState.current();
        PlayerState best = null;
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState player = (PlayerState) ActorList.players.elementAt(i);
            if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15
                && !GameClient.isIgnoredName(player.name)
                && !Blacklist.contains(player.name)) {
                if (MapManager.isSpecialMap()) {
                    if (isValidPartner(me, player)) {
                        best = player;
                    }
                } else {
                    best = player;
                }
            }
        }
        me.targetPlayer = best;
        return best;
    }

    /**
     * Last live, not ignored, not blacklisted player on the PK list, stored in targetPlayer even
     * when null.
     */
    private static PlayerState findLastEnemy() {
        PlayerState me = PlayerState.current();
        PlayerState enemy = null;
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState other = (PlayerState) ActorList.players.elementAt(i);
            if (other.hp <= 0 || other.status == 14 || other.status == 5 || other.status == 15) continue;
            if (GameClient.isIgnoredName(other.name)) continue;
            if (Blacklist.contains(other.name)) continue;
            if (!PkListMenu.containsName(other.name)) continue;
            enemy = other;
        }
        me.targetPlayer = enemy;
        return enemy;
    }

    /**
     * Walks to the player's x at a free tile y, sets targetPlayer, then sleeps tickInterval ms; a
     * null target does nothing.
     */
    private static void walkToPlayer(PlayerState target, long tickInterval) {
        if (target != null) {
            PlayerState me = PlayerState.current();
            PlayerState.moveTo(target.x, MapManager.findFreeTileY(target.x, target.y));
            me.targetPlayer = target;
            Sleeper.sleep(tickInterval);
        }
    }

    /**
     * Matches effect family against the reference's groupId, so any buff of the same group counts.
     */
    private static boolean hasBuffOf(BuffRef buff) {
        PlayerState me = PlayerState.current();
        for (int j = 0; j < me.effects.size(); j++) {
            Effect e = (Effect) me.effects.elementAt(j);
            if (e != null && e.buff.family == buff.groupId) return true;
        }
        return false;
    }

    /**
     * Uses at most one of items 275 to 278 per call: the first, in that order, whose buff group is
     * not active and which is held, then waits 200 ms.
     */
    public static void useHealingItems() {
        if (!hasBuffOf(ItemId.fromId((short) 275)) && GameClient.findItem(275) != null) {
            ActionSender.getInstance().sendUseItem(GameClient.findItem(275).index);
            Sleeper.sleep(200L);
            hasBuffOf(ItemId.fromId((short) 275));
        } else if (!hasBuffOf(ItemId.fromId((short) 276)) && GameClient.findItem(276) != null) {
            ActionSender.getInstance().sendUseItem(GameClient.findItem(276).index);
            Sleeper.sleep(200L);
            hasBuffOf(ItemId.fromId((short) 276));
        } else if (!hasBuffOf(ItemId.fromId((short) 277)) && GameClient.findItem(277) != null) {
            ActionSender.getInstance().sendUseItem(GameClient.findItem(277).index);
            Sleeper.sleep(200L);
            hasBuffOf(ItemId.fromId((short) 277));
        } else if (!hasBuffOf(ItemId.fromId((short) 278)) && GameClient.findItem(278) != null) {
            ActionSender.getInstance().sendUseItem(GameClient.findItem(278).index);
            Sleeper.sleep(200L);
            hasBuffOf(ItemId.fromId((short) 278));
        }
    }

    /**
     * Walks to the monster and, only if moveTo succeeds, makes it the target and fires the basic
     * skill at it once its cooldown has passed.
     */
    public static void setAttackTarget(BuffState nearest) {
        SyncVector targetCount;
        targetCount = new SyncVector();
        if (nearest != null && PlayerState.moveTo(nearest.x, nearest.y)) {
            PlayerState.current().targetMonster = nearest;
            targetCount.addElement(PlayerState.current().targetMonster);
            Skill skill = PlayerState.current().basicSkill;
            if (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMs) {
                skill.startedAt = System.currentTimeMillis();
                ActionSender.getInstance().sendSkillTargets(targetCount, new SyncVector(), 1);
                skill.active = true;
                PlayerState user = PlayerState.current();
                if (!GameClient.freeCasting) {
                    user.useSkill(ActorList.skillSlotIds[skill.info.id], 0);
                }
            }
        }
    }

    /**
     * Player-fight routine chosen by mode: 0 looks for the nearest valid partner around the
     * player, 1 takes the last eligible player and uses the basic skill, 2 and 3 take the last
     * PK-listed player, and 3 falls back to monster skills when nobody is found. A call that finds
     * a target returns without attacking; the attack comes on later calls.
     */
    protected void runAutoAction(int mode) {
        PlayerState me = PlayerState.current();
        if (isBusyWithItems()) {
            return;
        }
        if (hasStunStatus()) {
            return;
        }
        PlayerState target = me.targetPlayer;
        // Once no target is held, a role switched to 3 for a PK target is set back to 0.
        if (target == null && zoneRequested) {
            zoneRequested = false;
            ActionSender.getInstance().setRole(0);
        }
        if (me.targetPlayer == null) {
            if (mode == 1) {
                findNearestEnemy();
            } else if (mode == 0) {
                findNearestPlayer(me);
            } else if (mode == 2 || mode == 3) {
                findLastEnemy();
            }
            if (mode == 3 && me.targetPlayer == null) {
                castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
            }
            return;
        }
        if (pendingSkill == null) {
            return;
        }
        PlayerState tmsMain = target;
        Sleeper.waitForPlayer(tmsMain);
        Skill skill;
        if (mode == 1) {
            skill = PlayerState.current().basicSkill;
        } else {
            skill = pendingSkill;
        }
        // Substitutes apply only while pendingSkill cools down and mode is not 1; each job loop
        // keeps the last match and sleeps 500 ms per match. For job 3, skill 24 is also fired
        // straight at the target with mode 2 when fully ready, besides picking skill 25.
        if (pendingSkill.isCoolingDown() && mode != 1) {
            if (me.job.jobId == 3) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.id == 25
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                    Skill skill2 = (Skill) me.skills.elementAt(j);
                    if (skill2 != null && skill2.info.id == 24
                            && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs) {
                        skillAllies.removeAllElements();
                        skillAllies.addElement(tmsMain);
                        skill = skill2;
                        ActionSender.getInstance().sendSkill(skill2.info.id);
                        ActionSender.getInstance().sendSkillTargets(new SyncVector(), skillAllies, 2);
                        skill2.startedAt = System.currentTimeMillis();
                        skill2.active = true;
                        if (!GameClient.freeCasting) {
                            me.useSkill(ActorList.skillSlotIds[skill2.info.id], 0);
                        }
                    }
                }
            }
            if (me.job.jobId == 1) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.id == 7
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                }
            }
            if (me.job.jobId == 2) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.id == 16
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                }
            }
            if (me.job.jobId == 4) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.id == 34
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                }
            }
            if (me.job.jobId == 5) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.id == 43
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                }
            }
            if (me.job.jobId == 6) {
                for (int j = 0; j < me.skills.size(); j++) {
                    Skill candidate = (Skill) me.skills.elementAt(j);
                    if (candidate != null && candidate.info.kind == 2 && (candidate.info.id < 67 || candidate.info.id > 72)
                            && System.currentTimeMillis() - candidate.startedAt >= candidate.cooldownMs - 300L) {
                        skill = candidate;
                        Sleeper.sleep(500L);
                    }
                }
            }
        }

        // Kind 2 skills are sent with a confirm and no target when ready; while cooling down
        // nothing is sent.
        if (skill.info.kind == 2) {
            if (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMs) {
                ActionSender.getInstance().sendSkill(skill.info.id);
                ActionSender.getInstance().sendSkillConfirm();
                skill.startedAt = System.currentTimeMillis();
                skill.active = true;
                Sleeper.sleep(100L);
                return;
            }
        } else {
            // For kinds 1 and 3 out of screen range, modes other than -1, 1, 2 and 3 give up; the
            // others walk toward the target at most every 300 ms, and between walks the cast below
            // still goes out.
            if ((skill.info.kind == 1 || skill.info.kind == 3)
                    && (Math.abs(me.x - tmsMain.x) > skill.screenX || Math.abs(me.y - tmsMain.y) > skill.screenY)) {
                if (mode != 1 && mode != 2 && mode != 3 && mode != -1) {
                    return;
                }
                if (System.currentTimeMillis() - lastMoveTime >= 300L) {
                    walkToPlayer(tmsMain, 25L);
                    lastMoveTime = System.currentTimeMillis();
                    return;
                }
            }

            useHealingItems();
            // A PK-listed target in mode 2 or 3 triggers a switch to role 3, recorded in
            // zoneRequested, when neither side has role 3; with useMonsterPartyTeleport on it
            // instead sends a party invite when the two are not linked both ways.
            if (PkListMenu.containsName(tmsMain.name) && (mode == 2 || mode == 3)) {
                if (!GameClient.useMonsterPartyTeleport) {
                    if (me.role != 3 && tmsMain.role != 3) {
                        ActionSender.getInstance().setRole(3);
                        zoneRequested = true;
                    }
                } else if (PlayerState.current().partyId != tmsMain.id || PlayerState.current().id != tmsMain.partyId) {
                    ActionSender.getInstance().sendPartyInvite(tmsMain.id);
                }
            }

            int dx = skill.screenX;
            int dy = skill.screenY;
            skillAllies.removeAllElements();
            skillTargets.removeAllElements();
            // The target leads skillAllies; related players inside the skill box around it follow,
            // then kind-3 monsters within 100 by 50 px, all under the width cap.
            skillAllies.addElement(tmsMain);

            for (int j = 0; j < ActorList.players.size() && skillTargets.size() + skillAllies.size() < skill.width; j++) {
                PlayerState player = (PlayerState) ActorList.players.elementAt(j);
                if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(tmsMain)
                        && (player.role == 3 || me.role == 3 || player.role == 1 && me.role == 1
                                || me.partyId >= 0 && me.partyId == player.id
                                || me.allyId >= 0 && me.allyId == player.id
                                || player.partyId == me.id)
                        && !GameClient.isIgnoredName(player.name)
                        && !Blacklist.contains(player.name)
                        && tmsMain.x - dx <= player.x && player.x <= tmsMain.x + dx
                        && tmsMain.y - dy <= player.y && player.y <= tmsMain.y + dy) {
                    skillAllies.addElement(player);
                }
            }

            for (int j = 0; j < ActorList.monsters.size() && skillTargets.size() + skillAllies.size() < skill.width; j++) {
                BuffState m = (BuffState) ActorList.monsters.elementAt(j);
                if (m.status != 0 && m.status != 1 && tmsMain.x - 100 <= m.pixelX && m.pixelX <= tmsMain.x + 100
                        && tmsMain.y - 50 <= m.pixelY && m.pixelY <= tmsMain.y + 50
                        && matchesTargetFilter(m.kind, 8)) {
                    skillTargets.addElement(m);
                }
            }

            // The skill is selected, then the targets go out on every pass that reaches this line,
            // and the cooldown test below only gates the timestamp.
            ActionSender.getInstance().sendSkill(skill.info.id);
            ActionSender.getInstance().sendSkillTargets(skillTargets, skillAllies, 2);
        }

        if (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMs) {
            skill.startedAt = System.currentTimeMillis();
            skill.active = true;
        }
    }

    /**
     * True if any visible player, eligible or not, is on the PK list.
     */
    static boolean anyMarkedPlayer() {
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState other = (PlayerState) ActorList.players.elementAt(i);
            if (PkListMenu.containsName(other.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First player in list order that passes the current AttackMode rules, stored in targetPlayer.
     * On special maps only players holding the opposite role of the 4 and 5 pair count, and while
     * any PK-listed player is visible only PK-listed ones. Elsewhere mode 2 also requires role 3,
     * role 1 or a partyId matching the player; targetMode 1 requires the PK list and rangeMode 1
     * requires isInAttackRange.
     */
    private static PlayerState findNextPlayerTarget() {
        PlayerState director = PlayerState.current();
        for (int i = 0; i < ActorList.players.size(); i++) {
            PlayerState p = (PlayerState) ActorList.players.elementAt(i);
            if (p == null || isDeadOrIdle(p) || p == PlayerState.current()) {
                continue;
            }
            if (MapManager.isSpecialMap()) {
                if (p.isGone() || Blacklist.contains(p.name) || !((director.role == 4 && p.role == 5) || (director.role == 5 && p.role == 4))) {
                    continue;
                }
                if (anyMarkedPlayer()) {
                    if (PkListMenu.containsName(p.name)) {
                        PlayerState.current().targetPlayer = p;
                        return p;
                    }
                    continue;
                }
                PlayerState.current().targetPlayer = p;
                return p;
            }
            if (GameClient.isIgnoredName(p.name) || Blacklist.contains(p.name)) {
                continue;
            }

            if (AttackMode.mode == 2) {
                if (p.role == 3 || PlayerState.current().id == p.partyId || p.role == 1) {
                    if (AttackMode.targetMode == 1) {
                        if (AttackMode.rangeMode == 1) {
                            if (PkListMenu.containsName(p.name) && isInAttackRange(p)) {
                                PlayerState.current().targetPlayer = p;
                                return p;
                            }
                        } else if (PkListMenu.containsName(p.name)) {
                            PlayerState.current().targetPlayer = p;
                            return p;
                        }
                    } else if (AttackMode.rangeMode == 1) {
                        if (isInAttackRange(p)) {
                            PlayerState.current().targetPlayer = p;
                            return p;
                        }
                    } else {
                        PlayerState.current().targetPlayer = p;
                        return p;
                    }
                }
            } else if (AttackMode.targetMode == 1) {
                if (AttackMode.rangeMode == 1) {
                    if (PkListMenu.containsName(p.name) && isInAttackRange(p)) {
                        PlayerState.current().targetPlayer = p;
                        return p;
                    }
                } else if (PkListMenu.containsName(p.name)) {
                    PlayerState.current().targetPlayer = p;
                    return p;
                }
            } else if (AttackMode.rangeMode == 1) {
                if (isInAttackRange(p)) {
                    PlayerState.current().targetPlayer = p;
                    return p;
                }
            } else {
                PlayerState.current().targetPlayer = p;
                return p;
            }
        }
        return null;
    }

    /**
     * Inside a box of halfWidth across and halfHeight up and down around the player.
     */
    private static boolean isInAttackRange(PlayerState player) {
        int range_x;
        int range_y;
        PlayerState me = PlayerState.current();
        range_x = me.x;
        range_y = me.y;
        int minX = range_x - me.halfWidth();
        int maxX = range_x + me.halfWidth();
        int minY = range_y - me.halfHeight();
        int maxY = range_y + me.halfHeight();
        int bestDist = -1;
        int dx = Math.abs(range_x - player.x);
        int dy = Math.abs(range_y - player.y);
        int dist = dx > dy ? dx : dy;
        if (player == null || minX > player.x || player.x > maxX || minY > player.y || player.y > maxY || bestDist != -1 && dist >= bestDist) {
            return false;
        }
        return true;
    }

    private static boolean isWithin50(PlayerState a, PlayerState b) {
        return Math.abs(a.x - b.x) <= 50 && Math.abs(a.y - b.y) <= 50;
    }

    /**
     * Looks for an effect whose buff kind is 10 and id is 14; runAutoAction and runAssistLogic
     * both stop when one is found.
     */
    protected static boolean hasStunStatus() {
        PlayerState me = PlayerState.current();
        if (me.hasEffects) {
            for (int i = 0; i < me.effects.size(); i++) {
                Effect effect = (Effect) me.effects.elementAt(i);
                if (effect != null && effect.buff.kind == 10 && effect.buff.id == 14) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Player-fight routine driven by AttackMode. The item-257 use is throttled to 1.5 s and runs
     * even when the rest of the call stops for the busy or effect checks. Without a target it
     * finds one and walks there, or falls back to monster skills; with a target it validates it,
     * may walk, picks a skill and casts at skillAllies.
     */
    protected final void runAssistLogic() {
        PlayerState me = PlayerState.current();
        if (me.mp >= AttackMode.mpThreshold && AttackMode.useMpSkill && System.currentTimeMillis() - lastAssistTime >= 1500L && GameClient.findItem(257) != null) {
            lastAssistTime = System.currentTimeMillis();
            ActionSender.getInstance().sendUseItem(GameClient.findItem(257).index);
        }
        if (isBusyWithItems()) {
            return;
        }
        if (hasStunStatus()) {
            return;
        }
        PlayerState target = me.targetPlayer;
        // Both shared lists are emptied on every call, before any early return.
        skillAllies.removeAllElements();
        skillTargets.removeAllElements();
        if (target == null) {
            // With no target, a leftover role 3 is reset unless mode 3 keeps it.
            if (PlayerState.current().role == 3 && AttackMode.mode != 3) {
                ActionSender.getInstance().setRole(0);
            }
            PlayerState tms = findNextPlayerTarget();
            if (tms == null && AttackMode.idleMode == 0) {
                castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
                return;
            }
            Sleeper.waitForPlayer(tms);
            if (AttackMode.rangeMode == 0) {
                walkToPlayer(tms, 10L);
            }
            return;
        }

        // The target is dropped when out of range under rangeMode 1, blacklisted, or not PK-listed
        // under targetMode 1.
        if (AttackMode.rangeMode == 1 && !isInAttackRange(target)) {
            me.targetPlayer = null;
            return;
        }

        if (Blacklist.contains(target.name)) {
            me.targetPlayer = null;
            return;
        }

        if (AttackMode.targetMode == 1 && !PkListMenu.containsName(target.name)) {
            me.targetPlayer = null;
            return;
        }

        if (System.currentTimeMillis() - lastMoveTime >= GameClient.retargetIntervalMs && AttackMode.rangeMode == 0) {
            walkToPlayer(target, GameClient.moveWaitMs);
            lastMoveTime = System.currentTimeMillis();
        }

        Skill skill;
        // advancedSkills selects pendingSkill, otherwise the basic skill. Substitutes below keep
        // the last match as in runAutoAction; item-545 substitutes also need no mapLink, and
        // without advancedSkills only job 2 (skill 16) and job 6 (51 or 52) substitute.
        if (PlayerState.advancedSkills) {
            skill = pendingSkill;
        } else {
            skill = PlayerState.current().basicSkill;
        }
        if (skill == null) {
            return;
        }
        if (skill.isCoolingDown()) {
            if (GameClient.hasItem(545) && PlayerState.allowBuffSkills && PlayerState.current().mapLink == null) {
                for (int i = 0; i < me.skills.size(); i++) {
                    Skill s = (Skill) me.skills.elementAt(i);
                    if (s != null && s.info.id >= 67 && s.info.id <= 72
                            && System.currentTimeMillis() - s.startedAt >= s.cooldownMs - 300L) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (PlayerState.advancedSkills) {
                if (me.job.jobId == 3) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && skill2.info.id == 24
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs) {
                            skillAllies.removeAllElements();
                            skillAllies.addElement(target);
                            skill = skill2;
                            ActionSender.getInstance().sendSkill(skill2.info.id);
                            ActionSender.getInstance().sendSkillTargets(new SyncVector(), skillAllies, 2);
                            skill2.startedAt = System.currentTimeMillis();
                            skill2.active = true;
                            if (!GameClient.freeCasting) {
                                me.useSkill(ActorList.skillSlotIds[skill2.info.id], 0);
                            }
                        }
                    }
                }

                if (me.job.jobId == 6) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && skill2.info.kind == 2 && (skill2.info.id < 67 || skill2.info.id > 72)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (me.job.jobId == 4) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && skill2.info.kind == 2 && skill2.info.kind != 31 && (skill2.info.id < 67 || skill2.info.id > 72)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (me.job.jobId == 3) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && skill2.info.id == 25
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (me.job.jobId == 2) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && (skill2.info.id == 13 || skill2.info.id == 16)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (me.job.jobId == 1) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && (skill2.info.id == 7 || skill2.info.id == 6)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (me.job.jobId == 5) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && (skill2.info.id == 42 || skill2.info.id == 43)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }
            } else {
                if (me.job.jobId == 2) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && skill2.info.id == 16
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }
                if (me.job.jobId == 6) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Skill skill2 = (Skill) me.skills.elementAt(i);
                        if (skill2 != null && (skill2.info.id == 51 || skill2.info.id == 52)
                                && System.currentTimeMillis() - skill2.startedAt >= skill2.cooldownMs - 300L) {
                            skill = skill2;
                            Sleeper.sleep(500L);
                        }
                    }
                }
            }
        }

        int dx = skill.screenX;
        int dy = skill.screenY;

        // Kind 2 is sent with a confirm right away, without the cooldown test the player cast
        // below uses.
        if (skill.info.kind == 2) {
            ActionSender.getInstance().sendSkill(skill.info.id);
            ActionSender.getInstance().sendSkillConfirm();
            skill.startedAt = System.currentTimeMillis();
            skill.active = true;

            if (!GameClient.freeCasting) {
                me.useSkill(ActorList.skillSlotIds[skill.info.id], 0);
            }
            Sleeper.sleep(500L);
            return;
        }

        // Off special maps, mode 0 invites the target while the party link is not mutual and
        // otherwise sets role 3, mode 1 sets role 3 unless both already have it, and mode 3 checks
        // only the player's own role.
        if (!MapManager.isSpecialMap()) {
            switch (AttackMode.mode) {
                case 0:
                    if (PlayerState.current().partyId != target.id || PlayerState.current().id != target.partyId) {
                        ActionSender.getInstance().sendPartyInvite(target.id);
                        break;
                    }
                    if (PlayerState.current().role != 3 || target.role != 3) {
                        ActionSender.getInstance().setRole(3);
                    }
                    break;
                case 1:
                    if (PlayerState.current().role != 3 || target.role != 3) {
                        ActionSender.getInstance().setRole(3);
                    }
                    break;
                case 3:
                    if (PlayerState.current().role != 3) {
                        ActionSender.getInstance().setRole(3);
                    }
                    break;
                default:
                    break;
            }
        }
        skillAllies.removeAllElements();
        skillAllies.addElement(target);

        // Fills skillAllies, led by the target and capped by width: targetMode 1 without range
        // limits adds related PK-listed players anywhere; the other branches add related players
        // (inside the player's own range for rangeMode 1, inside the skill box around the target
        // otherwise, and PK-listed as well under targetMode 1), then anyone within 50 px of the
        // target.
        if (AttackMode.targetMode == 1) {
            if (AttackMode.rangeMode != 1) {
                for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                    PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                    if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(target)
                            && (player.role == 3 || me.role == 3 || player.role == 1 && me.role == 1
                                    || me.partyId >= 0 && me.partyId == player.id
                                    || me.allyId >= 0 && me.allyId == player.id)
                            && !GameClient.isIgnoredName(player.name)
                            && !Blacklist.contains(player.name)
                            && PkListMenu.containsName(player.name)) {
                        skillAllies.addElement(player);
                    }
                }
            } else {
                for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                    PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                    if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(me)
                            && (player.role == 3 || me.role == 3 || player.role == 1 && me.role == 1
                                    || me.partyId >= 0 && me.partyId == player.id
                                    || me.allyId >= 0 && me.allyId == player.id)
                            && !GameClient.isIgnoredName(player.name)
                            && !Blacklist.contains(player.name)
                            && isInAttackRange(player)
                            && PkListMenu.containsName(player.name)) {
                        skillAllies.addElement(player);
                    }
                }
                for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                    PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                    if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(target)
                            && !GameClient.isIgnoredName(player.name)
                            && !Blacklist.contains(player.name)
                            && isWithin50(player, target)) {
                        skillAllies.addElement(player);
                    }
                }
            }
        } else if (AttackMode.rangeMode != 1) {
            for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(target)
                        && (player.role == 3 || me.role == 3 || player.role == 1 && me.role == 1
                                || me.partyId >= 0 && me.partyId == player.id
                                || me.allyId >= 0 && me.allyId == player.id)
                        && !GameClient.isIgnoredName(player.name)
                        && !Blacklist.contains(player.name)
                        && target.x - dx <= player.x && player.x <= target.x + dx
                        && target.y - dy <= player.y && player.y <= target.y + dy) {
                    skillAllies.addElement(player);
                }
            }
            for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(target)
                        && !GameClient.isIgnoredName(player.name)
                        && !Blacklist.contains(player.name)
                        && isWithin50(player, target)) {
                    skillAllies.addElement(player);
                }
            }
        } else {
            for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(me)
                        && (player.role == 3 || me.role == 3 || player.role == 1 && me.role == 1
                                || me.partyId >= 0 && me.partyId == player.id
                                || me.allyId >= 0 && me.allyId == player.id)
                        && !GameClient.isIgnoredName(player.name)
                        && !Blacklist.contains(player.name)
                        && isInAttackRange(player)) {
                    skillAllies.addElement(player);
                }
            }
            for (int i = 0; i < ActorList.players.size() && skillAllies.size() < skill.width; i++) {
                PlayerState player = (PlayerState) ActorList.players.elementAt(i);
                if (player.hp > 0 && player.status != 14 && player.status != 5 && player.status != 15 && !player.equals(target)
                        && !GameClient.isIgnoredName(player.name)
                        && !Blacklist.contains(player.name)
                        && isWithin50(player, target)) {
                    skillAllies.addElement(player);
                }
            }
        }
        // Sent only once the chosen skill's full cooldown has passed.
        if (skillAllies.size() > 0 && (System.currentTimeMillis() - skill.startedAt >= skill.cooldownMs)) {
            ActionSender.getInstance().sendSkill(skill.info.id);
            ActionSender.getInstance().sendSkillTargets(new SyncVector(), skillAllies, 2);
            skill.startedAt = System.currentTimeMillis();
            skill.active = true;

            if (!GameClient.freeCasting) {
                me.useSkill(ActorList.skillSlotIds[skill.info.id], 0);
            }
        }
    }

    /**
     * Implemented by each concrete bot; the helpers above each do one step and return.
     */
    protected abstract void runTick();

    public abstract String toString();
}
