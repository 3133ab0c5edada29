/*
 * Drives an automated fighter for the current player: it picks monster or player targets, walks or
 * teleports to them, chooses a skill and sends the cast, and moves between maps and zones when the
 * area runs dry. Most state is static and shared by every bot instance: the load window with its
 * sequence counter, the respawn wait flags, the zone retry counters and the target lists that one
 * cast fills and sendAttack later turns into target entries. Per-instance fields hold the pending
 * map and zone and the last positions used to step back after dodging. Subclasses supply tick and
 * reset hooks, and the monster path usually runs doTarget, then selectTarget or patrolSpawns, then
 * approachTarget, then the cast.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class CombatBot {
    /**
     * Set to false by reset; while true and a leader name is configured, only the bot whose player
     * has that name may rotate zones, and party leader lookups in doTarget and shouldFollowLeader
     * also require it.
     */
    public boolean active;
    public boolean waiting;
    /**
     * Map the bot wants to hunt next; reset sets it to -1 and selectTarget sets it from
     * MapManager.nextMapId when a blocked map has no targets left. isMapBlocked tests this value,
     * not the current map.
     */
    public int pendingMap;
    /**
     * Zone recorded after a zone change attempt: the requested zone on success, otherwise the zone
     * the player is still in.
     */
    public int pendingZone;
    /**
     * Shared by all bots; reset copies the player's attack skill into it, and the casting paths
     * start from it before swapping in other ready skills.
     */
    public static SkillSlot pendingSkill;
    /**
     * Player position just after a successful approach; selectTarget sets both to -1 when it asks
     * for the next map.
     */
    public int lastX;
    public int lastY;
    /**
     * Position before the latest move, used by doTarget to step back when it dodged and found no
     * new target.
     */
    private int prevX;
    private int prevY;
    public CombatBot parent;
    /**
     * Monsters hit by the cast being prepared; the casting paths clear and refill it, and
     * sendAttack reads it together with extraTargets.
     */
    public static ObjectList pendingTargets = new ObjectList();
    /**
     * Players hit by the cast being prepared; sendAttack places them after the monsters in the
     * entry array.
     */
    public static ObjectList extraTargets = new ObjectList();
    /**
     * Rebuilt on every pickupItems call from the drops that pass its filters.
     */
    public static ObjectList nearbyDrops = new ObjectList();
    /**
     * Respawn wait state for updateZoneState: waitingRespawn covers the first two seconds,
     * respawnReady means the wait ended, respawnTime throttles map refreshes; resetState clears
     * all four.
     */
    private static boolean waitingRespawn = false;
    private static long respawnStart = 0L;
    private static boolean respawnReady = false;
    private static long respawnTime = 0L;
    /**
     * Monsters noted by addTarget; isThreatened uses them as danger sources and prunes dead or
     * plain entries while it scans.
     */
    public static ObjectList targetMonsters = new ObjectList();
    /**
     * Other players kept by updatePlayerTarget; isPlayerNearby treats any live one as a reason to
     * avoid a spot.
     */
    public static ObjectList playerTargets = new ObjectList();
    /**
     * Set when a monster cast is sent; doTarget retargets after 5000 ms without one, and
     * selectTarget stays put within 1000 ms of one.
     */
    protected long lastAttackTime = 0L;
    /**
     * Load window guarded by the synchronized methods below; zoneSeq grows on every begin and end,
     * so a sequence number taken earlier stops matching once the window is closed or reopened.
     */
    private static boolean loading = false;
    private static long loadStart = 0L;
    private static int zoneIndex = 0;
    private static int zoneSeq = 0;
    public int baseSpeed;
    public long serverTime;
    public long startTime;
    private long lastSwitchTime;
    /**
     * Read by the zone wait computations; volatile so writes from other threads are seen without
     * taking the class lock.
     */
    public static volatile long lastLoadTime = 0L;
    public static volatile boolean loadPending = false;
    /**
     * Time of the last zone change request sent by this class; the zone cooldown counts from the
     * later of this and lastLoadTime.
     */
    private static long lastMoveTime = 0L;
    /**
     * Only feeds the interval printed in the cast trace line.
     */
    private static long lastRadonTime = 0L;

    /**
     * A call during an open window does not bump the sequence and only fills in the zone if none
     * was known. Example: beginLoad(0) then beginLoad(3) leaves one window with zoneIndex 3 and
     * the same zoneSeq.
     */
    public static synchronized void beginLoad(int zone) {
        if (loading) {
            if (zoneIndex <= 0 && zone > 0) {
                zoneIndex = zone;
            }

        } else {
            loading = true;
            loadStart = System.currentTimeMillis();
            zoneIndex = zone;
            ++zoneSeq;
        }
    }

    /**
     * Bumps the sequence even when no window is open, so any number handed out by getLoadSeq
     * before this call can no longer match.
     */
    public static synchronized void endLoad() {
        loading = false;
        loadStart = 0L;
        zoneIndex = 0;
        ++zoneSeq;
    }

    /**
     * Returns -1 when idle; the value is the token the other seq-taking methods compare against.
     */
    public static synchronized int getLoadSeq() {
        return loading ? zoneSeq : -1;
    }

    /**
     * Returns 0 unless the window is still the one identified by seq.
     */
    public static synchronized long getLoadStart(int seq) {
        return loading && zoneSeq == seq ? loadStart : 0L;
    }

    public static synchronized int getLoadZone(int seq) {
        return loading && zoneSeq == seq ? zoneIndex : 0;
    }

    /**
     * Compare-and-close: ends the window only if it is the same one the caller saw. Example:
     * getLoadSeq returns 4, someone calls endLoad so zoneSeq becomes 5, then finishLoadIfZone(4)
     * returns false and changes nothing.
     */
    public static synchronized boolean finishLoadIfZone(int seq) {
        if (loading && zoneSeq == seq) {
            endLoad();
            return true;
        } else {
            return false;
        }
    }

    private byte packetType;
    private ByteArrayInputStream packetBuffer;
    private DataInputStream packetReader;
    private boolean teamSwitching;

    /**
     * Must be set together with setPacketData before applyPacketDelay reads them.
     */
    public final void setPacketType(byte type) {
        packetType = type;
    }

    /**
     * Each call replaces the reader, so applyPacketDelay always reads from the start of the latest
     * data.
     */
    public final void setPacketData(byte[] data) {
        packetBuffer = new ByteArrayInputStream(data);
        packetReader = new DataInputStream(packetBuffer);
    }

    /**
     * For packet types 4, 60 and 61 the first int is compared with the player's id; on a match one
     * cost value is popped from InputQueue and taken off the player's mana, floored at 0. Example:
     * mana 30, cost 50 gives 0. Other types read nothing, and any exception, including a short
     * buffer or a reader that was never set, is swallowed.
     */
    protected final void applyPacketDelay() {
        try {
            switch(packetType) {
                case 4:
                case 60:
                case 61:
                    if (Player.current().id == packetReader.readInt()) {
                        // InputQueue is popped only when the id matches, so packets about other
                        // entities leave the queue untouched.
                        int cost = InputQueue.pop();
                        if (cost > 0) {
                            Player self = Player.current();
                            self.mana -= cost;
                            if (self.mana < 0) {
                                self.mana = 0;
                            }
                        }
                    }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Puts the bot into its starting state; endLoad and resetState clear the shared load and
     * respawn state for every bot, and onReset runs last so subclasses see the cleared fields.
     */
    public void reset() {
        TraceLog.logAutoStart(this);
        BotHelper.resetCount++;
        pendingMap = -1;
        pendingZone = -1;
        parent = null;
        pendingSkill = Player.current().attackSkill;
        // ReviveBuffTask instances skip the skill setup call; every other bot applies the skill
        // settings on reset.
        if (!(this instanceof ReviveBuffTask)) {
            SkillSettingsForm.useSkills();
        }

        // cycleIndex -1 makes the next doTarget take the patrol path when patrol is on.
        BotHelper.cycleIndex = -1;
        BotHelper.zoneCycleIndex = 0;
        baseSpeed = Player.current().speed;
        serverTime = Player.current().tick;
        startTime = System.currentTimeMillis();
        endLoad();
        resetState();
        active = false;
        onReset();
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void onReset() {
    }

    /**
     * Packs the three choices into bits 1, 2 and 4, or returns -1 on a blocked map. Example:
     * normal and boss gives 1 | 4 = 5. A result of -1 makes matchesFlags accept every kind and
     * makes isThreatened report no threat, since -1 & 6 equals 6.
     */
    public final int buildFlags(boolean normal, boolean elite, boolean boss) {
        if (isMapBlocked()) {
            return -1;
        } else {
            int flags = 0;
            if (normal) {
                flags |= 1;
            }

            if (elite) {
                flags |= 2;
            }

            if (boss) {
                flags |= 4;
            }

            return flags;
        }
    }

    /**
     * Admits a monster when it is a boss, or when its status is not 0, its kind is not 3 and maxHp
     * differs from its info scale. A non-boss of kind 0 is reclassified by maxHp: 10 times the
     * scale makes it kind 1, 100 times the scale or template 89 makes it kind 2, and anything else
     * is dropped. Example: scale 500 and maxHp 5000 gives kind 1. The list never gets the same
     * monster twice.
     */
    public static void addTarget(Choice monster) {
        // Boss or a tagged monster whose maxHp is not exactly one times the scale; other monsters
        // never enter the list.
        if (monster.boss || monster.status != 0 && monster.kind != 3 && monster.maxHp != monster.getInfo().scale) {
            if (!monster.boss && monster.kind == 0) {
                if (monster.maxHp == 10 * monster.getInfo().scale) {
                    monster.kind = 1;
                } else {
                    if (monster.maxHp != 100 * monster.getInfo().scale && monster.templateId != 89) {
                        return;
                    }

                    monster.kind = 2;
                }
            }

            if (!targetMonsters.contains(monster)) {
                targetMonsters.addElement(monster);
            }

        }
    }

    public static void removeTarget(Choice monster) {
        targetMonsters.removeElement(monster);
    }

    public static void clearTargets() {
        targetMonsters.removeAllElements();
    }

    /**
     * Keeps playerTargets equal to the visible players whose partyRole is 3 or whose teamId is the
     * player's id; a player who no longer qualifies is removed, and the player itself is never
     * added.
     */
    public static void updatePlayerTarget(Player player) {
        if (player != Player.current()) {
            if (playerTargets.contains(player)) {
                if (player.partyRole != 3 && player.teamId != Player.current().id) {
                    playerTargets.removeElement(player);
                }
            } else if (player.partyRole == 3 || player.teamId == Player.current().id) {
                playerTargets.addElement(player);
            }

        }
    }

    public static void clearPlayers() {
        playerTargets.removeAllElements();
    }

    protected static boolean isSelfUntargetable() {
        return isUntargetable(Player.current());
    }

    /**
     * Dead players and players in state 14 or 5 are treated as unable to act or be hit.
     */
    public static boolean isUntargetable(Player player) {
        return player.hp <= 0 || player.state == 14 || player.state == 5;
    }

    public int getPendingMap() {
        return this.pendingMap;
    }

    public int getPendingZone() {
        return this.pendingZone;
    }

    /**
     * Checks the pending map, not the map the player is standing on.
     */
    public boolean isMapBlocked() {
        return MapManager.isRestrictedMap(this.getPendingMap());
    }

    public int getLastX() {
        return this.lastX;
    }

    public int getLastY() {
        return this.lastY;
    }

    /**
     * True only for a started ResumeAttack bot that is active, in party mode, in a non-empty
     * party, and whose player is not the first party member.
     */
    public boolean shouldFollowLeader() {
        return this instanceof ResumeAttack && ((ResumeAttack) this).started && this.active && Player.partyMode && GameState.party.size() > 0 && !isLeaderPresent();
    }

    public long getLastAttackTime() {
        return this.lastAttackTime;
    }

    /**
     * Returns the first party member's current target when that leader is alive and the target is
     * alive, has status other than 0 or 1, and is still in GameState.monsters by identity; any
     * failed check gives null, and no distance is measured.
     */
    protected Choice findNearestAttackTarget() {
        if (!this.shouldFollowLeader()) {
            return null;
        } else if (GameState.party.size() == 0) {
            return null;
        } else {
            Player leader = ((PartyMember) GameState.party.firstElement()).player;
            if (leader != null && leader.hp > 0) {
                Choice leaderTarget = leader.target;
                if (leaderTarget != null && leaderTarget.hp > 0 && leaderTarget.status != 0 && leaderTarget.status != 1) {
                    for (int i = 0; i < GameState.monsters.size(); ++i) {
                        if (GameState.monsters.elementAt(i) == leaderTarget) {
                            return leaderTarget;
                        }
                    }

                    return null;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Scans only targetMonsters in list order and returns the first usable one; only the bits for
     * kinds 1 and 2 matter, so a request for kind 0 alone finds nothing.
     */
    protected final Choice findMonsterInRange(int templateId, int flags) {
        if (Player.pickEnabled && !this.isMapBlocked()) {
            boolean wantElite = (flags & 2) != 0;
            boolean wantBoss = (flags & 4) != 0;

            for (int i = 0; i < targetMonsters.size(); ++i) {
                Choice monster = (Choice) targetMonsters.elementAt(i);
                if (monster.hp > 0 && monster.status != 0 && monster.status != 1 && !this.isThreatened(flags, monster.x, monster.y) && !this.isPlayerNearby(monster.x, monster.y) && matchesId(monster, templateId) && (wantElite && monster.kind == 1 || wantBoss && monster.kind == 2) && !MonsterFilter.isFiltered(monster)) {
                    return monster;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Keeps the live, matching monster with the smallest Chebyshev distance inside the rangeX by
     * rangeY box; on a tie the earlier one stays. Example: from (100,100) a monster at (130,140)
     * scores 40 and one at (150,110) scores 50, so the first wins. Returns null when nothing is in
     * the box.
     */
    protected final Choice findClosestMonster(int x, int y, int templateId, int flags, int rangeX, int rangeY) {
        Choice closest = null;
        int closestDistance = -1;

        for (int i = 0; i < GameState.monsters.size(); ++i) {
            Choice monster = (Choice) GameState.monsters.elementAt(i);
            if (monster != null && monster.hp > 0 && monster.status != 0 && monster.status != 1 && matchesId(monster, templateId) && matchesFlags(monster.kind, flags) && !MonsterFilter.isFiltered(monster) && !this.isThreatened(flags, monster.x, monster.y) && !this.isPlayerNearby(monster.x, monster.y)) {
                int dx = Math.abs(monster.x - x);
                int dy = Math.abs(monster.y - y);
                if (dx <= rangeX && dy <= rangeY) {
                    // Larger of the two axis distances, so the box edge and the ranking use the
                    // same measure.
                    int distance = dx > dy ? dx : dy;
                    if (closestDistance < 0 || distance < closestDistance) {
                        closest = monster;
                        closestDistance = distance;
                    }
                }
            }
        }

        return closest;
    }

    /**
     * One step toward the requested place per call: change map if needed, else change zone if
     * needed, else close in on the given point. Zone -1 means pick by cycle or by fewest players;
     * any other negative zone, such as the -2 from ensureBuffs, asks for no zone change. Callers
     * call again until the player is where they asked.
     */
    public void handleMapChange(int mapId, int zone, int x, int y) {
        if (Trace.logOn) {
            Trace.logInfo("REMAP muon map=" + mapId + " khu=" + zone + " (" + x + "," + y + ") | dang " + Trace.describeCharacter());
        }

        // Passes unless the player stands on a map in 139 to 148 and the target map lies outside
        // that range; that one case goes to waitForZone instead.
        if (mapId >= 139 && mapId <= 148 || MapManager.mapId < 139 || MapManager.mapId > 148) {
            if (MapManager.mapId != mapId) {
                // When goMap fails the call returns, after a 100 ms pause on special-range maps,
                // and leaves the retry to the next call.
                if (!MapManager.goMap(mapId)) {
                    if (MapManager.isSpecialRange(mapId)) {
                        Sleeper.sleep(100L);
                    }

                    return;
                }

                Sleeper.sleep(100L);
            } else if (MapManager.alignX != zone) {
                if (zone == -1) {
                    if (BotHelper.zoneCycleEnabled) {
                        // Restarts the configured zone cycle from its first entry.
                        int[] cycle = BotHelper.zoneCycle;
                        BotHelper.zoneCycleIndex = 0;
                        this.switchZone(cycle[0]);
                    } else {
                        this.switchZoneFallback(zone);
                    }
                } else if (zone >= 0) {
                    this.switchZone(zone);
                }
            } else if (x > 0 && y > 0) {
                // Manual bots only walk to the point; other bots approach the monster nearest to
                // it, or do nothing if findMonsterNear finds none.
                if (this instanceof ManualAttack) {
                    Player.moveTo(x, y);
                    return;
                }

                this.approachTarget(findMonsterNear(x, y));
            }
        } else {
            // leaving the 139-148 maps for another map
            waitForZone();
        }

    }

    /**
     * Without buff 37 or 35 the player steps 400 px sideways away from a type-13 player standing
     * within 400 px, then stops moving; with either buff it walks to the bottom edge of the map.
     * Example: that player at x 300 sends the player to x 700, at x 900 to x 500. Then it blocks
     * for up to 5 s, ending early if the player's hp drops to 0.
     */
    protected static void waitForZone() {
        Player self = Player.current();
        if (!BotHelper.hasBuff(37) && !BotHelper.hasBuff(35)) {
            Player npc;
            if ((npc = GameState.findPlayerOfType(13)) != null && Math.abs(npc.x - self.x) <= 400 && Math.abs(npc.y - self.y) <= 400) {
                Player.moveTo(npc.x > 400 ? npc.x - 400 : npc.x + 400, npc.y);
            }

            ActionSender.getInstance().stopMoving();
        } else {
            Player.moveTo(self.x, MapManager.pixelHeight);
        }

        long start = System.currentTimeMillis();

        while (self.hp > 0 && System.currentTimeMillis() - start < 5000L) {
            Sleeper.sleep(100L);
        }

    }

    /**
     * True while any part of the respawn wait is in progress.
     */
    public static boolean isBusy() {
        return waitingRespawn || respawnReady || respawnTime != 0L;
    }

    public static void resetState() {
        waitingRespawn = false;
        respawnStart = 0L;
        respawnReady = false;
        respawnTime = 0L;
    }

    /**
     * Refreshes the map at most once per 3000 ms; respawnTime is both the throttle stamp and part
     * of the busy state.
     */
    private static void refreshZone() {
        long now = System.currentTimeMillis();
        if (respawnTime == 0L || now - respawnTime >= 3000L) {
            respawnTime = now;
            targetMonsters.removeAllElements();
            endLoad();
            ActionSender.getInstance().refreshMap();
        }
    }

    /**
     * With emergency on and a running downTimer the bot leaves the zone at once. Otherwise, when
     * asked to wait for revive, it first waits 2000 ms if another live party member has job 6,
     * then moves to the throttled refresh and stays there until resetState clears the flags.
     * Without the wait it clears targets, refreshes the map and blocks until MapManager reports
     * the load.
     */
    protected static void updateZoneState(boolean waitForRevive) {
        Player self = Player.current();
        if (BotHelper.emergency && self.downTimer > 0) {
            targetMonsters.removeAllElements();
            endLoad();
            // The bypass flag is raised only around this request, so the sleeps inside it are
            // affected only during the call.
            Sleeper.bypass = true;
            ActionSender.getInstance().leaveZone();
            Sleeper.bypass = false;
        } else {
            if (waitForRevive) {
                if (waitingRespawn) {
                    // Returns without acting until 2000 ms have passed since the wait started.
                    if (System.currentTimeMillis() - respawnStart < 2000L) {
                        return;
                    }

                    waitingRespawn = false;
                    respawnReady = true;
                } else if (!respawnReady && Player.partyMode && GameState.party.size() > 0) {
                    for (int i = 0; i < GameState.party.size(); ++i) {
                        PartyMember member;
                        if ((member = (PartyMember) GameState.party.elementAt(i)).id != self.id && member.player != null && member.player.hp > 0 && member.player.job.id == 6) {
                            BotHelper.showMessage("Chờ hồi sinh");
                            respawnStart = System.currentTimeMillis();
                            waitingRespawn = true;
                            return;
                        }
                    }
                }

                // Once ready, every later call uses the throttled refresh and returns before the
                // full refresh below.
                if (respawnReady) {
                    refreshZone();
                    return;
                }
            }

            targetMonsters.removeAllElements();
            endLoad();
            Sleeper.bypass = true;
            ActionSender.getInstance().refreshMap();
            MapManager.waitForLoad();
            Sleeper.bypass = false;
        }
    }

    /**
     * Latest moment before which no zone change may be sent; it only ever moves later.
     */
    private static long zoneDeadline = 0L;

    /**
     * Takes the pending delay from AutoRecovery, clears it so it is used once, and pushes the
     * deadline out by that many seconds. Example: delay 30 at time T makes the deadline T + 30000
     * unless it was already later.
     */
    private static void applyPendingDelay() {
        int delaySeconds = AutoRecovery.delay;
        if (delaySeconds > 0) {
            AutoRecovery.delay = 0;
            long deadline = System.currentTimeMillis() + delaySeconds * 1000L;
            if (deadline > zoneDeadline) {
                zoneDeadline = deadline;
            }

        }
    }

    /**
     * Milliseconds to wait before a zone change: 5000 after the later of the last load and the
     * last zone request when a load is pending or the player has the zone item, otherwise 10000.
     * The result is clamped at 0 and then raised to cover the bot wait and the zone deadline.
     * Example: no item, last event 1000 ms ago, no other limits gives 9000.
     */
    private static long computeLoadWait(boolean hasItem) {
        applyPendingDelay();
        long now = System.currentTimeMillis();
        long cooldown;
        if (loadPending) {
            cooldown = 5000L;
        } else if (hasItem) {
            cooldown = 5000L;
        } else {
            cooldown = 10000L;
        }

        long wait = Math.max(lastLoadTime, lastMoveTime) + cooldown - now;
        if (wait < 0L) {
            wait = 0L;
        }

        long botWait = BotHelper.botWaitUntil - now;
        if (botWait > wait) {
            wait = botWait;
        }

        long deadlineWait = zoneDeadline - now;
        if (deadlineWait > wait) {
            wait = deadlineWait;
        }

        return wait;
    }

    /**
     * True when item 37 or 35 is in the inventory, the same check that makes zone changes use the
     * item.
     */
    static boolean hasMonsterAlert() {
        return BotHelper.findItemSlot(37) != -1 || BotHelper.findItemSlot(35) != -1;
    }

    /**
     * Same rule as computeLoadWait but it leaves any pending AutoRecovery delay in place and looks
     * up the item itself; it clamps to 0 only at the end, with the same result.
     */
    static long computeWaitTime() {
        long cooldown;
        if (loadPending) {
            cooldown = 5000L;
        } else if (hasMonsterAlert()) {
            cooldown = 5000L;
        } else {
            cooldown = 10000L;
        }

        long wait = Math.max(lastLoadTime, lastMoveTime) + cooldown - System.currentTimeMillis();
        long botWait = BotHelper.botWaitUntil - System.currentTimeMillis();
        if (botWait > wait) {
            wait = botWait;
        }

        long deadlineWait = zoneDeadline - System.currentTimeMillis();
        if (deadlineWait > wait) {
            wait = deadlineWait;
        }

        if (wait < 0L) {
            wait = 0L;
        }

        return wait;
    }

    /**
     * True once no cooldown, bot wait or zone deadline remains.
     */
    static boolean isZoneReady() {
        return computeWaitTime() <= 0L;
    }

    /**
     * Rounds up to whole seconds: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2.
     */
    public static int getWaitSeconds() {
        return (int) ((computeWaitTime() + 999L) / 1000L);
    }

    public static String getZoneStatus() {
        int seconds = getWaitSeconds();
        return seconds > 0 ? "ZONE LOADING: " + seconds + "s" : "ZONE READY";
    }

    /**
     * Retry state for switchZone: the zone being sought, attempts sent for it, and whether 5
     * attempts failed. lastMapId lets a map change clear it.
     */
    private static int pendingZone2 = -1;
    private static int lastMapId = -999;
    private static int zoneAttempts = 0;
    private static boolean zoneFailed = false;

    /**
     * Zone requests below go out only when this is false, that is when switching is on and a route
     * is set.
     */
    static boolean canSwitch() {
        return !BotHelper.switchZones || BotHelper.zoneRoute == null;
    }

    static void resetZoneState() {
        pendingZone2 = -1;
        zoneAttempts = 0;
        zoneFailed = false;
    }

    /**
     * Seeks one specific zone, sending at most one request per call; callers keep calling until
     * the player is in it. After 5 failed requests for the same zone on the same map it hands over
     * to switchZoneFallback. Every call first waits out computeLoadWait, pausing 100 ms and
     * returning while time remains.
     */
    protected void switchZone(int zone) {
        if (!isSelfUntargetable()) {
            // Reaching the zone by any means clears the retry state.
            if (MapManager.alignX == zone) {
                pendingZone2 = -1;
                zoneAttempts = 0;
                zoneFailed = false;
            } else {
                // A new map or a different requested zone starts the attempt count from zero.
                if (MapManager.mapId != lastMapId) {
                    lastMapId = MapManager.mapId;
                    pendingZone2 = -1;
                    zoneAttempts = 0;
                    zoneFailed = false;
                }

                if (pendingZone2 != zone) {
                    pendingZone2 = zone;
                    zoneAttempts = 0;
                    zoneFailed = false;
                }

                if (zoneFailed) {
                    this.switchZoneFallback(MapManager.alignX);
                } else {
                    // Item 37 is preferred over 35; the slot goes with the request, and -1 means
                    // no item is used.
                    int itemSlot = BotHelper.findItemSlot(37);
                    if (itemSlot == -1) {
                        itemSlot = BotHelper.findItemSlot(35);
                    }

                    boolean hasItem = itemSlot != -1;
                    long wait = computeLoadWait(hasItem);
                    if (wait > 0L) {
                        if (Trace.logOn) {
                            Trace.logInfo("KHU1 cho CD con " + wait + "ms (khu " + MapManager.alignX + " -> " + zone + ", item=" + (hasItem ? "co" : "khong") + ")");
                        }

                        Sleeper.sleep(100L);
                    } else {
                        Player npc;
                        // When a type-13 player is present and not in state 15, a player without
                        // the item must stand within 22 px of it; the bot walks there and gives up
                        // this call if still too far after a 100 ms pause.
                        if ((npc = GameState.findPlayerOfType(13)) != null && npc.state != 15) {
                            if (itemSlot == -1) {
                                if (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22) {
                                    Player.moveTo(npc.x, npc.y);
                                    Sleeper.sleep(100L);
                                }

                                if (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22) {
                                    return;
                                }
                            }
                        } else if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134 && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137 || itemSlot < 0) {
                            return;
                        }

                        if (!canSwitch() && !isSelfUntargetable()) {
                            System.out.println("[chuyenkhu1] SEND khu " + zone + " (lần " + (zoneAttempts + 1) + "/" + 5 + ")");
                            if (Trace.logOn) {
                                Trace.logInfo("KHU1 GUI doi khu " + MapManager.alignX + " -> " + zone + " (lan " + (zoneAttempts + 1) + "/" + 5 + ", item=" + (hasItem ? "co" : "khong") + ")");
                            }

                            long sendTime = System.currentTimeMillis();
                            ActionSender.getInstance().changeZone(zone, itemSlot);
                            lastMoveTime = System.currentTimeMillis();
                            ++zoneAttempts;
                            // Blocks up to 3000 ms for the zone to change before judging the
                            // attempt.
                            MapManager.waitFor(3000L);
                            if (Trace.logOn) {
                                Trace.logInfo("KHU1 ket qua sau " + (System.currentTimeMillis() - sendTime) + "ms -> dang o khu " + MapManager.alignX + (MapManager.alignX == zone ? " OK" : " CHUA VAO"));
                            }

                            if (MapManager.alignX == zone) {
                                pendingZone = zone;
                                pendingZone2 = -1;
                                zoneAttempts = 0;
                            } else if (zoneAttempts >= 5) {
                                zoneFailed = true;
                                System.out.println("[chuyenkhu1] Khu " + zone + " thử đủ " + 5 + " lần không vào được -> chọn khu ÍT NGƯỜI");
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Moves to the zone with the fewest players, or for AutoBeastQuest to the start of the next
     * block of five zones, counting from the given zone. While the cooldown runs, and whenever it
     * gives up, it sets pendingZone to the current zone so callers see where the player still is.
     */
    protected final void switchZoneFallback(int zone) {
        // An active follower does not pick zones itself while a leader name is configured.
        if (this.active && BotHelper.leaderName != null && !Player.current().name.equals(BotHelper.leaderName)) {
            return;
        }

        if (isSelfUntargetable()) {
            return;
        }

        int itemSlot = BotHelper.findItemSlot(37);
        if (itemSlot == -1) {
            itemSlot = BotHelper.findItemSlot(35);
        }

        if (computeLoadWait(itemSlot != -1) > 0L) {
            pendingZone = MapManager.alignX;
            Sleeper.sleep(100L);
            return;
        }

        GameState state = GameState.getInstance();
        Player npc;
        if ((npc = GameState.findPlayerOfType(13)) != null && npc.state != 15) {
            if (itemSlot == -1) {
                if (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22) {
                    Player.moveTo(npc.x, npc.y);
                    Sleeper.sleep(100L);
                }

                if (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22) {
                    return;
                }
            }
        } else if (MapManager.mapId != 99 && MapManager.mapId != 103 && MapManager.mapId != 134 && MapManager.mapId != 135 && MapManager.mapId != 136 && MapManager.mapId != 137) {
            pendingZone = MapManager.alignX;
            return;
        }

        if (!canSwitch() && !isSelfUntargetable()) {
            // With the item it asks the game state to refresh zone data; without it, it stops
            // moving and uses itemSlot -1.
            if (itemSlot != -1) {
                GameState.getInstance().refreshZones();
            } else {
                itemSlot = -1;
                ActionSender.getInstance().stopMoving();
            }

            int waited = 0;

            // Polls every 100 ms for at most 50 polls, about 5 s, and stops as soon as the zone
            // counts array is non-null; every path through the body ends in a return, so one
            // request at most is sent.
            while (true) {
                if (waited < 50) {
                    Sleeper.sleep(100L);
                    if (GameState.getInstance().zonePlayerCounts == null) {
                        ++waited;
                        continue;
                    }
                }

                if (GameState.getInstance().zonePlayerCounts == null) {
                    pendingZone = MapManager.alignX;
                    return;
                }

                int targetZone = -1;
                // Out-of-range start zones wrap: a negative zone becomes the last index, one past
                // the end becomes 0.
                if (zone < 0) {
                    zone = state.zonePlayerCounts.length - 1;
                } else if (zone >= state.zonePlayerCounts.length) {
                    zone = 0;
                }

                if (this instanceof AutoBeastQuest) {
                    // Example: zone 7 of 20 gives (1 + 1) * 5 % 20 = 10; zone 17 gives 20 % 20 =
                    // 0.
                    targetZone = (zone / 5 + 1) * 5 % state.zonePlayerCounts.length;
                } else {
                    int fewestPlayers = -1;
                    // Visits every other zone once, starting after the given one and wrapping; the
                    // strict less-than keeps the first zone met among equal counts. Example:
                    // counts [5,2,9,2] from zone 0 visits 1, 2, 3 and picks 1. With a single zone
                    // the loop never runs and the target stays -1.
                    int candidate = (zone + 1) % state.zonePlayerCounts.length;

                    while (candidate != zone) {
                        if (fewestPlayers == -1 || state.zonePlayerCounts[candidate] < fewestPlayers) {
                            targetZone = candidate;
                            fewestPlayers = state.zonePlayerCounts[candidate];
                        }

                        candidate = (candidate + 1) % state.zonePlayerCounts.length;
                    }
                }

                System.out.println("[chuyenkhu2] SEND khu " + targetZone);
                if (Trace.logOn) {
                    Trace.logInfo("KHU2 GUI khu it nguoi " + MapManager.alignX + " -> " + targetZone);
                }

                long sendTime = System.currentTimeMillis();
                ActionSender.getInstance().changeZone(targetZone, itemSlot);
                lastMoveTime = System.currentTimeMillis();
                MapManager.waitFor(3000L);
                if (Trace.logOn) {
                    Trace.logInfo("KHU2 ket qua sau " + (System.currentTimeMillis() - sendTime) + "ms -> dang o khu " + MapManager.alignX + (MapManager.alignX == targetZone ? " OK" : " CHUA VAO"));
                }

                // A successful move also clears the failed flag that sent switchZone here.
                if (MapManager.alignX == targetZone) {
                    pendingZone = targetZone;
                    zoneFailed = false;
                } else {
                    pendingZone = MapManager.alignX;
                }

                return;
            }
        }
    }

    /**
     * True when the player is the first entry of the party list.
     */
    public static boolean isLeaderPresent() {
        return GameState.party.size() > 0 && ((PartyMember) GameState.party.firstElement()).id == Player.current().id;
    }

    /**
     * Teleports toward a monster and makes it the player's target; if the spot cannot be reached
     * the target is cleared instead. Only on success are the old last position saved into prev and
     * the new position recorded, followed by the configured teleport delay.
     */
    protected final void approachTarget(Choice monster) {
        if (monster != null) {
            int destX = monster.pixelX;
            int destY = monster.pixelY;
            Player self = Player.current();
            // some spawn points on these maps are moved to a reachable spot
            if (MapManager.mapId == 35) {
                if (monster.pixelX == 1428 && monster.pixelY == 528) {
                    destX = 1452;
                    destY = 552;
                } else if (monster.pixelX == 1284 && monster.pixelY == 528) {
                    destX = 1308;
                    destY = 552;
                } else if (monster.pixelX == 1836 && monster.pixelY == 648) {
                    destX = 1812;
                    destY = 672;
                }
            } else if (MapManager.mapId == 37) {
                if ((monster.pixelX == 876 || monster.pixelX == 900) && monster.pixelY == 408) {
                    destX = 900;
                    destY = 432;
                } else if ((monster.pixelX == 828 || monster.pixelX == 852) && monster.pixelY == 360) {
                    destX = 852;
                    destY = 384;
                } else if ((monster.pixelX == 924 || monster.pixelX == 876) && monster.pixelY == 624) {
                    destX = 924;
                    destY = 648;
                } else if (monster.pixelX == 732 && monster.pixelY == 600 || monster.pixelX == 756 && monster.pixelY == 576) {
                    destX = 756;
                    destY = 600;
                }
            }

            int startX = self.x;
            int startY = self.y;
            // The logged distance uses the monster's x and y, while the move goes to its pixel
            // position or the adjusted spot.
            int distance = DistanceCalculator.distance(startX, startY, monster.x, monster.y);
            long moveStart = System.currentTimeMillis();
            if (Player.canReach(destX, destY)) {
                long moveEnd = System.currentTimeMillis();
                this.prevX = this.lastX;
                this.prevY = this.lastY;
                this.lastX = self.x;
                this.lastY = self.y;
                self.target = monster;
                Sleeper.sleep(BotHelper.teleDelay);
                if (Trace.logMob) {
                    Trace.logMapLine("APSAT quai#" + monster.id + " tpl=" + monster.templateId + " (" + startX + "," + startY + ")->(" + self.x + "," + self.y + ") cach " + distance + "px | move " + (moveEnd - moveStart) + "ms + tele_quai " + BotHelper.teleDelay + "ms");
                }

            } else {
                if (Trace.logMob) {
                    Trace.logMapLine("APSAT HONG quai#" + monster.id + " tpl=" + monster.templateId + " tai (" + monster.x + "," + monster.y + ") cach " + distance + "px -> bo muc tieu");
                }

                self.target = null;
            }
        }
    }

    /**
     * Flags with both bits 2 and 4 set, -1 included, never count as threatened. Otherwise a
     * monster from targetMonsters threatens the point when it is a boss or its kind is 1 or 2
     * without the matching flag bit, and its pixel position is within 200 px across and 100 px up
     * or down. Kind 3 never threatens. Example: flags 2, a kind-2 monster 150 px across and 80 px
     * down makes the point threatened.
     */
    private boolean isThreatened(int flags, int x, int y) {
        if ((flags & 6) == 6) {
            return false;
        } else {
            for (int i = 0; i < targetMonsters.size(); ++i) {
                Choice monster;
                // Entries of kind 0, with no hp or with status 0 are removed during the scan, and
                // i is stepped back so the element that slides into the slot is still checked.
                if ((monster = (Choice) targetMonsters.elementAt(i)).kind != 0 && monster.hp > 0 && monster.status != 0) {
                    boolean threat;
                    if (monster.kind == 3) {
                        threat = false;
                    } else if (monster.boss && (flags & 6) != 6 || monster.kind == 1 && (flags & 2) == 0 || monster.kind == 2 && (flags & 4) == 0) {
                        threat = true;
                    } else {
                        threat = false;
                    }

                    if (threat && DistanceCalculator.abs(x - monster.pixelX) <= 200 && DistanceCalculator.abs(y - monster.pixelY) <= 100) {
                        return true;
                    }
                } else {
                    targetMonsters.removeElement(monster);
                    --i;
                }
            }

            return false;
        }
    }

    /**
     * Set when isPlayerNearby matches and cleared at the start of patrolSpawns and doTarget; while
     * set, zone rotation is suppressed for the rest of that pass.
     */
    private boolean monsterAround;

    /**
     * Only checked when avoidPlayers is on; a live entry of playerTargets within 300 px on both
     * axes blocks the point.
     */
    private boolean isPlayerNearby(int x, int y) {
        if (!Player.avoidPlayers) {
            return false;
        } else {
            for (int i = 0; i < playerTargets.size(); ++i) {
                Player player;
                if (!isUntargetable(player = (Player) playerTargets.elementAt(i)) && DistanceCalculator.abs(x - player.x) <= 300 && DistanceCalculator.abs(y - player.y) <= 300) {
                    this.monsterAround = true;
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean canTarget(int flags, Choice monster) {
        return !this.isThreatened(flags, monster.x, monster.y) && !this.isPlayerNearby(monster.x, monster.y);
    }

    /**
     * Walks the spawn list of the current map from the saved cycleIndex, at most once round per
     * call, and stops at the first spawn point that is neither threatened nor near a listed player
     * and that has an unthreatened monster nearby. Each rejected point costs 50 ms. On reaching
     * the end of the list the index wraps to 0 and, when allowed and no player was seen, the zone
     * rotates.
     */
    protected final void patrolSpawns(int flags, boolean allowRotate) {
        this.monsterAround = false;
        // An index left at -1 by reset or out of range for this map starts the patrol at the first
        // point.
        if (BotHelper.cycleIndex < 0 || BotHelper.cycleIndex >= BotHelper.spawnXs[MapManager.mapId].size()) {
            BotHelper.cycleIndex = 0;
        }

        while (true) {
            int spawnX = (Integer) BotHelper.spawnXs[MapManager.mapId].elementAt(BotHelper.cycleIndex);
            int spawnY = (Integer) BotHelper.spawnYs[MapManager.mapId].elementAt(BotHelper.cycleIndex);
            Choice monster = findMonsterNear(spawnX, spawnY);
            if (!this.isThreatened(flags, spawnX, spawnY) && !this.isPlayerNearby(spawnX, spawnY) && monster != null && !this.isThreatened(flags, monster.x, monster.y)) {
                this.prevX = Player.current().x;
                this.prevY = Player.current().y;
                Player.moveTo(spawnX, spawnY);
                // The monster is targeted locally and on the server before the move is recorded.
                Player.current().target = monster;
                ActionSender.getInstance().sendTarget(monster.id);
                BotHelper.recordAction(this);
                Sleeper.sleep(50L);
                return;
            }

            Sleeper.sleep(50L);
            ++BotHelper.cycleIndex;
            if (BotHelper.cycleIndex == BotHelper.spawnXs[MapManager.mapId].size()) {
                BotHelper.cycleIndex = 0;
                if (Player.rotateEnabled && allowRotate && !this.monsterAround) {
                    this.rotateSpawnZone();
                }

                return;
            }
        }
    }

    /**
     * In cycle mode the first call moves to the current cycle zone; only when the player is
     * already there does the index advance, so the next call moves on. Example: cycle [2,5], index
     * 0, standing in zone 2 sets index 1 and the next call seeks zone 5. Without a cycle it asks
     * for the least crowded zone.
     */
    private void rotateSpawnZone() {
        if (Trace.logOn) {
            Trace.logInfo("KHU3 het quai -> xoay khu | " + Trace.describeCharacter() + " CD con " + computeWaitTime() + "ms");
        }

        if (BotHelper.zoneCycleEnabled) {
            int zone = BotHelper.zoneCycle[BotHelper.zoneCycleIndex];
            if (MapManager.alignX != zone) {
                this.switchZone(zone);
                return;
            }

            ++BotHelper.zoneCycleIndex;
            if (BotHelper.zoneCycleIndex >= BotHelper.zoneCycle.length) {
                BotHelper.zoneCycleIndex = 0;
            }
        } else {
            this.switchZoneFallback(MapManager.alignX);
        }

    }

    /**
     * Box around (x, y) of the player's attack range plus 10 px across; upward it reaches rangeY,
     * plus 40 for jobs 0, 1, 3 and 5, and downward at most 30 px. Example: y 500, rangeY 100 and
     * job 0 gives 360 to 530. It returns the monster with the smallest Chebyshev distance and
     * status other than 0 or 1; hp is not checked.
     */
    protected static Choice findMonsterNear(int x, int y) {
        Choice nearest = null;
        Player self = Player.current();
        int minX = x - self.rangeX() - 10;
        int maxX = x + self.rangeX() + 10;
        int minY = y - self.rangeY() - (self.job.id != 0 && self.job.id != 1 && self.job.id != 3 && self.job.id != 5 ? 0 : 40);
        int maxY = y + self.rangeY();
        if (maxY > y + 30) {
            maxY = y + 30;
        }

        int nearestDistance = -1;

        for (int i = 0; i < GameState.monsters.size(); ++i) {
            Choice monster = (Choice) GameState.monsters.elementAt(i);
            int dx = Math.abs(x - monster.x);
            int dy = Math.abs(y - monster.y);
            int distance = dx > dy ? dx : dy;
            if (minX <= monster.x && monster.x <= maxX && minY <= monster.y && monster.y <= maxY && monster.status != 0 && monster.status != 1 && (nearestDistance == -1 || distance < nearestDistance)) {
                nearest = monster;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * Template 225 never matches, and 202 does not while its status is 8; otherwise a negative
     * templateId matches every template.
     */
    private static boolean matchesId(Choice monster, int templateId) {
        return monster.templateId == 202 && monster.status == 8 || monster.templateId == 225 ? false : templateId < 0 || monster.templateId == templateId;
    }

    /**
     * Kind 0, 1, 2 and 3 need flag bit 1, 2, 4 and 8 respectively; negative flags accept all.
     * Example: flags 5 accepts kinds 0 and 2.
     */
    private static boolean matchesFlags(int kind, int flags) {
        return flags < 0 || kind == 0 && (flags & 1) > 0 || kind == 1 && (flags & 2) > 0 || kind == 2 && (flags & 4) > 0 || kind == 3 && (flags & 8) > 0;
    }

    /**
     * Picks the monster to fight and approaches it, or returns null and may queue a map change or
     * rotate the zone. With patrol on and spawn points known it patrols instead and returns the
     * monster nearest the player. Otherwise each monster must be alive, match id and kind, pass
     * the filter, be within 1000 px of a leader who is someone else, and pass both danger checks.
     */
    protected Choice selectTarget(Player self, int templateId, int flags, Player leader, boolean allowRotate) {
        if (BotHelper.usePatrol && BotHelper.spawnXs[MapManager.mapId].size() > 0) {
            this.patrolSpawns(flags, allowRotate);
            return findMonsterNear(self.x, self.y);
        } else {
            int selfY = self.y;
            int selfX = self.x;
            int bestRank = -1;
            int bestX = -1;
            int bestScore = -1;
            ObjectList monsters = GameState.monsters;
            Choice chosen = null;

            for (int i = 0; i < monsters.size(); ++i) {
                Choice monster;
                if ((monster = (Choice) monsters.elementAt(i)) != null && monster.hp > 0 && monster.status != 0 && monster.status != 1 && matchesId(monster, templateId) && matchesFlags(monster.kind, flags) && !MonsterFilter.isFiltered(monster) && (leader == null || leader.id == Player.current().id || DistanceCalculator.distance(monster.pixelX, monster.pixelY, leader.x, leader.y) <= 1000) && !this.isThreatened(flags, monster.x, monster.y) && !this.isPlayerNearby(monster.x, monster.y)) {
                    if (this.isMapBlocked()) {
                        // On pending maps 157 to 159 the first passing boss is taken at once; on
                        // other blocked maps a later monster replaces the choice when its kind is
                        // lower, its pixelY smaller, or its pixelY equal and its pixelX smaller.
                        if (this.getPendingMap() != 157 && this.getPendingMap() != 158 && this.getPendingMap() != 159) {
                            if (bestRank == -1 || monster.kind < bestScore || monster.pixelY < bestRank || monster.pixelY == bestRank && monster.pixelX < bestX) {
                                bestScore = monster.kind;
                                bestRank = monster.pixelY;
                                bestX = monster.pixelX;
                                chosen = monster;
                            }
                        } else if (monster.boss) {
                            chosen = monster;
                            break;
                        }
                    } else if (BotHelper.attackRange == -1 || DistanceCalculator.distance(BotHelper.anchorX, BotHelper.anchorY, monster.pixelX, monster.pixelY) <= BotHelper.attackRange) {
                        int cluster = 0;
                        Player current = Player.current();
                        int rangeX = current.rangeX();
                        int rangeY = current.rangeY();

                        for (int j = 0; j < monsters.size(); ++j) {
                            Choice other;
                            // The count includes the candidate itself when it passes the same
                            // checks, and is capped at 15 so it stays inside four bits.
                            if ((other = (Choice) monsters.elementAt(j)) != null && other.hp > 0 && other.status != 0 && other.status != 1 && !MonsterFilter.isFiltered(other) && DistanceCalculator.abs(other.x - monster.x) <= rangeX && DistanceCalculator.abs(other.y - monster.y) <= rangeY) {
                                ++cluster;
                            }
                        }

                        if (cluster > 15) {
                            cluster = 15;
                        }

                        // kind in the high bits, nearby cluster size in the low four bits
                        int score = monster.kind << 4 | cluster & 15;
                        // Ties on score go to the monster closer to the leader when following
                        // someone else, or closer to the player otherwise.
                        int distance = leader != null && leader.id != Player.current().id ? DistanceCalculator.distance(leader.x, leader.y, monster.pixelX, monster.pixelY) : DistanceCalculator.distance(selfX, selfY, monster.pixelX, monster.pixelY);
                        if (score > bestScore || score == bestScore && distance < bestRank) {
                            bestScore = score;
                            bestRank = distance;
                            chosen = monster;
                        }
                    }
                }
            }

            Choice original = chosen;
            if (chosen != null) {
                // MobTargeter may swap the choice; the original is kept only for the trace line.
                chosen = MobTargeter.selectTarget(this, chosen, self, templateId, flags, leader);
            }

            if (Trace.logMob) {
                if (chosen != null) {
                    Trace.logMapLine("CHON quai#" + chosen.id + " tpl=" + chosen.templateId + " loai=" + chosen.kind + " hp=" + chosen.hp + "/" + chosen.maxHp + " tai (" + chosen.x + "," + chosen.y + ") cach " + DistanceCalculator.distance(selfX, selfY, chosen.pixelX, chosen.pixelY) + "px | diem goc=" + bestScore + " (cum goc=" + (bestScore & 15) + ") | V8 doi muc tieu: " + (original == chosen ? "khong" : "CO (goc quai#" + original.id + ")") + " | V8 diem=" + MobTargeter.selectedPriority + " cum=" + MobTargeter.selectedGroupSize + " ly do=" + MobTargeter.selectionReason + " | song/tong=" + Trace.countActiveMobs() + "/" + monsters.size());
                } else {
                    Trace.logMapLine("CHON khong ra quai | song/tong=" + Trace.countActiveMobs() + "/" + monsters.size() + " | " + Trace.describeCharacter());
                }
            }

            if (chosen != null) {
                // On special-range maps bosses are neither approached nor returned.
                if (MapManager.isSpecialRange(MapManager.mapId)) {
                    if (!chosen.boss) {
                        this.approachTarget(chosen);
                        return chosen;
                    }

                    return null;
                }

                this.approachTarget(chosen);
                return chosen;
            } else if (System.currentTimeMillis() - lastAttackTime < 1000L) {
                return null;
            } else if (this.hasMobNearby()) {
                return null;
            } else {
                if (this.isMapBlocked()) {
                    if (!this.shouldFollowLeader()) {
                        int nextMap;
                        if ((nextMap = MapManager.nextMapId(MapManager.mapId)) >= 0) {
                            this.pendingMap = nextMap;
                        }

                        // Both are set to -1 even when no next map exists, as long as the bot is
                        // not following a leader.
                        this.lastY = -1;
                        this.lastX = -1;
                    }
                } else if (allowRotate && Player.rotateEnabled && !this.monsterAround && isZoneReady()) {
                    this.rotateSpawnZone();
                }

                return null;
            }
        }
    }

    /**
     * Looks at the drops list, not at monsters: true for an unfinished entry that matches the
     * sprite rules, lies within maxDistance when that is not negative, and has no listed player
     * nearby.
     */
    protected boolean hasMobNearby() {
        Player self = Player.current();
        int maxDistance = BotHelper.maxDistance < 0 ? -1 : BotHelper.maxDistance;

        for (int i = 0; i < GameState.drops.size(); ++i) {
            ActorMove drop;
            if (!(drop = (ActorMove) GameState.drops.elementAt(i)).done && (self.job.id == 1 && drop.frameSet.typeId == 218 || drop.frameSet.frames == 19 || BotHelper.isAttackSprite(drop.frameSet) && (BotHelper.countNearbyMobs() > 2 || drop.frameSet.looping && BotHelper.hasBuff(drop.frameSet.typeId))) && (maxDistance < 0 || DistanceCalculator.distance(self.x, self.y, drop.targetX, drop.targetY) < maxDistance) && !this.isPlayerNearby(drop.targetX, drop.targetY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first live player whose partyRole is 3 or 1 or whose teamId is the player's id,
     * or null.
     */
    static Player findAliveOtherPlayer() {
        for (int i = 0; i < GameState.players.size(); ++i) {
            Player player;
            if ((player = (Player) GameState.players.elementAt(i)) != null && !player.isDead() && (player.partyRole == 3 || Player.current().id == player.teamId || player.partyRole == 1)) {
                return player;
            }
        }

        return null;
    }

    protected final void targetAndCast(int templateId, int flags) {
        this.doTarget(templateId, flags, null);
    }

    /**
     * One monster combat step: pick or keep a target, possibly revive a party member, possibly
     * switch to a kind 1 or 2 monster from targetMonsters, then send at most one skill. A forced
     * monster skips target selection and the targetMonsters switch. isLead is true when the bot is
     * inactive, no leader name is set, or the player has that name and shortWaitLock succeeds;
     * only then may it rotate zones.
     */
    protected final void doTarget(int templateId, int flags, Choice forced) {
        this.monsterAround = false;
        Player self = Player.current();
        Player leader = this.active && GameState.party.size() > 0 ? ((PartyMember) GameState.party.firstElement()).player : null;
        boolean isLead = !this.active || BotHelper.leaderName == null || self.name.equals(BotHelper.leaderName) && Sleeper.shortWaitLock();
        Choice target = self.target;
        // A cycleIndex below 0, as left by reset, makes the first step after a reset a patrol
        // step.
        if (BotHelper.usePatrol && BotHelper.spawnXs[MapManager.mapId].size() > 0 && BotHelper.cycleIndex < 0) {
            this.patrolSpawns(flags, isLead);
            return;
        }

        boolean dodged = false;
        // When the player's spot or the current target is in danger the bot either rotates the
        // zone and ends the step, or drops the target and later steps back to prevX and prevY if
        // nothing new is found.
        if (this.isThreatened(flags, self.x, self.y) || this.isPlayerNearby(self.x, self.y) || target != null && this.isThreatened(flags, target.x, target.y)) {
            BotHelper.showMessage("Né");
            boolean rotated;
            if (Player.rotateEnabled && isLead && !this.monsterAround) {
                this.rotateSpawnZone();
                rotated = true;
            } else {
                rotated = false;
            }

            if (rotated) {
                return;
            }

            dodged = true;
            target = null;
        }

        if (forced != null) {
            target = forced;
        } else if (target == null || target.status == 0 || target.status == 1 || target.hp <= 0 || MonsterFilter.isFiltered(target) || !matchesId(target, templateId) || !matchesFlags(target.kind, flags) || System.currentTimeMillis() - this.lastAttackTime > 5000L) {
            if (Trace.logMob) {
                Trace.logMapLine("DOITARGET vi " + (target == null ? "chua co muc tieu" : (target.status == 0 ? "quai#" + target.id + " status=0 (da chet)" : (target.status == 1 ? "quai#" + target.id + " status=1 (dang chet)" : (target.hp <= 0 ? "quai#" + target.id + " hp<=0" : (MonsterFilter.isFiltered(target) ? "quai#" + target.id + " dinh kich yen" : (!matchesId(target, templateId) ? "quai#" + target.id + " sai id" : (!matchesFlags(target.kind, flags) ? "quai#" + target.id + " sai loai" : "qua 5000ms khong ra don (tu " + (System.currentTimeMillis() - this.lastAttackTime) + "ms truoc)"))))))));
            }

            target = this.selectTarget(self, templateId, flags, leader, isLead);
        }

        if (target != null && this instanceof ResumeAttack && !this.shouldFollowLeader()) {
            ((ResumeAttack) this).recordKill(target);
        } else if (target != null && this instanceof AutoHunt) {
            ((AutoHunt) this).rememberResumeTarget(target);
        }

        if (target == null && dodged && this.prevX > 0 && this.prevY > 0) {
            Player.moveTo(this.prevX, this.prevY);
        }

        // A job-6 player in a party checks only the first support skill of kind 4; when that slot
        // reports not usable it walks to the first dead party member other than itself, sends a
        // revive and ends the step after about 1.5 s.
        if (Player.partyMode && GameState.party.size() > 0 && self.job.id == 6 && self.hp > 0) {
            for (int i = 0; i < self.supportSkills.size(); ++i) {
                SkillSlot revive;
                if ((revive = (SkillSlot) self.supportSkills.elementAt(i)) != null && revive.skill.kind == 4) {
                    if (!revive.isUsable()) {
                        for (int j = 0; j < GameState.party.size(); ++j) {
                            PartyMember member;
                            if ((member = (PartyMember) GameState.party.elementAt(j)).id != self.id && member.player != null && member.player.hp <= 0) {
                                Player body = member.player;
                                if (Math.abs(self.x - body.x) > 50 || Math.abs(self.y - body.y) > 50) {
                                    Player.moveTo(body.x, body.y);
                                }

                                Sleeper.sleep(500L);
                                ActionSender.getInstance().reviveMember(member.id);
                                revive.lastUse = System.currentTimeMillis();
                                revive.casted = true;
                                self.useSkill(GameState.skillKeys[revive.skill.id], 0);
                                Sleeper.sleep(1000L);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // A kind 1 or 2 monster from targetMonsters replaces no target, or a kind-0 target when
        // the flags ask for kind 1 or 2; it is approached at once.
        if (forced == null && Player.pickEnabled && !this.isMapBlocked() && (target == null || target.kind == 0 && (flags & 6) != 0)) {
            boolean wantElite = (flags & 2) != 0;
            boolean wantBoss = (flags & 4) != 0;

            for (int i = 0; i < targetMonsters.size(); ++i) {
                Choice monster;
                if ((monster = (Choice) targetMonsters.elementAt(i)).hp > 0 && monster.status != 0 && monster.status != 1 && !this.isThreatened(flags, monster.x, monster.y) && !this.isPlayerNearby(monster.x, monster.y) && matchesId(monster, templateId) && (wantElite && monster.kind == 1 || wantBoss && monster.kind == 2) && !MonsterFilter.isFiltered(monster)) {
                    target = monster;
                    this.approachTarget(monster);
                    break;
                }
            }
        }

        if (pendingSkill != null) {
            SkillSlot skill = pendingSkill;
            // Swaps apply only while pendingSkill reports usable. A candidate counts as ready 300
            // ms before its cooldown ends.
            if (skill.isUsable()) {
                if (BotHelper.hasBuff(545) && Player.autoBuffEnabled) {
                    for (int i = 0; i < self.skillSlots.size(); ++i) {
                        SkillSlot candidate;
                        if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id >= 67 && candidate.skill.id <= 72 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                            skill = candidate;
                            break;
                        }
                    }
                }

                if (Player.radonMode) {
                    // These loops have no break, so the last ready matching slot wins, and each
                    // match adds a 500 ms pause.
                    if (self.job.id == 6) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.kind == 2 && (candidate.skill.id < 67 || candidate.skill.id > 72) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 4) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.kind == 2 && candidate.skill.kind != 31 && (candidate.skill.id < 67 || candidate.skill.id > 72) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 3) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 25 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 2) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 13 && !hasStatus(9) || candidate.skill.id == 16) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 1) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 7 || candidate.skill.id == 6) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 5) {
                        for (int i = 0; i < self.skillSlots.size(); ++i) {
                            SkillSlot candidate;
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 42 || candidate.skill.id == 43) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                }
            }

            // Nothing is sent until the chosen skill's full cooldown has passed since its last
            // use.
            if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                // Kind-2 skills are cast without a target and end the step.
                if (skill.skill.kind == 2) {
                    ActionSender.getInstance().useSkill(skill.skill.id);
                    ActionSender.getInstance().confirmSkill();
                    skill.lastUse = System.currentTimeMillis();
                    skill.casted = true;
                    Sleeper.sleep(500L);
                    return;
                }

                if (target != null && target.hp > 0 && (templateId == -1 || target.templateId == templateId) && matchesFlags(target.kind, flags)) {
                    // Kinds 1 and 3 must reach the target within their range plus 30 px; other
                    // kinds skip the range check.
                    if (skill.skill.kind != 1 && skill.skill.kind != 3 || DistanceCalculator.abs(self.x - target.pixelX) <= skill.rangeX + 30 && DistanceCalculator.abs(self.y - target.pixelY) <= skill.rangeY + 30) {
                        int rangeX = skill.rangeX;
                        int rangeY = skill.rangeY;
                        pendingTargets.removeAllElements();
                        extraTargets.removeAllElements();
                        pendingTargets.addElement(target);

                        // Fills up to maxTargets: the target first, then other monsters within 100
                        // px across and 50 px up or down of it in list order, then players in the
                        // skill box around it. Example: maxTargets 3 and four more monsters in the
                        // box gives the target plus the first two found.
                        for (int i = 0; i < GameState.monsters.size() && pendingTargets.size() + extraTargets.size() < skill.maxTargets; ++i) {
                            Choice other;
                            if ((other = (Choice) GameState.monsters.elementAt(i)).status != 0 && other.hp > 0 && other.status != 1 && !other.equals(target) && target.pixelX - 100 <= other.pixelX && other.pixelX <= target.pixelX + 100 && target.pixelY - 50 <= other.pixelY && other.pixelY <= target.pixelY + 50 && matchesFlags(other.kind, flags) && !MonsterFilter.isFiltered(other) && (templateId == -1 || other.templateId == templateId)) {
                                pendingTargets.addElement(other);
                            }
                        }

                        for (int i = 0; i < GameState.players.size() && pendingTargets.size() + extraTargets.size() < skill.maxTargets; ++i) {
                            Player player;
                            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id || player.teamId == self.id) && !BotHelper.isIgnored(player.name) && target.x - rangeX <= player.x && player.x <= target.x + rangeX && target.y - rangeY <= player.y && player.y <= target.y + rangeY) {
                                extraTargets.addElement(player);
                            }
                        }

                        ActionSender.getInstance().useSkill(skill.skill.id);
                        // Only the monsters go out in this request; the players stay in
                        // extraTargets for sendAttack.
                        ActionSender.getInstance().sendSkill(pendingTargets, new ObjectList(), 1);
                        if (Trace.logMob) {
                            long now = System.currentTimeMillis();
                            Trace.logMapLine("RADON skill=" + skill.skill.id + " cd=" + skill.cooldown + "ms | trung " + pendingTargets.size() + "/" + skill.maxTargets + " quai | muc tieu#" + target.id + " hp=" + target.hp + " cach " + DistanceCalculator.distance(self.x, self.y, target.pixelX, target.pixelY) + "px lechX=" + DistanceCalculator.abs(self.x - target.pixelX) + " lechY=" + DistanceCalculator.abs(self.y - target.pixelY) + " rangeX=" + (skill.rangeX + 30) + " rangeY=" + (skill.rangeY + 30) + " | nhip that " + (lastRadonTime == 0L ? 0L : now - lastRadonTime) + "ms");
                            lastRadonTime = now;
                        }

                        skill.lastUse = System.currentTimeMillis();
                        skill.casted = true;
                        // With skipCooldown on, the local skill-use call is left out.
                        if (!BotHelper.skipCooldown) {
                            self.useSkill(GameState.skillKeys[skill.skill.id], 0);
                        }

                        this.lastAttackTime = System.currentTimeMillis();
                        BotHelper.recordAction(this);
                        return;
                    }

                    if (Trace.logMob) {
                        Trace.logMapLine("NGOAI TAM skill=" + skill.skill.id + " tam=" + skill.rangeX + "x" + skill.rangeY + " | quai#" + target.id + " lech " + DistanceCalculator.abs(self.x - target.pixelX) + "x" + DistanceCalculator.abs(self.y - target.pixelY) + " -> bo muc tieu");
                    }

                    // A target out of reach is dropped so the next step picks another.
                    self.target = null;
                    return;
                }

            }
        }
    }

    /**
     * Collects the unfinished drops that match the sprite rules or itemId, are out of danger, have
     * no listed player near and lie within maxDistance, then visits them in turn. For each one it
     * moves to the stand point when more than 40 px away and sends up to 4 pick-up requests,
     * stopping early once the drop reports mode 2 or done, or on the first answer.
     */
    public void pickupItems(int itemId) {
        Player self = Player.current();
        if (!hasBlockingStatus()) {
            nearbyDrops.removeAllElements();
            // The flags only feed the danger check on each drop.
            int flags = this.buildFlags(Player.huntNormal, Player.huntElite, Player.huntBoss);

            for (int i = 0; i < GameState.drops.size(); ++i) {
                ActorMove drop;
                if (!(drop = (ActorMove) GameState.drops.elementAt(i)).done && (self.job.id == 1 && drop.frameSet.typeId == 218 || (BotHelper.isAttackSprite(drop.frameSet) || drop.frameSet.typeId == itemId) && (BotHelper.countNearbyMobs() > 2 || drop.frameSet.frames == 19 || drop.frameSet.looping && BotHelper.hasBuff(drop.frameSet.typeId))) && !this.isThreatened(flags, drop.targetX, drop.targetY) && !this.isPlayerNearby(drop.targetX, drop.targetY) && (BotHelper.maxDistance < 0 || DistanceCalculator.distance(self.x, self.y, drop.targetX, drop.targetY) < BotHelper.maxDistance)) {
                    nearbyDrops.addElement(drop);
                }
            }

            if (nearbyDrops.size() > 0) {
                long pickStart = System.currentTimeMillis();
                if (Trace.logItem) {
                    Trace.logMobLine("NHATDO bat dau " + nearbyDrops.size() + " mon");
                }

                itemLoop:
                for (int i = 0; i < nearbyDrops.size(); ++i) {
                    long itemStart = System.currentTimeMillis();
                    int distance = DistanceCalculator.distance(self.x, self.y, ((ActorMove) nearbyDrops.elementAt(i)).targetX, ((ActorMove) nearbyDrops.elementAt(i)).targetY);
                    ActorMove drop = (ActorMove) nearbyDrops.elementAt(i);
                    // The value from findFreeX is used as the y coordinate of the spot to stand
                    // on.
                    int standY = MapManager.findFreeX(drop.targetX, drop.targetY);
                    if (DistanceCalculator.distance(self.x, self.y, drop.targetX, standY) > 40) {
                        Player.moveTo(drop.targetX, standY);
                    }

                    long arrivedTime = System.currentTimeMillis();
                    self.pickTarget = drop;
                    int attempts = 0;
                    boolean answered = false;

                    for (int tries = 0; tries < 4 && drop.mode != 2 && !drop.done; ++tries) {
                        ++attempts;
                        long requestTime = System.currentTimeMillis();
                        ActionSender.getInstance().pickUp(drop.id);
                        // When no answer arrives, a nearby listed player or the player's death
                        // ends the whole run; that drop is then not marked done.
                        if (!WaitGate.waitForAuto()) {
                            if (Trace.logItem) {
                                Trace.logMobLine("NHAT id=" + drop.frameSet.typeId + " map#" + drop.id + " lan " + attempts + " -> HET 400ms khong hoi dap");
                            }

                            if (this.isPlayerNearby(self.x, self.y) || self.hp <= 0) {
                                break itemLoop;
                            }
                        } else {
                            answered = true;
                            if (Trace.logItem) {
                                Trace.logMobLine("NHAT id=" + drop.frameSet.typeId + " map#" + drop.id + " lan " + attempts + " -> server bao sau " + (System.currentTimeMillis() - requestTime) + "ms");
                            }
                            break;
                        }
                    }

                    if (Trace.logItem) {
                        Trace.logMobLine("XONG 1 mon id=" + drop.frameSet.typeId + " cach " + distance + "px | di toi " + (arrivedTime - itemStart) + "ms + nhat " + (System.currentTimeMillis() - arrivedTime) + "ms (" + attempts + " lan, " + (answered ? "co" : "khong") + " hoi dap) | tong " + (System.currentTimeMillis() - itemStart) + "ms");
                    }

                    // A visited drop is marked done whether or not the pick-up worked, so it is
                    // not tried again.
                    drop.done = true;
                    drop.startTime = System.currentTimeMillis();
                }

                self.target = null;
                if (Trace.logItem) {
                    Trace.logMobLine("NHATDO ket thuc | TONG " + (System.currentTimeMillis() - pickStart) + "ms");
                }

            }
        }
    }

    /**
     * Only looks at buffs when the player's hasBuffs flag is set; a buff of kind 12 blocks
     * attacking and picking up.
     */
    protected static boolean hasBlockingStatus() {
        Player self;
        if ((self = Player.current()).hasBuffs) {
            for (int i = 0; i < self.buffs.size(); ++i) {
                PendingRequest buff;
                if ((buff = (PendingRequest) self.buffs.elementAt(i)) != null && buff.def.kind == 12) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches buff definition ids and, unlike hasBlockingStatus, ignores the hasBuffs flag.
     */
    private static boolean hasStatus(int statusId) {
        Player self = Player.current();

        for (int i = 0; i < self.buffs.size(); ++i) {
            PendingRequest buff;
            if ((buff = (PendingRequest) self.buffs.elementAt(i)) != null && buff.def.id == statusId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the prepared lists into the player's target entries: monsters first, then players,
     * each owned by skillOwners[typeId - 1], so typeId must be at least 1. With more than one
     * entry the rest are arranged around the first entry's position by facing, using at most 6 of
     * them. When both lists are empty targetEntries is left as it was.
     */
    public static void sendAttack(SpriteData sprite) {
        if (pendingTargets.size() > 0 || extraTargets.size() > 0) {
            TargetEntry[] entries = new TargetEntry[pendingTargets.size() + extraTargets.size()];

            int i;
            for (i = 0; i < pendingTargets.size(); ++i) {
                entries[i] = new TargetEntry();
                entries[i].owner = GameState.skillOwners[sprite.typeId - 1];
                entries[i].monster = (Choice) pendingTargets.elementAt(i);
            }

            for (i = 0; i < extraTargets.size(); ++i) {
                entries[i + pendingTargets.size()] = new TargetEntry();
                entries[i + pendingTargets.size()].owner = GameState.skillOwners[sprite.typeId - 1];
                entries[i + pendingTargets.size()].player = (Player) extraTargets.elementAt(i);
            }

            if (entries.length > 1) {
                Point origin = new Point();
                if (entries[0].monster != null) {
                    origin = new Point(entries[0].monster.x, entries[0].monster.y);
                } else if (entries[0].player != null) {
                    origin = new Point(entries[0].player.x, entries[0].player.y);
                }

                ObjectList points = new ObjectList();

                for (i = 1; i < entries.length; ++i) {
                    if (entries[i].monster != null) {
                        points.addElement(new Point(entries[i].monster.x, entries[i].monster.y));
                    } else if (entries[i].player != null) {
                        points.addElement(new Point(entries[i].player.x, entries[i].player.y));
                    }

                    // Checked after adding, so entries 1 to 6 are passed on and the loop stops at
                    // index 6.
                    if (i > 5) {
                        break;
                    }
                }

                Formation.arrange(points, origin, true, Player.current().getFacing());
            }

            Player.current().targetEntries = entries;
        }
    }

    /**
     * Travels to map 22 first, passing zone -2 so no zone change is asked for. There, with no
     * pending action it casts the first support skill with id 67 to 72 that reports not usable;
     * with a pending action it sends request 12, 3, 0 instead.
     */
    protected final void ensureBuffs() {
        if (MapManager.mapId != 22) {
            this.handleMapChange(22, -2, -1, -1);
        } else {
            Player self;
            if ((self = Player.current()).pendingAction == null) {
                for (int i = 0; i < self.supportSkills.size(); ++i) {
                    SkillSlot slot;
                    if ((slot = (SkillSlot) self.supportSkills.elementAt(i)) != null && !slot.isUsable() && slot.skill.id >= 67 && slot.skill.id <= 72) {
                        ActionSender.getInstance().useSkill(slot.skill.id);
                        ActionSender.getInstance().confirmSkill();
                        Sleeper.sleep(500L);
                        break;
                    }
                }

                Sleeper.sleep(200L);
            } else {
                GameState.sendRequest(12, 3, 0);
                Sleeper.sleep(500L);
            }
        }
    }

    /**
     * True when the other player is in none of states 14, 5 and 15 and one of the role or link
     * rules holds. Unlike the inline filters elsewhere, it also pairs roles 4 and 5 and requires a
     * non-negative teamId for the last rule.
     */
    private static boolean isHostile(Player self, Player other) {
        return other.state != 14 && other.state != 5 && other.state != 15 && (other.partyRole == 3 || self.partyRole == 3 || other.partyRole == 1 && self.partyRole == 1 || other.partyRole == 5 && self.partyRole == 4 || other.partyRole == 4 && self.partyRole == 5 || self.teamId >= 0 && self.teamId == other.id || self.allyId >= 0 && self.allyId == other.id || other.teamId >= 0 && other.teamId == self.id);
    }

    /**
     * Finds the closest hostile, usable, unignored and unlisted player in a box around owner built
     * from the current player's range, with 40 px more above and below for jobs 0, 1, 3 and 5. The
     * result, null included, is stored on owner.
     */
    private static Player findNearestPlayer(Player owner) {
        int centerX = owner.x;
        int centerY = owner.y;
        Player nearest = null;
        Player self = Player.current();
        int minX = centerX - self.rangeX() - 10;
        int maxX = centerX + self.rangeX() + 10;
        int minY = centerY - self.rangeY() - (self.job.id != 0 && self.job.id != 1 && self.job.id != 3 && self.job.id != 5 ? 0 : 40);
        int maxY = centerY + self.rangeY() + (self.job.id != 0 && self.job.id != 1 && self.job.id != 3 && self.job.id != 5 ? 0 : 40);
        int nearestDistance = -1;

        for (int i = 0; i < GameState.players.size(); ++i) {
            Player player = (Player) GameState.players.elementAt(i);
            int dx = Math.abs(centerX - player.x);
            int dy = Math.abs(centerY - player.y);
            int distance = dx > dy ? dx : dy;
            if (player != null && minX <= player.x && player.x <= maxX && minY <= player.y && player.y <= maxY && !isUntargetable(player) && isHostile(self, player) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && (nearestDistance == -1 || distance < nearestDistance)) {
                nearest = player;
                nearestDistance = distance;
            }
        }

        owner.targetPlayer = nearest;
        return nearest;
    }

    /**
     * Takes the last usable, unignored and unlisted player in the list, not the closest; on
     * instance maps the player must also be hostile. The result, null included, is stored on the
     * current player.
     */
    private static Player findNearestPlayerAny() {
        Player self = Player.current();
        Player found = null;

        for (int i = 0; i < GameState.players.size(); ++i) {
            Player player;
            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name)) {
                if (MapManager.isInstanceMap()) {
                    if (isHostile(self, player)) {
                        found = player;
                    }
                } else {
                    found = player;
                }
            }
        }

        self.targetPlayer = found;
        return found;
    }

    /**
     * Takes the last usable player whose name is on the PK list and stores the result, null
     * included.
     */
    private static Player findNearestSpecialPlayer() {
        Player self = Player.current();
        Player found = null;

        for (int i = 0; i < GameState.players.size(); ++i) {
            Player player;
            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && PkListMenu.containsName(player.name)) {
                found = player;
            }
        }

        self.targetPlayer = found;
        return found;
    }

    /**
     * Moves to the x of the target and a y from findFreeX, records the target and then pauses for
     * delay ms.
     */
    private static void moveToPlayer(Player target, long delay) {
        if (target != null) {
            Player self = Player.current();
            Player.moveTo(target.x, MapManager.findFreeX(target.x, target.y));
            self.targetPlayer = target;
            Sleeper.sleep(delay);
        }

    }

    private static boolean hasStatusEffect(BuffRef ref) {
        Player self = Player.current();

        for (int i = 0; i < self.buffs.size(); ++i) {
            PendingRequest buff;
            // Compares the buff group with the reference code, so any buff of that group counts.
            if ((buff = (PendingRequest) self.buffs.elementAt(i)) != null && buff.def.group == ref.code) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses at most one of items 275 to 278 per call: the first one owned whose effect is not
     * active, followed by a 200 ms pause.
     */
    public static void useBuffItems() {
        if (!hasStatusEffect(ItemTable.forId((short) 275)) && BotHelper.findItem(275) != null) {
            ActionSender.getInstance().usePotion(BotHelper.findItem(275).code);
            Sleeper.sleep(200L);
            hasStatusEffect(ItemTable.forId((short) 275));
        } else if (!hasStatusEffect(ItemTable.forId((short) 276)) && BotHelper.findItem(276) != null) {
            ActionSender.getInstance().usePotion(BotHelper.findItem(276).code);
            Sleeper.sleep(200L);
            hasStatusEffect(ItemTable.forId((short) 276));
        } else if (!hasStatusEffect(ItemTable.forId((short) 277)) && BotHelper.findItem(277) != null) {
            ActionSender.getInstance().usePotion(BotHelper.findItem(277).code);
            Sleeper.sleep(200L);
            hasStatusEffect(ItemTable.forId((short) 277));
        } else if (!hasStatusEffect(ItemTable.forId((short) 278)) && BotHelper.findItem(278) != null) {
            ActionSender.getInstance().usePotion(BotHelper.findItem(278).code);
            Sleeper.sleep(200L);
            hasStatusEffect(ItemTable.forId((short) 278));
        }

    }

    /**
     * Casts the attack skill on one monster after a successful move, only when its cooldown has
     * passed; lastUse is set before the request goes out.
     */
    public static void useAreaSkill(Choice monster) {
        ObjectList targets = new ObjectList();
        if (monster != null && Player.moveTo(monster.x, monster.y)) {
            Player.current().target = monster;
            targets.addElement(Player.current().target);
            SkillSlot skill = Player.current().attackSkill;
            if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                skill.lastUse = System.currentTimeMillis();
                ActionSender.getInstance().sendSkill(targets, new ObjectList(), 1);
                skill.casted = true;
                Player self = Player.current();
                if (!BotHelper.skipCooldown) {
                    self.useSkill(GameState.skillKeys[skill.skill.id], 0);
                }
            }
        }

    }

    /**
     * Player combat driven by mode: 0 seeks the nearest hostile in range, 1 any player, 2 and 3
     * only PK list names, and 3 falls back to monster hunting when no player is found. A finding
     * call only stores the target, so the attack happens on a later call.
     */
    protected void handleSkillTarget(int mode) {
        Player self = Player.current();
        if (!hasBlockingStatus() && !isSkillBlocked()) {
            Player enemy = self.targetPlayer;
            // Stance 0 is sent once when a stance change from an earlier call is pending and the
            // target is gone.
            if (enemy == null && this.teamSwitching) {
                this.teamSwitching = false;
                ActionSender.getInstance().setStance(0);
            }

            if (self.targetPlayer == null) {
                if (mode == 1) {
                    findNearestPlayerAny();
                } else if (mode == 0) {
                    findNearestPlayer(self);
                } else if (mode == 2 || mode == 3) {
                    findNearestSpecialPlayer();
                }

                if (mode == 3 && self.targetPlayer == null) {
                    this.targetAndCast(-1, this.buildFlags(Player.huntNormal, Player.huntElite, Player.huntBoss));
                }
            } else if (pendingSkill != null) {
                Sleeper.waitForPlayer(enemy);
                SkillSlot skill;
                if (mode == 1) {
                    skill = Player.current().attackSkill;
                } else {
                    skill = pendingSkill;
                }

                if (pendingSkill.isUsable() && mode != 1) {
                    int i;
                    SkillSlot candidate;
                    if (self.job.id == 3) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 25 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }

                            // For job 3 a ready skill 24 is cast at the enemy right inside this
                            // loop, in addition to the cast below.
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 24 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown) {
                                extraTargets.removeAllElements();
                                extraTargets.addElement(enemy);
                                skill = candidate;
                                ActionSender.getInstance().useSkill(candidate.skill.id);
                                ActionSender.getInstance().sendSkill(new ObjectList(), extraTargets, 2);
                                candidate.lastUse = System.currentTimeMillis();
                                candidate.casted = true;
                                if (!BotHelper.skipCooldown) {
                                    self.useSkill(GameState.skillKeys[candidate.skill.id], 0);
                                }
                            }
                        }
                    }

                    if (self.job.id == 1) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 7 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 2) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 16 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 4) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 34 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 5) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 43 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (self.job.id == 6) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.kind == 2 && (candidate.skill.id < 67 || candidate.skill.id > 72) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                }

                if (skill.skill.kind == 2) {
                    if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                        ActionSender.getInstance().useSkill(skill.skill.id);
                        ActionSender.getInstance().confirmSkill();
                        skill.lastUse = System.currentTimeMillis();
                        skill.casted = true;
                        Sleeper.sleep(100L);
                        return;
                    }
                } else {
                    // Kinds 1 and 3 out of range: mode 0 stops here, the other listed modes move
                    // toward the enemy at most once per 300 ms; within that window they go on and
                    // cast anyway.
                    if ((skill.skill.kind == 1 || skill.skill.kind == 3) && (Math.abs(self.x - enemy.x) > skill.rangeX || Math.abs(self.y - enemy.y) > skill.rangeY)) {
                        if (mode != 1 && mode != 2 && mode != 3 && mode != -1) {
                            return;
                        }

                        if (System.currentTimeMillis() - this.lastSwitchTime >= 300L) {
                            moveToPlayer(enemy, 25L);
                            this.lastSwitchTime = System.currentTimeMillis();
                            return;
                        }
                    }

                    useBuffItems();
                    // For PK list targets in modes 2 and 3 the bot either sets stance 3 when
                    // neither side has role 3, or switches team when the two are not linked both
                    // ways.
                    if (PkListMenu.containsName(enemy.name) && (mode == 2 || mode == 3)) {
                        if (!BotHelper.useTeamSwitch) {
                            if (self.partyRole != 3 && enemy.partyRole != 3) {
                                ActionSender.getInstance().setStance(3);
                                this.teamSwitching = true;
                            }
                        } else if (Player.current().teamId != enemy.id || Player.current().id != enemy.teamId) {
                            ActionSender.getInstance().switchTeam(enemy.id);
                        }
                    }

                    int rangeX = skill.rangeX;
                    int rangeY = skill.rangeY;
                    extraTargets.removeAllElements();
                    pendingTargets.removeAllElements();
                    // The enemy always comes first; other linked players in the skill box around
                    // it follow, then monsters of kind 3 only, within 100 px across and 50 px up
                    // or down, until maxTargets is reached.
                    extraTargets.addElement(enemy);

                    for (int i = 0; i < GameState.players.size() && pendingTargets.size() + extraTargets.size() < skill.maxTargets; ++i) {
                        Player player;
                        if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id || player.teamId == self.id) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && enemy.x - rangeX <= player.x && player.x <= enemy.x + rangeX && enemy.y - rangeY <= player.y && player.y <= enemy.y + rangeY) {
                            extraTargets.addElement(player);
                        }
                    }

                    for (int i = 0; i < GameState.monsters.size() && pendingTargets.size() + extraTargets.size() < skill.maxTargets; ++i) {
                        Choice monster;
                        if ((monster = (Choice) GameState.monsters.elementAt(i)).status != 0 && monster.status != 1 && enemy.x - 100 <= monster.pixelX && monster.pixelX <= enemy.x + 100 && enemy.y - 50 <= monster.pixelY && monster.pixelY <= enemy.y + 50 && matchesFlags(monster.kind, 8)) {
                            pendingTargets.addElement(monster);
                        }
                    }

                    ActionSender.getInstance().useSkill(skill.skill.id);
                    ActionSender.getInstance().sendSkill(pendingTargets, extraTargets, 2);
                }

                // The request above goes out whether or not the cooldown passed; lastUse only
                // moves when it did.
                if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                    skill.lastUse = System.currentTimeMillis();
                    skill.casted = true;
                }
            }
        }
    }

    /**
     * True when any visible player's name is on the PK list.
     */
    static boolean anyMonsterAlert() {
        for (int i = 0; i < GameState.players.size(); ++i) {
            if (PkListMenu.containsName(((Player) GameState.players.elementAt(i)).name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first usable player, other than the current one, that fits the active rules and
     * stores it as the target. On instance maps the roles must be 4 and 5 facing each other, and
     * while any PK list player is present only those are taken. Elsewhere mode 2 also needs role 3
     * or 1 or a team link, pkMode 1 needs a PK list name, and rangeLimited 1 needs isInRange.
     */
    private static Player findNextTarget() {
        Player self = Player.current();

        for (int i = 0; i < GameState.players.size(); ++i) {
            Player player;
            if ((player = (Player) GameState.players.elementAt(i)) != null && !isUntargetable(player) && player != Player.current()) {
                if (MapManager.isInstanceMap()) {
                    if (!player.isDead() && !Blacklist.isBlacklisted(player.name) && (self.partyRole == 4 && player.partyRole == 5 || self.partyRole == 5 && player.partyRole == 4)) {
                        if (!anyMonsterAlert()) {
                            Player.current().targetPlayer = player;
                            return player;
                        }

                        if (PkListMenu.containsName(player.name)) {
                            Player.current().targetPlayer = player;
                            return player;
                        }
                    }
                } else if (!BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name)) {
                    if (AttackMode.mode == 2) {
                        if (player.partyRole == 3 || Player.current().id == player.teamId || player.partyRole == 1) {
                            if (AttackMode.pkMode == 1) {
                                if (AttackMode.rangeLimited == 1) {
                                    if (PkListMenu.containsName(player.name) && isInRange(player)) {
                                        Player.current().targetPlayer = player;
                                        return player;
                                    }
                                } else if (PkListMenu.containsName(player.name)) {
                                    Player.current().targetPlayer = player;
                                    return player;
                                }
                            } else {
                                if (AttackMode.rangeLimited != 1) {
                                    Player.current().targetPlayer = player;
                                    return player;
                                }

                                if (isInRange(player)) {
                                    Player.current().targetPlayer = player;
                                    return player;
                                }
                            }
                        }
                    } else if (AttackMode.pkMode == 1) {
                        if (AttackMode.rangeLimited == 1) {
                            if (PkListMenu.containsName(player.name) && isInRange(player)) {
                                Player.current().targetPlayer = player;
                                return player;
                            }
                        } else if (PkListMenu.containsName(player.name)) {
                            Player.current().targetPlayer = player;
                            return player;
                        }
                    } else {
                        if (AttackMode.rangeLimited != 1) {
                            Player.current().targetPlayer = player;
                            return player;
                        }

                        if (isInRange(player)) {
                            Player.current().targetPlayer = player;
                            return player;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Box of the player's attack range around the player; the distance limit is -1, so only the
     * box decides.
     */
    private static boolean isInRange(Player player) {
        Player self = Player.current();
        int selfX = self.x;
        int selfY = self.y;
        int minX = selfX - self.rangeX();
        int maxX = selfX + self.rangeX();
        int minY = selfY - self.rangeY();
        int maxY = selfY + self.rangeY();
        int limit = -1;
        int dx = Math.abs(selfX - player.x);
        int dy = Math.abs(selfY - player.y);
        int distance = dx > dy ? dx : dy;
        return player != null && minX <= player.x && player.x <= maxX && minY <= player.y && player.y <= maxY && (limit == -1 || distance < limit);
    }

    /**
     * Within 50 px on both axes.
     */
    private static boolean isNear(Player first, Player second) {
        return Math.abs(first.x - second.x) <= 50 && Math.abs(first.y - second.y) <= 50;
    }

    /**
     * A buff of kind 10 with id 14 blocks attacking; it is only checked when hasBuffs is set.
     */
    protected static boolean isSkillBlocked() {
        Player self;
        if ((self = Player.current()).hasBuffs) {
            for (int i = 0; i < self.buffs.size(); ++i) {
                PendingRequest buff;
                if ((buff = (PendingRequest) self.buffs.elementAt(i)) != null && buff.def.kind == 10 && buff.def.id == 14) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Throttles the use of item 257 in updateCombat to once per 1500 ms.
     */
    private long lastTeleportTime;

    /**
     * Automatic player combat step: optional item 257 use, then keep, drop or find a player target
     * and cast one skill at it and at linked players near it. Without a target it looks for one,
     * or hunts monsters when idleMode is 0 and none is found; the attack itself happens on a later
     * call.
     */
    protected final void updateCombat() {
        Player self = Player.current();
        if (self.energy >= AttackMode.healThreshold && AttackMode.autoHeal && System.currentTimeMillis() - this.lastTeleportTime >= 1500L && BotHelper.findItem(257) != null) {
            this.lastTeleportTime = System.currentTimeMillis();
            ActionSender.getInstance().usePotion(BotHelper.findItem(257).code);
        }

        if (!hasBlockingStatus() && !isSkillBlocked()) {
            Player enemy = self.targetPlayer;
            extraTargets.removeAllElements();
            pendingTargets.removeAllElements();
            // Both target lists are cleared up front, so sendAttack after this step sees only what
            // this step added.
            if (enemy == null) {
                if (Player.current().partyRole == 3 && AttackMode.mode != 3) {
                    ActionSender.getInstance().setStance(0);
                }

                Player next = findNextTarget();
                if (next == null && AttackMode.idleMode == 0) {
                    this.targetAndCast(-1, this.buildFlags(Player.huntNormal, Player.huntElite, Player.huntBoss));
                    return;
                }

                Sleeper.waitForPlayer(next);
                if (AttackMode.rangeLimited == 0) {
                    moveToPlayer(next, 10L);
                }

            } else if (AttackMode.rangeLimited == 1 && !isInRange(enemy)) {
                self.targetPlayer = null;
            } else if (Blacklist.isBlacklisted(enemy.name)) {
                self.targetPlayer = null;
            } else if (AttackMode.pkMode == 1 && !PkListMenu.containsName(enemy.name)) {
                self.targetPlayer = null;
            } else {
                // Outside limited mode the bot repositions on the enemy once per retargetInterval.
                if (System.currentTimeMillis() - this.lastSwitchTime >= BotHelper.retargetInterval && AttackMode.rangeLimited == 0) {
                    moveToPlayer(enemy, BotHelper.retargetDelay);
                    this.lastSwitchTime = System.currentTimeMillis();
                }

                SkillSlot skill;
                if (Player.radonMode) {
                    skill = pendingSkill;
                } else {
                    skill = Player.current().attackSkill;
                }

                if (skill == null) {
                    return;
                }

                int i;
                SkillSlot candidate;
                // Swaps only when the chosen skill reports usable; the radon mode swaps mirror
                // doTarget, except job 3 also casts skill 24 at the enemy right away, and other
                // modes swap only for jobs 2 and 6.
                if (skill.isUsable()) {
                    if (BotHelper.hasBuff(545) && Player.autoBuffEnabled && Player.current().pendingAction == null) {
                        for (i = 0; i < self.skillSlots.size(); ++i) {
                            if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id >= 67 && candidate.skill.id <= 72 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                skill = candidate;
                                Sleeper.sleep(500L);
                            }
                        }
                    }

                    if (Player.radonMode) {
                        if (self.job.id == 3) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 24 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown) {
                                    extraTargets.removeAllElements();
                                    extraTargets.addElement(enemy);
                                    skill = candidate;
                                    ActionSender.getInstance().useSkill(candidate.skill.id);
                                    ActionSender.getInstance().sendSkill(new ObjectList(), extraTargets, 2);
                                    candidate.lastUse = System.currentTimeMillis();
                                    candidate.casted = true;
                                    if (!BotHelper.skipCooldown) {
                                        self.useSkill(GameState.skillKeys[candidate.skill.id], 0);
                                    }
                                }
                            }
                        }

                        if (self.job.id == 6) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.kind == 2 && (candidate.skill.id < 67 || candidate.skill.id > 72) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 4) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.kind == 2 && candidate.skill.kind != 31 && (candidate.skill.id < 67 || candidate.skill.id > 72) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 3) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 25 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 2) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 13 || candidate.skill.id == 16) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 1) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 7 || candidate.skill.id == 6) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 5) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 42 || candidate.skill.id == 43) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }
                    } else {
                        if (self.job.id == 2) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && candidate.skill.id == 16 && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }

                        if (self.job.id == 6) {
                            for (i = 0; i < self.skillSlots.size(); ++i) {
                                if ((candidate = (SkillSlot) self.skillSlots.elementAt(i)) != null && (candidate.skill.id == 51 || candidate.skill.id == 52) && System.currentTimeMillis() - candidate.lastUse >= candidate.cooldown - 300L) {
                                    skill = candidate;
                                    Sleeper.sleep(500L);
                                }
                            }
                        }
                    }
                }

                int rangeX = skill.rangeX;
                int rangeY = skill.rangeY;
                // A kind-2 skill is sent with no cooldown check, followed by a 500 ms pause.
                if (skill.skill.kind == 2) {
                    ActionSender.getInstance().useSkill(skill.skill.id);
                    ActionSender.getInstance().confirmSkill();
                    skill.lastUse = System.currentTimeMillis();
                    skill.casted = true;
                    if (!BotHelper.skipCooldown) {
                        self.useSkill(GameState.skillKeys[skill.skill.id], 0);
                    }

                    Sleeper.sleep(500L);
                } else {
                    if (!MapManager.isInstanceMap()) {
                        // Stance and team requests are sent only off instance maps. Mode 0
                        // switches team when the two are not linked both ways, and otherwise sets
                        // stance 3 unless both have role 3.
                        switch(AttackMode.mode) {
                            case 0:
                                if (Player.current().teamId != enemy.id || Player.current().id != enemy.teamId) {
                                    ActionSender.getInstance().switchTeam(enemy.id);
                                    break;
                                }

                                if (Player.current().partyRole != 3 || enemy.partyRole != 3) {
                                    ActionSender.getInstance().setStance(3);
                                }
                                break;
                            case 1:
                                if (Player.current().partyRole != 3 || enemy.partyRole != 3) {
                                    ActionSender.getInstance().setStance(3);
                                }
                                break;
                            case 3:
                                if (Player.current().partyRole != 3) {
                                    ActionSender.getInstance().setStance(3);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    extraTargets.removeAllElements();
                    extraTargets.addElement(enemy);
                    // With pkMode 1 and no range limit, linked PK list players join; with the
                    // limit, linked PK list players in the player's range join, then any usable
                    // players within 50 px of the enemy. Without pkMode 1 the same pattern uses
                    // the skill box around the enemy or the player's range.
                    if (AttackMode.pkMode == 1) {
                        if (AttackMode.rangeLimited != 1) {
                            for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                                Player player;
                                if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && PkListMenu.containsName(player.name)) {
                                    extraTargets.addElement(player);
                                }
                            }
                        } else {
                            for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                                Player player;
                                if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(self) && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && isInRange(player) && PkListMenu.containsName(player.name)) {
                                    extraTargets.addElement(player);
                                }
                            }

                            for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                                Player player;
                                if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && isNear(player, enemy)) {
                                    extraTargets.addElement(player);
                                }
                            }
                        }
                    } else if (AttackMode.rangeLimited != 1) {
                        for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                            Player player;
                            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && enemy.x - rangeX <= player.x && player.x <= enemy.x + rangeX && enemy.y - rangeY <= player.y && player.y <= enemy.y + rangeY) {
                                extraTargets.addElement(player);
                            }
                        }

                        for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                            Player player;
                            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && isNear(player, enemy)) {
                                extraTargets.addElement(player);
                            }
                        }
                    } else {
                        for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                            Player player;
                            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(self) && (player.partyRole == 3 || self.partyRole == 3 || player.partyRole == 1 && self.partyRole == 1 || self.teamId >= 0 && self.teamId == player.id || self.allyId >= 0 && self.allyId == player.id) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && isInRange(player)) {
                                extraTargets.addElement(player);
                            }
                        }

                        for (i = 0; i < GameState.players.size() && extraTargets.size() < skill.maxTargets; ++i) {
                            Player player;
                            if ((player = (Player) GameState.players.elementAt(i)).hp > 0 && player.state != 14 && player.state != 5 && player.state != 15 && !player.equals(enemy) && !BotHelper.isIgnored(player.name) && !Blacklist.isBlacklisted(player.name) && isNear(player, enemy)) {
                                extraTargets.addElement(player);
                            }
                        }
                    }

                    // extraTargets always holds at least the enemy here, so only the cooldown
                    // decides whether the cast is sent.
                    if (extraTargets.size() > 0 && System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                        ActionSender.getInstance().useSkill(skill.skill.id);
                        ActionSender.getInstance().sendSkill(new ObjectList(), extraTargets, 2);
                        skill.lastUse = System.currentTimeMillis();
                        skill.casted = true;
                        if (!BotHelper.skipCooldown) {
                            self.useSkill(GameState.skillKeys[skill.skill.id], 0);
                        }
                    }

                }
            }
        }
    }

    /**
     * Called by the running loop for each step; each subclass decides which of the helpers above
     * to use.
     */
    protected abstract void tick();

    /**
     * Each subclass supplies its own text.
     */
    public abstract String toString();
}
