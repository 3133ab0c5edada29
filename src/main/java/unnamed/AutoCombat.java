package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Base for the automated combat tasks. Most state here is static and shared by every task: the mob
 * and player queues, the target lists read by showSkillHits, the session token, the revive flags
 * and the zone-switch retry state. Switching tasks keeps all of it unless prepare or a reset
 * method clears it.
 */
public abstract class AutoCombat {

    public boolean       active;
    public boolean       ready;
    public int           zoneId;
    public int           zoneDestination;
    /**
     * Static, so the skill taken in prepare is shared by every task instance, and the last task to
     * call prepare sets it.
     */
    public static ItemDef autoSkill;
    public int           posX, posY;
    private int          prevX, prevY;
    public AutoCombat    target;

    /**
     * Reused scratch lists: selectTarget, handleSkills and attackPlayers clear and refill them
     * before each cast, and showSkillHits reads whatever the last cast left.
     */
    public static SyncVector mobTargets    = new SyncVector();
    public static SyncVector playerTargets = new SyncVector();
    public static SyncVector itemTargets   = new SyncVector();

    private static boolean waitingRevive = false;
    private static long    reviveStart   = 0;

    /**
     * Mobs and players to keep away from; isNearQueuedMob and isNearPlayer read them when judging
     * a spot.
     */
    public static SyncVector mobQueue    = new SyncVector();
    public static SyncVector playerQueue = new SyncVector();

    protected long lastAttackTime = 0;

    private static boolean sessionActive  = false;
    private static long    sessionStart   = 0;
    private static int     sessionMap     = 0;
    /**
     * Bumped on every start and every end, so a counter captured while one session ran never
     * matches a later one. Example: a start gives 1, the end gives 2 and the next start gives 3,
     * so a holder of 1 now gets 0 from getSessionStart.
     */
    private static int     sessionCounter = 0;

    public int  startX;
    public long startRoom;
    public long startTime;
    private long lastMoveTime;

    public static volatile long    lastLoadTime    = 0;
    public static volatile boolean zoneLoading     = false;
    private static long            lastZoneSendTime = 0;

    private static long    lastSkillTime  = 0;

    private byte                opcode;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream     dataIn;
    private boolean             pendingStance;
    private long                lastBuffTime;

    private static long zoneBlockUntil = 0;

    /**
     * -999 is never a real map id here, so the first switchZone call always resets the retry
     * state.
     */
    private static int     lastZoneSeen = -999;
    private static int     targetZone   = -1;
    private static int     zoneRetries  = 0;
    /**
     * Set after five failed sends to the same zone. From then on switchZone falls back to
     * switchZoneLeastCrowded until the map or the requested zone changes, or a least-crowded
     * switch lands.
     */
    private static boolean zoneGaveUp   = false;

    /**
     * Starting while a session is already active keeps its start time and counter. It only fills
     * in the map when none (<= 0) was recorded and the new one is positive.
     */
    public static synchronized void startSession(int
            map) {
        if (sessionActive) {
            if (sessionMap <= 0 && map > 0) sessionMap = map;
        } else {
            sessionActive  = true;
            sessionStart   = System.currentTimeMillis();
            sessionMap     = map;
            sessionCounter++;
        }
    }

    /**
     * Also bumps the counter, which invalidates every token handed out by getSessionCounter.
     */
    public static synchronized void endSession() {
        sessionActive = false;
        sessionStart  = 0;
        sessionMap    = 0;
        sessionCounter++;
    }

    /**
     * Returns -1 while no session runs; callers keep the value as a token for the calls below.
     */
    public static synchronized int getSessionCounter() {
        return sessionActive ? sessionCounter : -1;
    }

    /**
     * Returns 0 when the session has ended or been replaced since the token was taken.
     */
    public static synchronized long getSessionStart(int
            counter) {
        return (sessionActive && sessionCounter == counter) ? sessionStart : 0;
    }

    public static synchronized int getSessionMap(int counter) {
        return (sessionActive && sessionCounter == counter) ? sessionMap : 0;
    }

    /**
     * Ends the session only if it is still the one the token came from, so a stale caller cannot
     * end a newer session.
     */
    public static synchronized boolean endSessionIfMatches(int counter) {
        if (sessionActive && sessionCounter == counter) {
            endSession();
            return true;
        }
        return false;
    }

    public final void setOpcode(byte op) {
        this.opcode = op;
    }

    /**
     * Must be called before handleEnergyPacket. Each call replaces the stream, so unread bytes of
     * the previous packet are dropped.
     */
    public final void setInputData(byte[] data) {
        inputBuffer = new ByteArrayInputStream(data);
        dataIn      = new DataInputStream(inputBuffer);
    }

    /**
     * For opcodes 4, 60 and 61 the first int is an actor id. When it is our own, the next queued
     * cost from KeyQueue is taken off our energy, clamped at 0. Other opcodes read nothing. A
     * short packet, or no data set yet, ends in a swallowed exception and leaves energy unchanged.
     */
    protected final void handleEnergyPacket() {
        try {
            switch (opcode) {
                case 4:
                case 60:
                case 61: {
                    if (Actor.current().id == dataIn.readInt()) {
                        // Dequeued only for our own id, so queued costs are matched one to one
                        // with these packets in arrival order.
                        int spent = KeyQueue.dequeue();
                        if (spent > 0) {
                            Actor self = Actor.current();
                            self.energy = self.energy - spent;
                            if (self.energy < 0) {
                                self.energy = 0;
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets per-run state before a task starts. endSession and resetRevive run here so a new run
     * never inherits a session token or a revive wait from an earlier one. onPrepared runs last so
     * subclasses see the reset state.
     */
    public void prepare() {
        DebugLog.logAutoStart(this);
        AppUtil.prepareCount = AppUtil.prepareCount + 1;
        zoneId = -1;
        zoneDestination = -1;
        target = null;
        autoSkill = Actor.current().attackSkill;
        // AutoBuff keeps its own skill settings; every other task gets the defaults.
        if (!(this instanceof AutoBuff)) {
            SkillSettingsScreen.applySkillsDefault();
        }
        // -1 makes selectTarget take the spawn-list patrol path on its first call when a spawn
        // list exists.
        AppUtil.cursor = -1;
        AppUtil.routeIndex = 0;
        startX = Actor.current().baseX;
        startRoom = Actor.current().roomId;
        startTime = System.currentTimeMillis();
        endSession();
        resetRevive();
        active = false;
        onPrepared();
    }

    protected void onPrepared() {
    }

    /**
     * Bit 1 is pickup, bit 2 loot and bit 4 attack, so pickup plus attack gives 5. In an excluded
     * zone the result is -1, which matchesMobType accepts for every group and which keeps
     * isNearQueuedMob from ever blocking, since -1 & 6 is 6.
     */
    public final int buildFlags(boolean pickup, boolean loot, boolean attack) {
        if (isZoneExcluded()) return -1;
        int flags = 0;
        if (pickup) {
            flags = 1;
        }
        if (loot) {
            flags = flags | 2;
        }
        if (attack) {
            flags = flags | 4;
        }
        return flags;
    }

    /**
     * Only bosses are queued, or mobs with a non-zero status outside group 3 whose maxHp differs
     * from their template's hpScale. A non-boss in group 0 is regrouped by its maxHp, and the new
     * group is written back to the mob: 10 times hpScale gives group 1, 100 times (or template 89)
     * gives group 2, and anything else is not queued. Example with hpScale 500: maxHp 5000 gives
     * group 1, 50000 gives group 2, and 7000 is skipped. A mob is never added twice.
     */
    public static void queueMob(Mob mob) {
        if (mob.isBoss || (mob.status != 0 && mob.group != 3 && mob.maxHp != mob.getInfo().hpScale)) {
            if (!mob.isBoss && mob.group == 0) {
                if (mob.maxHp == mob.getInfo().hpScale * 10) {
                    mob.group = 1;
                } else if (mob.maxHp == mob.getInfo().hpScale * 100 || mob.template == 89) {
                    mob.group = 2;
                } else {
                    return;
                }
            }
            if (!mobQueue.contains(mob)) {
                mobQueue.addElement(mob);
            }
        }
    }

    public static void removeMob(Mob mob) {
        mobQueue.removeElement(mob);
    }

    public static void clearMobs() {
        mobQueue.removeAllElements();
    }

    /**
     * Keeps the queue in step with the player's current state. A player is added while in faction
     * 3 or mastered by us, and removed once neither holds. We are never queued ourselves.
     */
    public static void queuePlayer(Actor player) {
        if (player != Actor.current()) {
            if (playerQueue.contains(player)) {
                if (player.faction != 3 && player.masterId != Actor.current().id) {
                    playerQueue.removeElement(player);
                }
            } else {
                if (player.faction == 3 || player.masterId == Actor.current().id) {
                    playerQueue.addElement(player);
                }
            }
        }
    }

    public static void clearPlayers() {
        playerQueue.removeAllElements();
    }

    protected static boolean isSelfUnavailable() {
        return isUnavailable(Actor.current());
    }

    /**
     * Dead, or in status 14 or 5. Such actors are skipped as targets and do not count as blocking.
     */
    public static boolean isUnavailable(Actor actor) {
        return actor.hp <= 0 || actor.status == 14 || actor.status == 5;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getZoneDestination() {
        return zoneDestination;
    }

    public boolean isZoneExcluded() {
        return Location.isBlocked(getZoneId());
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * True only for an active HuntTask whose session has started, in an enabled, non-empty party
     * where we are not the first member. The first party member is treated as leader throughout.
     */
    public boolean hasPendingAssist() {
        return (this instanceof HuntTask)
                && ((HuntTask) this).sessionStarted
                && active
                && Actor.partyEnabled
                && AnimationTable.partyMembers.size() > 0
                && !isSelfPartyLeader();
    }

    public long getLastAttackTime() { return lastAttackTime; }

    /**
     * Returns the leader's current mob only if it is alive, its status is not 0 or 1, and the same
     * object is still in AnimationTable.mobs. A stale reference fails the identity search.
     */
    protected Mob findRetaliationTarget() {
        if (!hasPendingAssist()) return null;
        if (AnimationTable.partyMembers.size() == 0) return null;
        PartyMember pm = (PartyMember) AnimationTable.partyMembers.firstElement();
        Actor leader = pm.actor;
        if (leader == null || leader.hp <= 0) return null;
        Mob m = leader.targetMob;
        if (m == null || m.hp <= 0 || m.status == 0 || m.status == 1) return null;
        for (int i = 0; i < AnimationTable.mobs.size(); i++) {
            if (AnimationTable.mobs.elementAt(i) == m) return m;
        }
        return null;
    }

    /**
     * Milliseconds before another zone switch may be sent. The cooldown runs from the later of the
     * last load and the last send: 5000 ms while loading or with a zone item, otherwise 10000 ms.
     * The result is the largest of that, AppUtil.zoneWaitUntil and zoneBlockUntil. Example: with
     * no item, a last send 4000 ms ago and no other blocks, it returns 6000.
     */
    private static long zoneWaitRemaining(boolean hasZoneItem) {
        // Folds any pending server delay into zoneBlockUntil first, so the wait below already
        // counts it.
        applyPendingDelay();
        long now = System.currentTimeMillis();
        long cd = zoneLoading ? 5000L : (hasZoneItem ? 5000L : 10000L);
        long base = Math.max(lastLoadTime, lastZoneSendTime);
        long wait = (base + cd) - now;
        if (wait < 0) wait = 0;
        long fromAppZone = AppUtil.zoneWaitUntil - now;
        if (fromAppZone > wait) wait = fromAppZone;
        long fromSelf = zoneBlockUntil - now;
        if (fromSelf > wait) wait = fromSelf;
        return wait;
    }

    public static String zoneStatusText() {
        int s = zoneWaitSeconds();
        return s > 0 ? "ZONE LOADING: " + s + "s" : "ZONE READY";
    }

    static boolean isPickupMode() {
        // The same two items shorten the zone cooldown in zoneWaitRemaining.
        return AppUtil.findItemSlot(37) != -1 || AppUtil.findItemSlot(35) != -1;
    }

    /**
     * Same computation as zoneWaitRemaining, but it does not consume Game.pendingDelay. A delay
     * not yet folded in is not counted until the next switch attempt.
     */
    static long zoneWaitRemainingNow() {
        long cd   = zoneLoading ? 5000L : (isPickupMode() ? 5000L : 10000L);
        long base = Math.max(lastLoadTime, lastZoneSendTime);
        long wait = (base + cd) - System.currentTimeMillis();
        long fromApp = AppUtil.zoneWaitUntil - System.currentTimeMillis();
        if (fromApp > wait) wait = fromApp;
        long fromSelf = zoneBlockUntil - System.currentTimeMillis();
        if (fromSelf > wait) wait = fromSelf;
        return wait < 0 ? 0 : wait;
    }

    static boolean isZoneWaitOver() {
        return zoneWaitRemainingNow() <= 0;
    }

    /**
     * Rounds up to whole seconds: 1 ms gives 1, 1000 gives 1 and 1001 gives 2.
     */
    public static int zoneWaitSeconds() {
        long wait = zoneWaitRemainingNow();
        return (int) ((wait + 999) / 1000);
    }

    static boolean isStateInvalid() {
        return !AppUtil.ready || AppUtil.lastTarget == null;
    }

    static void resetZoneState() {
        targetZone = -1;
        zoneRetries = 0;
        zoneGaveUp = false;
    }

    /**
     * A recall stamp also counts as recovering until resetRevive clears it.
     */
    public static boolean isRecovering() {
        return waitingRevive || revived || lastRecall != 0;
    }

    private static boolean revived = false;

    public static void resetRevive() {
        waitingRevive = false;
        reviveStart   = 0;
        revived       = false;
        lastRecall    = 0;
    }

    /**
     * The first party member is the leader; with an empty party nobody leads.
     */
    public static boolean isSelfPartyLeader() {
        return AnimationTable.partyMembers.size() > 0
                && ((PartyMember) AnimationTable.partyMembers.firstElement()).id == Actor.current().id;
    }

    /**
     * Called again on every tick; each call either returns early or sends one switch request.
     * Retries are counted per requested zone and reset when the map changes, the requested zone
     * changes or the switch lands.
     */
    protected void switchZone(int targetId) {
        if (isSelfUnavailable()) return;

        if (Location.zone == targetId) {
            targetZone  = -1;
            zoneRetries = 0;
            zoneGaveUp  = false;
            return;
        }

        // A new map invalidates the retry count kept for the old one.
        if (Location.mapId != lastZoneSeen) {
            lastZoneSeen = Location.mapId;
            targetZone  = -1;
            zoneRetries = 0;
            zoneGaveUp  = false;
        }

        if (targetZone != targetId) {
            targetZone  = targetId;
            zoneRetries = 0;
            zoneGaveUp  = false;
        }

        // After five failed tries the requested zone is abandoned for this map, and any zone with
        // few players is taken instead.
        if (zoneGaveUp) {
            switchZoneLeastCrowded(Location.zone);
            return;
        }

        // Item 37 is preferred over 35. Either one lets the switch go out without standing next to
        // the NPC and shortens the cooldown to 5000 ms.
        int itemSlot    = AppUtil.findItemSlot(37);
        if (itemSlot == -1)
            itemSlot    = AppUtil.findItemSlot(35);
        boolean hasZoneItem = (itemSlot != -1);
        long waitLeft   = zoneWaitRemaining(hasZoneItem);
        // Sleeps briefly and leaves the retry to the next tick instead of blocking for the whole
        // cooldown.
        if (waitLeft > 0) {
            if (TraceLog.logMap) TraceLog.log("KHU1 cho CD con " + waitLeft + "ms (khu " + Location.zone + " -> " + targetZone + ", item=" + (hasZoneItem ? "co" : "khong") + ")");
            Sleeper.sleep(100);
            return;
        }

        // Without a zone item the request needs the type-13 NPC within 22 px on both axes. We walk
        // there once and give up this tick if still too far. If the NPC is missing or in status
        // 15, only maps 99, 103 and 134 to 137 allow the switch, and only with an item.
        Actor leader = AnimationTable.findByType(13);
        if (leader == null || leader.status == 15) {
            boolean specialMap;
            long b;
            b = Location.mapId;
            specialMap = (b == 99 || b == 103 || b == 134 || b == 135 || b == 136 || b == 137);
            if (!specialMap || itemSlot < 0) return;
        } else {
            if (itemSlot == -1) {
                if (Math.abs(leader.x - Actor.current().x) > 22 || Math.abs(leader.y - Actor.current().y) > 22) {
                    Actor.moveTo(leader.x, leader.y);
                    Sleeper.sleep(100);
                }
                if (Math.abs(leader.x - Actor.current().x) > 22 || Math.abs(leader.y - Actor.current().y) > 22) return;
            }
        }

        if (isStateInvalid() || isSelfUnavailable()) return;

        System.out.println("[chuyenkhu1] SEND khu " + targetZone + " (lần " + (zoneRetries + 1) + "/5)");
        if (TraceLog.logMap) TraceLog.log("KHU1 GUI doi khu " + Location.zone + " -> " + targetZone + " (lan " + (zoneRetries + 1) + "/5, item=" + (hasZoneItem ? "co" : "khong") + ")");
        // lastZoneSendTime is stamped after the send whatever the outcome, so a failed try still
        // restarts the cooldown.
        long sendT = System.currentTimeMillis();
        ActionSender.instance().sendZoneSwitch(targetZone, itemSlot);
        lastZoneSendTime = System.currentTimeMillis();
        zoneRetries++;

        // Blocks up to 3000 ms for the map to load before judging success.
        Location.waitForLoad(3000L);
        if (TraceLog.logMap) TraceLog.log("KHU1 ket qua sau " + (System.currentTimeMillis() - sendT) + "ms -> dang o khu " + Location.zone + (Location.zone == targetZone ? " OK" : " CHUA VAO"));

        // Success records the zone in zoneDestination for callers. Failure leaves targetZone set
        // so the next call retries, up to five tries.
        if (Location.zone == targetZone) {
            zoneDestination = targetZone;
            targetZone = -1;
            zoneRetries = 0;
        } else if (zoneRetries >= 5) {
            zoneGaveUp = true;
            System.out.println("[chuyenkhu1] Khu " + targetZone + " thử đủ 5 lần không vào được -> chọn khu ÍT NGƯỜI");
        }
    }

    /**
     * Switches to the zone with the fewest players, or for AutoSkillTask to the next block of five
     * zones. While the task is active and a locked character name is set, only that character may
     * switch.
     */
    protected final void switchZoneLeastCrowded(int excludeZone) {
        if (active && AppUtil.lockedName != null
                && !Actor.current().name.equals(AppUtil.lockedName)) {
            return;
        }
        if (isSelfUnavailable()) return;
        int zoneSlot = AppUtil.findItemSlot(37);
        if (zoneSlot == -1) zoneSlot = AppUtil.findItemSlot(35);
        // While the cooldown runs, zoneDestination is set to the current zone, so callers stop
        // waiting on a switch that is not being sent.
        if (zoneWaitRemaining(zoneSlot != -1) > 0) {
            zoneDestination = Location.zone;
            Sleeper.sleep(100);
            return;
        }
        AnimationTable table = AnimationTable.instance();

        Actor leader = AnimationTable.findByType(13);
        if (leader != null && leader.status != 15) {
            if (zoneSlot == -1) {
                if (Math.abs(leader.x - Actor.current().x) > 22 || Math.abs(leader.y - Actor.current().y) > 22) {
                    Actor.moveTo(leader.x, leader.y);
                    Sleeper.sleep(100);
                }
                if (Math.abs(leader.x - Actor.current().x) > 22 || Math.abs(leader.y - Actor.current().y) > 22)
                    return;
            }
        } else if (Location.mapId != 99 && Location.mapId != 103 && Location.mapId != 134
                && Location.mapId != 135 && Location.mapId != 136 && Location.mapId != 137) {
            zoneDestination = Location.zone;
            return;
        }

        if (isStateInvalid() || isSelfUnavailable()) return;

        // With a zone item the player counts are refreshed directly; without one a stop is sent
        // instead. Either way the counts arrive later and are polled below.
        if (zoneSlot != -1) {
            AnimationTable.instance().refreshAll();
        } else {
            zoneSlot = -1;
            ActionSender.instance().sendStop();
        }

        // Polls every 100 ms for up to 50 tries, about 5 s. With no counts by then we stay in the
        // current zone.
        for (int waitTick = 0; waitTick < 50; waitTick++) {
            Sleeper.sleep(100);
            if (AnimationTable.instance().zonePlayerCounts != null) break;
        }
        if (AnimationTable.instance().zonePlayerCounts == null) {
            zoneDestination = Location.zone;
            return;
        }

        int destination = -1;
        int startIndex;
        // The scan starts from the zone to exclude. A negative value starts at the last zone, and
        // a value past the end starts at 0.
        if (excludeZone < 0) {
            startIndex = (table.zonePlayerCounts.length - 1);
        } else if (excludeZone >= table.zonePlayerCounts.length) {
            startIndex = 0;
        } else {
            startIndex = excludeZone;
        }

        // Jumps to the first zone of the next block of five, wrapping around. Example with 20
        // zones: from zone 7 it picks 10, and from zone 17 it picks (3+1)*5 % 20 = 0.
        if (this instanceof AutoSkillTask) {
            int total = table.zonePlayerCounts.length;
            destination = (startIndex / 5 + 1) * 5 % total;
        } else {
            // Visits every zone except startIndex once, going round from startIndex+1. The strict
            // < keeps the first zone met among equal lows. With only one zone the loop never runs
            // and destination stays -1.
            int fewest = -1;
            int i = (startIndex + 1) % table.zonePlayerCounts.length;
            while (i != startIndex) {
                if (fewest == -1 || table.zonePlayerCounts[i] < fewest) {
                    destination = i;
                    fewest = table.zonePlayerCounts[i];
                }
                i = (i + 1) % table.zonePlayerCounts.length;
            }
        }
        System.out.println("[chuyenkhu2] SEND khu " + destination);
        if (TraceLog.logMap) TraceLog.log("KHU2 GUI khu it nguoi " + Location.zone + " -> " + destination);
        long sendT = System.currentTimeMillis();
        ActionSender.instance().sendZoneSwitch(destination, zoneSlot);
        lastZoneSendTime = System.currentTimeMillis();
        Location.waitForLoad(3000L);
        if (TraceLog.logMap) TraceLog.log("KHU2 ket qua sau " + (System.currentTimeMillis() - sendT) + "ms -> dang o khu " + Location.zone + (Location.zone == destination ? " OK" : " CHUA VAO"));

        // On a miss zoneGaveUp stays set, so the next switchZone call comes straight back here.
        if (Location.zone == destination) {
            zoneDestination = destination;
            zoneGaveUp = false;
        } else {
            zoneDestination = Location.zone;
        }
    }

    /**
     * Moves onto the mob and makes it our target. On maps 35 and 37 some mob positions are swapped
     * for a fixed stand point, mostly 24 px off, before moving. Example: on map 35 a mob drawn at
     * (1428,528) is approached at (1452,552).
     */
    protected final void teleportToMob(Mob mob) {
        if (mob == null) return;
        int destX = mob.drawX, destY = mob.drawY;
        Actor self = Actor.current();

        if (Location.mapId == 35) {
            if (mob.drawX == 1428 && mob.drawY == 528) {
                destX = 1452;
                destY = 552;
            } else if (mob.drawX == 1284 && mob.drawY == 528) {
                destX = 1308;
                destY = 552;
            } else if (mob.drawX == 1836 && mob.drawY == 648) {
                destX = 1812;
                destY = 672;
            }
        } else if (Location.mapId == 37) {
            if ((mob.drawX == 876 || mob.drawX == 900) && mob.drawY == 408) {
                destX = 900;
                destY = 432;
            } else if ((mob.drawX == 828 || mob.drawX == 852) && mob.drawY == 360) {
                destX = 852;
                destY = 384;
            } else if ((mob.drawX == 924 || mob.drawX == 876) && mob.drawY == 624) {
                destX = 924;
                destY = 648;
            } else if ((mob.drawX == 732 && mob.drawY == 600) || (mob.drawX == 756 && mob.drawY == 576)) {
                destX = 756;
                destY = 600;
            }
        }

        int preX  = self.x, preY  = self.y;
        int dist  = Geometry.distance(preX, preY, mob.x, mob.y);
        long tMove = System.currentTimeMillis();
        if (Actor.tryAction(destX, destY)) {
            long moveDone = System.currentTimeMillis();
            // The old position goes to prevX/prevY so selectTarget can step back there when
            // blocked with no target.
            prevX = posX;
            prevY = posY;
            posX  = self.x;
            posY  = self.y;
            self.targetMob = mob;
            // Sleeps AppUtil.teleportDelay after a successful move before anything else acts.
            Sleeper.sleep(AppUtil.teleportDelay);
            if (TraceLog.logMob) {
                TraceLog.logMob("APSAT quai#" + mob.serial
                        + " tpl=" + mob.template
                        + " (" + preX + "," + preY + ")->(" + self.x + "," + self.y + ")"
                        + " cach " + dist + "px"
                        + " | move " + (moveDone - tMove) + "ms + tele_quai " + AppUtil.teleportDelay + "ms");
            }
        } else {
            if (TraceLog.logMob)
                TraceLog.logMob("APSAT HONG quai#" + mob.serial
                        + " tpl=" + mob.template
                        + " tai (" + mob.x + "," + mob.y + ")"
                        + " cach " + dist + "px -> bo muc tieu");
            // A failed move drops the target so the next pick starts fresh.
            self.targetMob = null;
        }
    }

    /**
     * True when (x,y) lies within 200 px horizontally and 100 px vertically of a queued mob of a
     * kind we are not hunting. With both the loot and attack bits set, nothing blocks. Dead,
     * group-0 and status-0 mobs are pruned from the queue during the scan.
     */
    private boolean isNearQueuedMob(int flags, int x, int y) {
        if ((flags & 6) == 6) return false;
        for (int i = 0; i < mobQueue.size(); i++) {
            Mob mob = (Mob) mobQueue.elementAt(i);
            if (mob.group == 0 || mob.hp <= 0 || mob.status == 0) {
                mobQueue.removeElement(mob);
                // Steps back after the removal so the element that slid into slot i is still
                // checked.
                i--;
                continue;
            }
            // a queued mob only blocks when its kind is not one we are hunting
            boolean matches;
            if (mob.group == 3)
                matches = false;
            else
                matches = mob.isBoss && (flags & 6) != 6
                        || mob.group == 1 && (flags & 2) == 0
                        || mob.group == 2 && (flags & 4) == 0;
            if (matches
                    && Geometry.absValue(x - mob.drawX) <= 200
                    && Geometry.absValue(y - mob.drawY) <= 100)
                return true;
        }
        return false;
    }

    private boolean playerBlocking;

    /**
     * Counts only while avoidPlayers is on; any living queued player within 300 px on both axes
     * blocks. A hit is latched in playerBlocking until selectTarget or patrolSpawns clears it, and
     * zone rotation is skipped while it is set.
     */
    private boolean isNearPlayer(int x, int y) {
        if (!Actor.avoidPlayers) return false;
        for (int i = 0; i < playerQueue.size(); i++) {
            Actor player = (Actor) playerQueue.elementAt(i);
            if (!isUnavailable(player)
                    && Geometry.absValue(x - player.x) <= 300
                    && Geometry.absValue(y - player.y) <= 300) {
                playerBlocking = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the mob's own position against both the queued mobs and the queued players.
     */
    public final boolean isSafeTarget(int flags, Mob mob) {
        return !isNearQueuedMob(flags, mob.x, mob.y) && !isNearPlayer(mob.x, mob.y);
    }

    protected final void selectTarget(int templ, int flags) {
        selectTarget(templ, flags, null);
    }

    /**
     * One tick of mob combat. It may patrol the spawn list, step away, pick or keep a target,
     * revive a dead party member, and cast at most one skill. A non-null preset replaces the
     * target choice.
     */
    protected final void selectTarget(int templ, int flags, Mob preset) {
        playerBlocking = false;
        Actor self = Actor.current();
        Actor leaderActor = active && AnimationTable.partyMembers.size() > 0
                ? ((PartyMember) AnimationTable.partyMembers.firstElement()).actor : null;
        // True when the task is inactive or no locked character is set, or when we are the locked
        // character and Sleeper reports awake. Only then may this task rotate zones.
        boolean isLocked = !active || AppUtil.lockedName == null
                || self.name.equals(AppUtil.lockedName) && Sleeper.isAwake();
        Mob current = self.targetMob;
        // The spawn-list patrol takes over entirely while the cursor is unset. patrolSpawns leaves
        // the cursor at 0 or more, so later ticks go through chooseTarget instead.
        if (AppUtil.useSpawnList && AppUtil.spawnXs[Location.mapId].size() > 0 && AppUtil.cursor < 0) {
            patrolSpawns(flags, isLocked);
            return;
        }
        boolean blocked = false;
        // Standing next to a mob or player to avoid, or having a target next to one, drops the
        // target. A zone rotation is tried only when no player was involved; otherwise we stay in
        // the zone.
        if (isNearQueuedMob(flags, self.x, self.y)
                || isNearPlayer(self.x, self.y)
                || current != null && isNearQueuedMob(flags, current.x, current.y)) {
            AppUtil.showMessage("Né");
            boolean zoneSwitched = false;
            if (Actor.rotateZoneEnabled && isLocked && !playerBlocking) {
                rotateZone();
                zoneSwitched = true;
            }
            if (zoneSwitched) return;
            blocked = true;
            current = null;
        }

        // The current target is replaced when it is dead or dying, ignored, of the wrong template
        // or group, or when nothing was cast for over 5000 ms.
        if (preset != null) {
            current = preset;
        } else if (current == null
                || current.status == 0
                || current.status == 1
                || current.hp <= 0
                || MonsterFilter.isIgnored(current)
                || !matchesMobId(current, templ)
                || !matchesMobType(current.group, flags)
                || System.currentTimeMillis() - lastAttackTime > 5000L) {
            if (TraceLog.logMob) TraceLog.logMob("DOITARGET vi "
                            + (current == null ? "chua co muc tieu"
                            : current.status == 0 ? "quai#" + current.serial + " status=0 (da chet)"
                            : current.status == 1 ? "quai#" + current.serial + " status=1 (dang chet)"
                            : current.hp <= 0 ? "quai#" + current.serial + " hp<=0"
                            : MonsterFilter.isIgnored(current) ? "quai#" + current.serial + " dinh kich yen"
                            : !matchesMobId(current, templ) ? "quai#" + current.serial + " sai id"
                            : !matchesMobType(current.group, flags) ? "quai#" + current.serial + " sai loai"
                            : "qua 5000ms khong ra don (tu "
                            + (System.currentTimeMillis() - lastAttackTime)
                            + "ms truoc)"));
            current = chooseTarget(self, templ, flags, leaderActor, isLocked);
        }

        // A HuntTask records only its own choices, not targets it follows as a party assist.
        if (current != null && (this instanceof HuntTask) && !hasPendingAssist()) {
            ((HuntTask) this).rememberTarget(current);
        } else if (current != null && (this instanceof AutoHunt)) {
            ((AutoHunt) this).rememberTarget(current);
        }

        // With nothing to attack after a block, go back to the spot held before the last move.
        if (current == null && blocked && prevX > 0 && prevY > 0) {
            Actor.moveTo(prevX, prevY);
        }

        // Job kind 6 in a party: only the first buff slot of kind 4 is looked at. When it is not
        // enabled and another party member is dead, we walk to within 50 px, send a revive, mark
        // the buff used and end the tick there.
        if (Actor.partyEnabled
                && AnimationTable.partyMembers.size() > 0
                && self.job.kind == 6
                && self.hp > 0) {
            for (int i = 0; i < self.buffSlots.size(); i++) {
                ItemDef buff = (ItemDef) self.buffSlots.elementAt(i);
                if (buff != null && buff.info.kind == 4) {
                    if (!buff.isEnabled()) {
                        for (int j = 0; j < AnimationTable.partyMembers.size(); j++) {
                            PartyMember member = (PartyMember) AnimationTable.partyMembers.elementAt(j);
                            if (member.id != self.id
                                    && member.actor != null
                                    && member.actor.hp <= 0) {
                                Actor dead = member.actor;
                                if (Math.abs(self.x - dead.x) > 50 || Math.abs(self.y - dead.y) > 50) {
                                    Actor.moveTo(dead.x, dead.y);
                                }
                                Sleeper.sleep(500L);
                                ActionSender.instance().sendRevive(member.id);
                                buff.lastUse = System.currentTimeMillis();
                                buff.used = true;
                                self.useSkill(AnimationTable.skillSlots[buff.info.id], 0);
                                Sleeper.sleep(1000L);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // With skill packs on, a queued mob of group 1 or 2 can override a missing or group-0
        // target. The flags must hunt that group (bit 2 for group 1, bit 4 for group 2), and its
        // spot must not be blocked.
        if (preset == null && Actor.skillPackEnabled && !isZoneExcluded()
                && (current == null || current.group == 0 && (flags & 6) != 0)) {
            boolean skillOk = (flags & 2) != 0;
            boolean statOk = (flags & 4) != 0;
            for (int i = 0; i < mobQueue.size(); i++) {
                Mob queued = (Mob) mobQueue.elementAt(i);
                if (queued.hp > 0
                        && queued.status != 0
                        && queued.status != 1
                        && !isNearQueuedMob(flags, queued.x, queued.y)
                        && !isNearPlayer(queued.x, queued.y)
                        && matchesMobId(queued, templ)
                        && (skillOk && queued.group == 1 || statOk && queued.group == 2)
                        && !MonsterFilter.isIgnored(queued)) {
                    current = queued;
                    teleportToMob(queued);
                    break;
                }
            }
        }

        if (AutoCombat.autoSkill != null) {
            ItemDef skillToUse = AutoCombat.autoSkill;
            if (skillToUse.isEnabled()) {
                // With status effect 545 and buff skills on, the first ready skill with id 67 to
                // 72 wins.
                if (AppUtil.hasStatusEffect(545) && Actor.useBuffSkills) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef skill = (ItemDef) self.skills.elementAt(i);
                        // A skill counts as ready 300 ms before its cooldown ends. The send below
                        // still waits for the full cooldown, so a skill picked early is simply not
                        // cast this tick.
                        if (skill != null && skill.info.id >= 67 && skill.info.id <= 72
                                && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {
                            skillToUse = skill;
                            break;
                        }
                    }
                }
                // These per-job loops have no break, so the last ready match in the list wins, and
                // each match adds a 500 ms sleep.
                if (Actor.useSkillPriority) {
                    if (self.job.kind == 6) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && skill.info.kind == 2
                                    && (skill.info.id < 67 || skill.info.id > 72)
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {
                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (self.job.kind == 4) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && skill.info.kind == 2 && skill.info.kind != 31
                                    && (skill.info.id < 67 || skill.info.id > 72)
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {

                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (self.job.kind == 3) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && skill.info.id == 25
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {
                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (self.job.kind == 2) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && (skill.info.id == 13 && !hasEffect(9) || skill.info.id == 16)
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {

                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (self.job.kind == 1) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && (skill.info.id == 7 || skill.info.id == 6)
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {
                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                    if (self.job.kind == 5) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            ItemDef skill = (ItemDef) self.skills.elementAt(i);
                            if (skill != null && (skill.info.id == 42 || skill.info.id == 43)
                                    && System.currentTimeMillis() - skill.lastUse >= (skill.cooldown - 300L)) {
                                skillToUse = skill;
                                Sleeper.sleep(500L);
                            }
                        }
                    }
                }
            }

            // Fires only once the full cooldown has passed; otherwise the tick ends without a
            // cast.
            if (System.currentTimeMillis() - skillToUse.lastUse >= skillToUse.cooldown) {
                // Kind 2 skills need no target: cast and end the tick. They do not update
                // lastAttackTime, so they do not hold off the 5000 ms retarget.
                if (skillToUse.info.kind == 2) {
                    ActionSender.instance().sendUseSkill(skillToUse.info.id);
                    ActionSender.instance().sendCastEnd();
                    skillToUse.lastUse = System.currentTimeMillis();
                    skillToUse.used = true;
                    Sleeper.sleep(500L);
                    return;
                }

                // Stop when there is no usable target, or it does not fit the template or the
                // flags.
                if (current == null || current.hp <= 0
                        || templ != -1 && current.template != templ
                        || !matchesMobType(current.group, flags)) {
                    return;
                }

                if (skillToUse.info.kind == 1 || skillToUse.info.kind == 3) {
                    int distX = Geometry.absValue(self.x - current.drawX);
                    int distY = Geometry.absValue(self.y - current.drawY);
                    // Kind 1 and 3 skills allow 30 px beyond their range; any target further out
                    // is dropped.
                    if (distX > skillToUse.rangeX + 30 || distY > skillToUse.rangeY + 30) {
                        if (TraceLog.logMob) TraceLog.logMob("NGOAI TAM skill=" + skillToUse.info.id
                                + " tam=" + skillToUse.rangeX + "x" + skillToUse.rangeY
                                + " | quai#" + current.serial
                                + " lech " + Geometry.absValue(self.x - current.drawX)
                                + "x" + Geometry.absValue(self.y - current.drawY)
                                + " -> bo muc tieu");
                        self.targetMob = null;
                        return;
                    }
                }

                int rangeX = skillToUse.rangeX;
                int rangeY = skillToUse.rangeY;
                mobTargets.removeAllElements();
                playerTargets.removeAllElements();
                mobTargets.addElement(current);

                // The primary target is always first. Other live mobs within 100 px horizontally
                // and 50 px vertically of it are added until maxTargets is reached, and players
                // collected below count against the same limit.
                for (int i = 0; i < AnimationTable.mobs.size() && mobTargets.size() + playerTargets.size() < skillToUse.maxTargets; i++) {
                    Mob m = (Mob) AnimationTable.mobs.elementAt(i);
                    if (m.status != 0 && m.hp > 0 && m.status != 1
                            && !m.equals(current)
                            && current.drawX - 100 <= m.drawX && m.drawX <= current.drawX + 100
                            && current.drawY - 50 <= m.drawY && m.drawY <= current.drawY + 50
                            && matchesMobType(m.group, flags)
                            && !MonsterFilter.isIgnored(m)
                            && (templ == -1 || m.template == templ)) {
                        mobTargets.addElement(m);
                    }
                }
                // Players gathered here share the maxTargets budget and are kept for
                // showSkillHits.
                for (int i = 0; i < AnimationTable.players.size() && mobTargets.size() + playerTargets.size() < skillToUse.maxTargets; i++) {
                    Actor p = (Actor) AnimationTable.players.elementAt(i);
                    if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                            && (p.faction == 3 || self.faction == 3
                            || p.faction == 1 && self.faction == 1
                            || self.masterId >= 0 && self.masterId == p.id
                            || self.allyId >= 0 && self.allyId == p.id
                            || p.masterId == self.id)
                            && !AppUtil.isExcludedName(p.name)
                            && current.x - rangeX <= p.x && p.x <= current.x + rangeX
                            && current.y - rangeY <= p.y && p.y <= current.y + rangeY) {
                        playerTargets.addElement(p);
                    }
                }

                ActionSender.instance().sendUseSkill(skillToUse.info.id);
                // The request carries mobTargets as the hit list, in mode 1.
                ActionSender.instance().sendSkillTargets(mobTargets, new SyncVector(), 1);

                if (TraceLog.logMob) {
                    long now = System.currentTimeMillis();
                    TraceLog.logMob("RADON skill=" + skillToUse.info.id
                            + " cd=" + skillToUse.cooldown + "ms"
                            + " | trung " + mobTargets.size() + "/" + skillToUse.maxTargets + " quai"
                            + " | muc tieu#" + current.serial
                            + " hp=" + current.hp
                            + " cach " + Geometry.distance(self.x, self.y, current.drawX, current.drawY) + "px"
                            + " lechX=" + Geometry.absValue(self.x - current.drawX)
                            + " lechY=" + Geometry.absValue(self.y - current.drawY)
                            + " rangeX=" + (skillToUse.rangeX + 30)
                            + " rangeY=" + (skillToUse.rangeY + 30)
                            + " | nhip that " + (lastSkillTime == 0 ? 0 : now - lastSkillTime) + "ms");
                    lastSkillTime = now;
                }

                skillToUse.lastUse = System.currentTimeMillis();
                skillToUse.used = true;

                // Unless skipped, the cast is also mirrored on the local skill slot.
                if (!AppUtil.skipSlotSync) {
                    self.useSkill(AnimationTable.skillSlots[skillToUse.info.id], 0);
                }

                // Only a targeted cast stamps lastAttackTime and marks this task as the active
                // bot.
                lastAttackTime = System.currentTimeMillis();
                AppUtil.setActiveBot(this);
            }
        }
    }

    /**
     * Picks up eligible drops one after another. duraZoneJP is an extra sprite id treated as
     * collectible. The run stops early when a player comes near or we die.
     */
    public void pickUpItems(int duraZoneJP) {
        Actor self = Actor.current();
        if (hasBlockingEffect()) return;

        itemTargets.removeAllElements();
        int flags = buildFlags(Actor.pickupEnabled, Actor.lootEnabled, Actor.attackEnabled);

        for (int i = 0; i < AnimationTable.itemDrops.size(); i++) {
            ItemSlot2 item = (ItemSlot2) AnimationTable.itemDrops.elementAt(i);
            if (!item.finished) {
                // Job kind 1 always takes sprite 218. Otherwise the sprite must be collectible or
                // duraZoneJP, and in addition we must hold more than 2 health potions, or it is
                // category 19, or it is stackable with its status effect active.
                boolean pickable = self.job.kind == 1 && item.sprite.id == 218
                        || (AppUtil.isCollectible(item.sprite) || item.sprite.id == duraZoneJP)
                        && (AppUtil.countHealthPotions() > 2
                        || item.sprite.category == 19
                        || item.sprite.stackable
                        && AppUtil.hasStatusEffect(item.sprite.id));
                // Drops beside mobs or players to avoid are skipped. With AppUtil.maxRange >= 0,
                // only drops strictly nearer than it are taken.
                if (pickable
                        && !isNearQueuedMob(flags, item.curX, item.curY)
                        && !isNearPlayer(item.curX, item.curY)
                        && (AppUtil.maxRange < 0 || Geometry.distance(self.x, self.y, item.curX, item.curY) < AppUtil.maxRange)) {
                    itemTargets.addElement(item);
                }
            }
        }

        if (itemTargets.size() <= 0) return;

        long tAll = System.currentTimeMillis();
        if (TraceLog.logItem) {
            TraceLog.logItem("NHATDO bat dau " + itemTargets.size() + " mon");
        }

        for (int i = 0; i < itemTargets.size(); i++) {
            long tItem = System.currentTimeMillis();

            int distToItem = Geometry.distance(self.x, self.y,
                    ((ItemSlot2) itemTargets.elementAt(i)).curX, ((ItemSlot2) itemTargets.elementAt(i)).curY);

            ItemSlot2 target = (ItemSlot2) itemTargets.elementAt(i);
            int groundWalkY = Location.findGroundY(target.curX, target.curY);
            // Walks to the ground point under the drop only when more than 40 px away.
            if (Geometry.distance(self.x, self.y, target.curX, groundWalkY) > 40) {
                Actor.moveTo(target.curX, groundWalkY);
            }
            long tAtItem = System.currentTimeMillis();

            self.pickupTarget = target;
            int sent = 0;
            boolean ok = false;
            boolean aborted = false;
            // Up to 4 pick-up requests per drop, stopping early on a reply, or once the drop
            // reaches state 2 or is finished.
            while (sent < 4 && !ok && target.state != 2 && !target.finished) {
                sent++;
                long tSend = System.currentTimeMillis();
                ActionSender.instance().sendPickUp(target.itemId);
                ok = PacketWaiter.awaitReply();
                // With no reply in time, the whole run ends if a player is near or we are dead;
                // otherwise the request is sent again.
                if (!ok) {
                    if (TraceLog.logItem) {
                        TraceLog.logItem("NHAT id=" + target.sprite.id
                                + " map#" + target.itemId
                                + " lan " + sent
                                + " -> HET 400ms khong hoi dap");
                    }
                    if (isNearPlayer(self.x, self.y) || self.hp <= 0) {
                        aborted = true;
                        break;
                    }
                } else if (TraceLog.logItem) {
                    TraceLog.logItem("NHAT id=" + target.sprite.id
                            + " map#" + target.itemId
                            + " lan " + sent
                            + " -> server bao sau " + (System.currentTimeMillis() - tSend) + "ms");
                }
            }
            // a blocked pickup ends the whole run
            if (aborted) break;

            if (TraceLog.logItem) {
                TraceLog.logItem("XONG 1 mon id=" + target.sprite.id
                        + " cach " + distToItem + "px"
                        + " | di toi " + (tAtItem - tItem) + "ms"
                        + " + nhat " + (System.currentTimeMillis() - tAtItem) + "ms"
                        + " (" + sent + " lan, " + (ok ? "co" : "khong") + " hoi dap)"
                        + " | tong " + (System.currentTimeMillis() - tItem) + "ms");
            }

            // Marked finished whether or not the pick-up was confirmed, so a drop is never retried
            // in later runs.
            target.finished = true;
            target.startTime = System.currentTimeMillis();
        }

        // The mob target is cleared after every run, including an aborted one.
        self.targetMob = null;
        if (TraceLog.logItem) {
            TraceLog.logItem("NHATDO ket thuc | TONG " + (System.currentTimeMillis() - tAll) + "ms");
        }
    }

    /**
     * True while effects are on and one of kind 12 is active; combat and pick-up skip their tick
     * then.
     */
    protected static boolean hasBlockingEffect() {
        Actor self = Actor.current();
        if (self.effectsOn) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect effect = (Effect) self.effects.elementAt(i);
                if (effect != null && effect.spec.kind == 12)
                    return true;
            }
        }
        return false;
    }

    private static boolean hasEffect(int effectId) {
        Actor self = Actor.current();
        for (int i = 0; i < self.effects.size(); i++) {
            Effect effect = (Effect) self.effects.elementAt(i);
            if (effect != null && effect.spec.id == effectId)
                return true;
        }
        return false;
    }

    /**
     * Builds the hit list for the last cast, mobs first and then players, and draws a chain from
     * the first hit to at most six others. Effect ids start at 1, hence id - 1 as the index.
     */
    public static void showSkillHits(SkillType skillType) {
        if (mobTargets.size() > 0 || playerTargets.size() > 0) {
            HitTarget[] hits = new HitTarget[mobTargets.size() + playerTargets.size()];
            for (int i = 0; i < mobTargets.size(); i++) {
                hits[i] = new HitTarget();
                hits[i].effect = AnimationTable.hitEffects[skillType.id - 1];
                hits[i].mob = (Mob) mobTargets.elementAt(i);
            }
            for (int i = 0; i < playerTargets.size(); i++) {
                hits[i + mobTargets.size()] = new HitTarget();
                hits[i + mobTargets.size()].effect = AnimationTable.hitEffects[skillType.id - 1];
                hits[i + mobTargets.size()].actor = (Actor) playerTargets.elementAt(i);
            }
            if (hits.length > 1) {
                MapPoint origin = new MapPoint();
                if (hits[0].mob != null) {
                    origin = new MapPoint(hits[0].mob.x, hits[0].mob.y);
                } else if (hits[0].actor != null) {
                    origin = new MapPoint(hits[0].actor.x, hits[0].actor.y);
                }
                SyncVector points = new SyncVector();
                for (int i = 1; i < hits.length; i++) {
                    if (hits[i].mob != null) {
                        points.addElement(new MapPoint(hits[i].mob.x, hits[i].mob.y));
                    } else if (hits[i].actor != null) {
                        points.addElement(new MapPoint(hits[i].actor.x, hits[i].actor.y));
                    }
                    // Breaks after the sixth point, so the chain never has more than 6 links.
                    if (i > 5) {
                        break;
                    }
                }
                EffectRenderer.drawChain(points, origin, true, Actor.current().getFacing());
            }
            Actor.current().hitTargets = hits;
        }
    }

    /**
     * Template 225, and template 202 while in status 8, never match, even when any template (-1)
     * is asked for.
     */
    private static boolean matchesMobId(Mob mob, int mobId) {
        if (mob.template == 202 && mob.status == 8 || mob.template == 225) return false;
        return mobId < 0 || mob.template == mobId;
    }

    /**
     * Negative flags match every group. Otherwise group 0 needs bit 1, group 1 bit 2, group 2 bit
     * 4 and group 3 bit 8. buildFlags never sets bit 8, so group 3 is only reached by passing 8
     * directly. Example: flags 5 match groups 0 and 2.
     */
    private static boolean matchesMobType(int group, int flags) {
        return flags < 0
                || group == 0 && (flags & 1) > 0
                || group == 1 && (flags & 2) > 0
                || group == 2 && (flags & 4) > 0
                || group == 3 && (flags & 8) > 0;
    }

    /**
     * Picks the best mob on the map and moves onto it. Returns null when nothing fits; in that
     * case it may also change zone.
     */
    protected Mob chooseTarget(Actor self, int templ, int flags, Actor leader, boolean isLocked) {
        if (AppUtil.useSpawnList && AppUtil.spawnXs[Location.mapId].size() > 0) {
            patrolSpawns(flags, isLocked);
            return findNearestMobAt(self.x, self.y);
        }
        Actor Master = leader;
        int flagNeed = flags;
        int idMob = templ;
        int cPosY = self.y;
        int cPosX = self.x;
        int bestGroup = -1;
        int bestDist = -1;
        int bestCluster = -1;
        Mob bestMob = null;
        SyncVector mobList = AnimationTable.mobs;

        for (int i = 0; i < mobList.size(); i++) {
            Mob mob = (Mob) mobList.elementAt(i);
            // A mob is skipped when it is dead or dying, not the wanted template or group,
            // ignored, more than 1000 px from a leader other than us, or in a blocked spot.
            if (mob == null
                    || mob.hp <= 0
                    || mob.status == 0
                    || mob.status == 1
                    || !matchesMobId(mob, idMob)
                    || !matchesMobType(mob.group, flagNeed)
                    || MonsterFilter.isIgnored(mob)
                    || Master != null
                    && Master.id != Actor.current().id
                    && Geometry.distance(mob.drawX, mob.drawY, Master.x, Master.y) > 1000
                    || isNearQueuedMob(flagNeed, mob.x, mob.y)
                    || isNearPlayer(mob.x, mob.y)) {

            } else if (isZoneExcluded()) {
                long ctx = getZoneId();
                // In zones 157, 158 and 159 only a boss is taken, the first one found.
                if (ctx == 157 || ctx == 158 || ctx == 159) {
                    if (mob.isBoss) {
                        bestMob = mob;
                        break;
                    }
                } else if (bestDist == -1 || mob.group < bestGroup
                        || mob.drawY < bestCluster
                        || mob.drawY == bestCluster && mob.drawX < bestDist) {
                    // In other excluded zones a mob becomes the best when its group is lower, or
                    // it sits higher up (smaller drawY), or it is on the same row further left.
                    bestGroup = mob.group;
                    bestCluster = mob.drawY;
                    bestDist = mob.drawX;
                    bestMob = mob;
                }
            } else if (AppUtil.maxDistance == -1
                    || Geometry.distance(AppUtil.anchorX, AppUtil.anchorY, mob.drawX, mob.drawY) <= AppUtil.maxDistance) {
                // Outside excluded zones, only mobs within AppUtil.maxDistance of the anchor
                // count, unless it is -1.
                int clusterCount = 0;
                Actor self2 = Actor.current();
                int clusterRadiusX = self2.getRangeX();
                int clusterRadiusY = self2.getRangeY();
                // Counts live mobs within our attack range of this one, itself included. The count
                // is capped at 15 so it fits in four bits.
                for (int j = 0; j < mobList.size(); j++) {
                    Mob n = (Mob) mobList.elementAt(j);
                    if (n != null && n.hp > 0 && n.status != 0 && n.status != 1
                            && !MonsterFilter.isIgnored(n)
                            && Geometry.absValue(n.x - mob.x) <= clusterRadiusX
                            && Geometry.absValue(n.y - mob.y) <= clusterRadiusY)
                        clusterCount++;
                }
                if (clusterCount > 15) clusterCount = 15;
                // The group sits above the cluster count, so a higher group always wins over any
                // cluster size. Example: group 2 with 7 nearby scores 2*16+7 = 39, while group 1
                // with 15 scores only 31. Ties go to the nearer mob, measured from the leader when
                // that leader is someone other than us.
                int cScoreGroup = mob.group << 4 | clusterCount & 15;
                int cDistance = Master == null || Master.id == Actor.current().id
                        ? Geometry.distance(cPosX, cPosY, mob.drawX, mob.drawY)
                        : Geometry.distance(Master.x, Master.y, mob.drawX, mob.drawY);
                if (cScoreGroup > bestGroup || cScoreGroup == bestGroup && cDistance < bestDist) {
                    bestGroup = cScoreGroup;
                    bestDist = cDistance;
                    bestMob = mob;
                }
            }
        }

        Mob fromGroup = bestMob;
        if (bestMob != null) {
            // SkillTargeting may swap the pick for another mob; fromGroup keeps the original for
            // the log.
            bestMob = SkillTargeting.selectTarget(this, bestMob, self, templ, flags, Master);
        }
        if (TraceLog.logMob) {
            if (bestMob != null) {
                // Only meaningful on the scoring path; in excluded zones bestGroup holds a plain
                // group.
                long sc_best = bestGroup;
                long diskNear = (sc_best & 15);
                TraceLog.logMob("CHON quai#" + bestMob.serial
                        + " tpl=" + bestMob.template
                        + " loai=" + bestMob.group
                        + " hp=" + bestMob.hp + "/" + bestMob.maxHp
                        + " tai (" + bestMob.x + "," + bestMob.y + ")"
                        + " cach " + Geometry.distance(cPosX, cPosY, bestMob.drawX, bestMob.drawY) + "px"
                        + " | diem goc=" + sc_best + " (cum goc=" + diskNear + ")"
                        + " | V8 doi muc tieu: "
                        + (fromGroup == bestMob ? "khong" : "CO (goc quai#" + fromGroup.serial + ")")
                        + " | V8 diem=" + SkillTargeting.bestPriority
                        + " cum=" + SkillTargeting.bestHitCount
                        + " ly do=" + SkillTargeting.lastReason
                        + " | song/tong=" + TraceLog.countAliveMobs() + "/" + mobList.size());
            } else {
                TraceLog.logMob("CHON khong ra quai"
                        + " | song/tong=" + TraceLog.countAliveMobs() + "/" + mobList.size()
                        + " | " + TraceLog.describeLocation());
            }
        }
        if (bestMob != null) {
            // On a busy map bosses are dropped and null is returned.
            if (!Location.isMapBusy(Location.mapId)) {

                teleportToMob(bestMob);
            } else {
                if (!bestMob.isBoss) {

                    teleportToMob(bestMob);
                } else {
                    bestMob = null;
                }
            }
        } else if (System.currentTimeMillis() - lastAttackTime >= 1000L && !hasNearbyItem()) {
            // Reached only after 1000 ms without an attack and with no drop left to collect.
            if (isZoneExcluded()) {
                // In an excluded zone, zoneId is set to the map's default zone and the stored
                // position is cleared, unless we are assisting a party leader.
                if (!hasPendingAssist()) {
                    int dest = Location.defaultZone(Location.mapId);
                    if (dest >= 0) zoneId = dest;
                    posY = -1;
                    posX = -1;
                }
            } else if (isLocked) {
                // Rotation needs this task to act for the locked character, no player block and an
                // expired zone cooldown.
                if (Actor.rotateZoneEnabled && !playerBlocking) {
                    if (isZoneWaitOver()) {
                        rotateZone();
                    }
                }
            }
        }
        return bestMob;
    }

    /**
     * Drop test used by chooseTarget. Its rule differs from pickUpItems: here category 19 counts
     * by itself, duraZoneJP is not considered, and queued mobs are not checked.
     */
    protected boolean hasNearbyItem() {
        Actor self = Actor.current();
        int maxRange = AppUtil.maxRange < 0 ? -1 : AppUtil.maxRange;
        for (int i = 0; i < AnimationTable.itemDrops.size(); i++) {
            ItemSlot2 slot = (ItemSlot2) AnimationTable.itemDrops.elementAt(i);
            if (!slot.finished) {
                boolean pickable = self.job.kind == 1 && slot.sprite.id == 218
                        || slot.sprite.category == 19
                        || (AppUtil.isCollectible(slot.sprite)
                        && (AppUtil.countHealthPotions() > 2
                        || slot.sprite.stackable && AppUtil.hasStatusEffect(slot.sprite.id)));
                if (pickable
                        && (maxRange < 0 || Geometry.distance(self.x, self.y, slot.curX, slot.curY) < maxRange)
                        && !isNearPlayer(slot.curX, slot.curY))
                    return true;
            }
        }
        return false;
    }

    /**
     * First living player in faction 3 or 1, or mastered by us.
     */
    static Actor findFirstAvailablePlayer() {
        for (int i = 0; i < AnimationTable.players.size(); i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            if (p != null && !p.isDead() && (p.faction == 3 || Actor.current().id == p.masterId || p.faction == 1))
                return p;
        }
        return null;
    }

    /**
     * Walks the spawn list from the cursor and attacks at the first clear point that has a mob in
     * range, then returns. Reaching the end resets the cursor to 0 and may rotate zones, so points
     * before the starting cursor wait for the next call.
     */
    protected final void patrolSpawns(int flags, boolean isLocked) {
        playerBlocking = false;
        // An out-of-range cursor, including the -1 set by prepare, restarts at the first point.
        if (AppUtil.cursor < 0 || AppUtil.cursor >= AppUtil.spawnXs[Location.mapId].size()) {
            AppUtil.cursor = 0;
        }

        while (true) {
            int gotoX = (Integer) AppUtil.spawnXs[Location.mapId].elementAt(AppUtil.cursor);
            int gotoY = (Integer) AppUtil.spawnYs[Location.mapId].elementAt(AppUtil.cursor);
            Mob target = findNearestMobAt(gotoX, gotoY);
            if (!isNearQueuedMob(flags, gotoX, gotoY)
                    && !isNearPlayer(gotoX, gotoY)
                    && target != null
                    && !isNearQueuedMob(flags, target.x, target.y)) {
                // Remember where we stood so selectTarget can step back here.
                prevX = Actor.current().x;
                prevY = Actor.current().y;
                Actor.moveTo(gotoX, gotoY);
                Actor.current().targetMob = target;
                ActionSender.instance().sendAttack(target.serial);
                AppUtil.setActiveBot(this);
                Sleeper.sleep(50L);
                return;
            }

            // Each skipped point costs 50 ms.
            Sleeper.sleep(50L);
            AppUtil.cursor++;
            if (AppUtil.cursor == AppUtil.spawnXs[Location.mapId].size()) {
                AppUtil.cursor = 0;
                if (Actor.rotateZoneEnabled && isLocked && !playerBlocking) {
                    rotateZone();
                }
                return;
            }
        }
    }

    /**
     * With a route, a call either switches towards the current route zone or, once there, advances
     * the index, wrapping to 0. The move to the next zone happens on the following call.
     */
    private void rotateZone() {
        if (TraceLog.logMap) TraceLog.log("KHU3 het quai -> xoay khu | " + TraceLog.describeLocation() + " CD con " + zoneWaitRemainingNow() + "ms");
        if (AppUtil.routeEnabled) {
            int targetZone = AppUtil.routeZones[AppUtil.routeIndex];
            if (Location.zone != targetZone) {
                switchZone(targetZone);
            } else {
                AppUtil.routeIndex++;
                if (AppUtil.routeIndex >= AppUtil.routeZones.length) {
                    AppUtil.routeIndex = 0;
                }
            }
        } else {
            switchZoneLeastCrowded(Location.zone);
        }
    }

    /**
     * Nearest mob, by the larger of dx and dy, inside a box around (x,y). Horizontally the box is
     * our range plus 10 px on each side. Upward it is our range plus an extra 40 px for job kinds
     * 0, 1, 3 and 5. Downward it is our range but never more than 30 px. Example with range
     * 100x60, job 1 and point (500,300): x from 390 to 610, y from 200 to 330. Only status is
     * checked, not hp.
     */
    protected static Mob findNearestMobAt(int x, int y) {
        Mob target = null;
        Actor self = Actor.current();
        int rangeX = self.getRangeX();
        int rangeY = self.getRangeY();
        int minX = x - rangeX - 10;
        int maxX = x + rangeX + 10;
        int minY = y - rangeY - (self.job.kind == 0 || self.job.kind == 1 || self.job.kind == 3 || self.job.kind == 5 ? 40 : 0);
        int maxY = y + rangeY;
        if (maxY > y + 30) maxY = y + 30;
        int bestDist = -1;

        for (int i = 0; i < AnimationTable.mobs.size(); i++) {
            Mob mob = (Mob) AnimationTable.mobs.elementAt(i);
            int dx = Math.abs(x - mob.x);
            int dy = Math.abs(y - mob.y);
            int dist = dx > dy ? dx : dy;
            if (minX <= mob.x && mob.x <= maxX && minY <= mob.y && mob.y <= maxY
                    && mob.status != 0 && mob.status != 1
                    && (bestDist == -1 || dist < bestDist)) {
                target = mob;
                bestDist = dist;
            }
        }
        return target;
    }

    /**
     * Same test as the skill-pack override in selectTarget: the first queued mob of group 1 or 2
     * that the flags hunt, alive and not blocked.
     */
    protected final Mob findQueuedMob(int templ, int flags) {
        if (!Actor.skillPackEnabled || isZoneExcluded()) return null;
        boolean skillOk = (flags & 2) != 0;
        boolean statOk = (flags & 4) != 0;
        for (int i = 0; i < mobQueue.size(); i++) {
            Mob mob = (Mob) mobQueue.elementAt(i);
            if (mob.hp > 0
                    && mob.status != 0
                    && mob.status != 1
                    && !isNearQueuedMob(flags, mob.x, mob.y)
                    && !isNearPlayer(mob.x, mob.y)
                    && matchesMobId(mob, templ)
                    && (skillOk && mob.group == 1 || statOk && mob.group == 2)
                    && !MonsterFilter.isIgnored(mob)) {
                return mob;
            }
        }
        return null;
    }

    /**
     * Nearest matching mob within mobDistX and mobDistY of (cx,cy), by the larger of dx and dy.
     */
    protected final Mob findNearestMob(int cx, int cy, int templ, int flags, int mobDistX, int mobDistY) {
        Mob closest = null;
        int closestDist = -1;
        for (int i = 0; i < AnimationTable.mobs.size(); i++) {
            Mob mob = (Mob) AnimationTable.mobs.elementAt(i);
            if (mob != null
                    && mob.hp > 0
                    && mob.status != 0
                    && mob.status != 1
                    && matchesMobId(mob, templ)
                    && matchesMobType(mob.group, flags)
                    && !MonsterFilter.isIgnored(mob)
                    && !isNearQueuedMob(flags, mob.x, mob.y)
                    && !isNearPlayer(mob.x, mob.y)) {
                int dx = Math.abs(cx - mob.x);
                int dy = Math.abs(cy - mob.y);
                if (dx <= mobDistX && dy <= mobDistY) {
                    int dist = dx > dy ? dx : dy;
                    if (closestDist < 0 || dist < closestDist) {
                        closest = mob;
                        closestDist = dist;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Takes one step towards a map, zone and point per call. desc -1 means any zone: the first
     * route zone when routes are on, otherwise the least crowded one. Values below -1 take no zone
     * step.
     */
    public void moveToMap(int destMap, int desc, int posX, int posdY) {
        if (TraceLog.logMap) {
            TraceLog.log("REMAP muon map=" + destMap + " khu=" + desc + " (" + posX + "," + posdY + ")"
                    + " | dang " + TraceLog.describeLocation());
        }
        // False only when we are on one of maps 139 to 148 and the destination is outside that
        // range; relocate is used then.
        boolean inEv = (destMap >= 139 && destMap <= 148) || (Location.mapId < 139 || Location.mapId > 148);
        if (!inEv) {
            relocate();
        } else if (Location.mapId != destMap) {
            // On another map this only waits briefly and returns.
            if (!Location.isMapAvailable(destMap)) {
                if (Location.isMapBusy(destMap)) {
                    Sleeper.sleep(100L);
                }
                return;
            }
            Sleeper.sleep(100L);
        } else if (Location.zone != desc) {
            if (desc == -1) {
                if (AppUtil.routeEnabled) {
                    int[] route = AppUtil.routeZones;
                    AppUtil.routeIndex = 0;
                    switchZone(route[0]);
                } else {
                    switchZoneLeastCrowded(desc);
                }
            } else if (desc >= 0) {
                switchZone(desc);
            }
        } else if (posX > 0 && posdY > 0) {
            // Only reached in the right zone. AutoAttackTask walks to the point; other tasks move
            // onto the nearest mob there.
            if (this instanceof AutoAttackTask) {
                Actor.moveTo(posX, posdY);
            } else {
                teleportToMob(findNearestMobAt(posX, posdY));
            }
        }
    }

    /**
     * When the type-13 NPC is within 400 px, steps 400 px away from it and sends a stop. The step
     * goes left when the NPC's x exceeds 400 and right otherwise (x 1000 gives 600, x 300 gives
     * 700). With effect 37 or 35 it drops to the ground line instead. Then it waits up to 5000 ms,
     * returning as soon as hp reaches 0.
     */
    protected static void relocate() {
        Actor self = Actor.current();
        if (!AppUtil.hasStatusEffect(37) && !AppUtil.hasStatusEffect(35)) {
            Actor leader = AnimationTable.findByType(13);
            if (leader != null && Math.abs(leader.x - self.x) <= 400 && Math.abs(leader.y - self.y) <= 400) {
                int offsetX = leader.x > 400 ? leader.x - 400 : leader.x + 400;
                Actor.moveTo(offsetX, leader.y);
            }
            ActionSender.instance().sendStop();
        } else {
            Actor.moveTo(self.x, Location.groundY);
        }
        long deadline = System.currentTimeMillis() + 5000L;
        while (self.hp > 0 && System.currentTimeMillis() < deadline) {
            Sleeper.sleep(100L);
        }
    }

    /**
     * With reviveNow and mp left, a hard reset is sent at once. Otherwise, with forceWait and a
     * living job-6 party member, it waits 2000 ms for a revive before recalling. With no such
     * member, or without forceWait, it resets straight away.
     */
    protected static void handleReviveWait(boolean forceWait) {
        Actor self = Actor.current();
        if (AppUtil.reviveNow && self.mp > 0) {
            mobQueue.removeAllElements();
            endSession();
            Sleeper.paused = true;
            ActionSender.instance().sendHardReset();
            Sleeper.paused = false;
        } else {
            if (forceWait) {
                if (waitingRevive) {
                    if (System.currentTimeMillis() - reviveStart < 2000L) return;
                    waitingRevive = false;
                    revived = true;
                } else if (!revived && Actor.partyEnabled && AnimationTable.partyMembers.size() > 0) {
                    for (int i = 0; i < AnimationTable.partyMembers.size(); i++) {
                        PartyMember m = (PartyMember) AnimationTable.partyMembers.elementAt(i);
                        if (m.id != self.id && m.actor != null && m.actor.hp > 0 && m.actor.job.kind == 6) {
                            AppUtil.showMessage("Chờ hồi sinh");
                            reviveStart = System.currentTimeMillis();
                            waitingRevive = true;
                            return;
                        }
                    }
                }
                // Once revived is set, each call goes to beginRecall until resetRevive clears it.
                if (revived) {
                    beginRecall();
                    return;
                }
            }
            mobQueue.removeAllElements();
            endSession();
            Sleeper.paused = true;
            ActionSender.instance().sendReset();
            Location.clearMapState();
            Sleeper.paused = false;
        }
    }

    /**
     * Game.pendingDelay is in seconds and taken once: it is zeroed here and can only push
     * zoneBlockUntil later. Example: 30 gives now + 30000 ms.
     */
    private static void applyPendingDelay() {
        int d = Game.pendingDelay;
        if (d <= 0) return;
        Game.pendingDelay = 0;
        long block = System.currentTimeMillis() + (long) d * 1000L;
        if (block > zoneBlockUntil) zoneBlockUntil = block;
    }

    private static long lastRecall = 0;

    /**
     * Rate-limited to one reset per 3000 ms.
     */
    private static void beginRecall() {
        long now = System.currentTimeMillis();
        if (lastRecall != 0 && now - lastRecall < 3000L) return;
        lastRecall = now;
        mobQueue.removeAllElements();
        endSession();
        ActionSender.instance().sendReset();
    }

    /**
     * Nearest attackable player around target, by the larger of dx and dy. The box is our range
     * plus 10 px horizontally, plus 40 px both up and down for job kinds 0, 1, 3 and 5. The
     * result, null included, is also stored in target.targetPlayer.
     */
    private static Actor findNearestPlayerTo(Actor target) {
        Actor self = Actor.current();
        int cx = target.x, cy = target.y;
        Actor best = null;
        int rangeX = self.getRangeX();
        int rangeY = self.getRangeY();
        int minX = cx - rangeX - 10, maxX = cx + rangeX + 10;
        int minY = cy - rangeY - (self.job.kind == 0 || self.job.kind == 1 || self.job.kind == 3 || self.job.kind == 5 ? 40 : 0);
        int maxY = cy + rangeY + (self.job.kind == 0 || self.job.kind == 1 || self.job.kind == 3 || self.job.kind == 5 ? 40 : 0);
        int bestDist = -1;

        for (int i = 0; i < AnimationTable.players.size(); i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            int dx = Math.abs(cx - p.x), dy = Math.abs(cy - p.y);
            int dist = dx > dy ? dx : dy;
            if (p != null
                    && minX <= p.x && p.x <= maxX
                    && minY <= p.y && p.y <= maxY
                    && !isUnavailable(p)
                    && canAttackPlayer(self, p)
                    && !AppUtil.isExcludedName(p.name)
                    && !Blacklist.isBlacklisted(p.name)
                    && (bestDist == -1 || dist < bestDist)) {
                best = p;
                bestDist = dist;
            }
        }
        target.targetPlayer = best;
        return best;
    }

    /**
     * The last qualifying player in the list wins. On special maps only players that
     * canAttackPlayer allows count. Our targetPlayer is always overwritten, possibly with null.
     */
    private static Actor findLastEnemy() {
        Actor self = Actor.current();
        Actor last = null;
        for (int i = 0; i < AnimationTable.players.size(); i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                    && !AppUtil.isExcludedName(p.name) && !Blacklist.isBlacklisted(p.name)) {
                if (Location.isSpecialMap()) {
                    if (canAttackPlayer(self, p)) last = p;
                } else {
                    last = p;
                }
            }
        }
        self.targetPlayer = last;
        return last;
    }

    /**
     * Same as findLastEnemy, but limited to names on the PK list.
     */
    private static Actor findLastMatchingPlayer() {
        Actor self = Actor.current();
        Actor last = null;
        for (int i = 0; i < AnimationTable.players.size(); i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                    && !AppUtil.isExcludedName(p.name)
                    && !Blacklist.isBlacklisted(p.name)
                    && PkListMenu.containsName(p.name)) {
                last = p;
            }
        }
        self.targetPlayer = last;
        return last;
    }

    private static void moveToPlayer(Actor target, long settleTime) {
        if (target != null) {
            Actor self = Actor.current();
            Actor.moveTo(target.x, Location.findGroundY(target.x, target.y));
            self.targetPlayer = target;
            Sleeper.sleep(settleTime);
        }
    }

    private static boolean hasEffectFor(Sprite sprite) {
        Actor self = Actor.current();
        for (int i = 0; i < self.effects.size(); i++) {
            Effect effect = (Effect) self.effects.elementAt(i);
            if (effect != null && effect.spec.group == sprite.group)
                return true;
        }
        return false;
    }

    /**
     * Uses at most one of items 275 to 278 per call: the first whose effect group is not active on
     * us and which we hold.
     */
    public static void useBuffItems() {
        if (!hasEffectFor(ItemDatabase.find((short) 275)) && AppUtil.findItem(275) != null) {
            ActionSender.instance().sendUseItem(AppUtil.findItem(275).slot);
            Sleeper.sleep(200L);
            hasEffectFor(ItemDatabase.find((short) 275));
        } else if (!hasEffectFor(ItemDatabase.find((short) 276)) && AppUtil.findItem(276) != null) {
            ActionSender.instance().sendUseItem(AppUtil.findItem(276).slot);
            Sleeper.sleep(200L);
            hasEffectFor(ItemDatabase.find((short) 276));
        } else if (!hasEffectFor(ItemDatabase.find((short) 277)) && AppUtil.findItem(277) != null) {
            ActionSender.instance().sendUseItem(AppUtil.findItem(277).slot);
            Sleeper.sleep(200L);
            Sprite s = ItemDatabase.find((short) 277);
            hasEffectFor(s);
        } else if (!hasEffectFor(ItemDatabase.find((short) 278)) && AppUtil.findItem(278) != null) {
            ActionSender.instance().sendUseItem(AppUtil.findItem(278).slot);
            Sleeper.sleep(200L);
            Sprite s = ItemDatabase.find((short) 278);
            hasEffectFor(s);
        }
    }

    /**
     * Casts only when the move succeeds and the attack skill's full cooldown has passed.
     */
    public static void castOnTarget(Mob target) {
        SyncVector m = new SyncVector();
        if (target != null && Actor.moveTo(target.x, target.y)) {
            Actor self = Actor.current();
            self.targetMob = target;
            m.addElement(self.targetMob);
            ItemDef skill = self.attackSkill;
            if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                skill.lastUse = System.currentTimeMillis();
                ActionSender.instance().sendSkillTargets(m, new SyncVector(), 1);
                skill.used = true;
                if (!AppUtil.skipSlotSync) {
                    self.useSkill(AnimationTable.skillSlots[skill.info.id], 0);
                }
            }
        }
    }

    /**
     * flags acts as a priority here: 0 picks the nearest attackable player, 1 the last enemy with
     * the plain attack skill, 2 and 3 PK-list players, and 3 falls back to mob combat when none is
     * found. A call either looks up a target or attacks, never both.
     */
    protected void handleSkills(int flags) {
        Actor self = Actor.current();
        if (hasBlockingEffect() || hasStunEffect()) return;

        Actor target = self.targetPlayer;
        int priority = flags;

        // The stance set for a PK target is reverted to 0 once that target is gone.
        if (target == null && pendingStance) {
            pendingStance = false;
            ActionSender.instance().sendStance(0);
        }

        if (self.targetPlayer == null) {
            if (priority == 1) {
                findLastEnemy();
            } else if (priority == 0) {
                findNearestPlayerTo(self);
            } else if (priority == 2 || priority == 3) {
                findLastMatchingPlayer();
            }
            if (priority == 3 && self.targetPlayer == null) {
                selectTarget(-1, buildFlags(Actor.pickupEnabled, Actor.lootEnabled, Actor.attackEnabled));
                return;
            }
            return;
        }

        if (autoSkill == null) return;
        Sleeper.trackTarget(target);

        ItemDef skill = null;
        if (priority == 1) {
            skill = Actor.current().attackSkill;
        } else {
            skill = autoSkill;
        }
        if (autoSkill.isEnabled() && priority != 1) {
            if (self.job.kind == 3) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.id == 25
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                    s = (ItemDef) self.skills.elementAt(i);
                    // Skill 24 is cast on the target right away inside the loop, apart from the
                    // skill chosen for the main cast.
                    if (s != null && s.info.id == 24
                            && System.currentTimeMillis() - s.lastUse >= s.cooldown) {

                        playerTargets.removeAllElements();
                        playerTargets.addElement(target);
                        skill = s;
                        ActionSender.instance().sendUseSkill(s.info.id);
                        ActionSender.instance().sendSkillTargets(new SyncVector(), playerTargets, 2);
                        s.lastUse = System.currentTimeMillis();
                        s.used = true;
                        if (AppUtil.skipSlotSync) continue;
                        self.useSkill(AnimationTable.skillSlots[s.info.id], 0);
                    }
                }
            }

            if (self.job.kind == 1) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.id == 7
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (self.job.kind == 2) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.id == 16
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (self.job.kind == 4) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.id == 34
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (self.job.kind == 5) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.id == 43
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (self.job.kind == 6) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    if (s != null && s.info.kind == 2
                            && (s.info.id < 67 || s.info.id > 72)
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }
        }

        // Kind 2 skills are cast without a target as soon as the full cooldown has passed.
        if (skill.info.kind == 2) {
            if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
                ActionSender.instance().sendUseSkill(skill.info.id);
                ActionSender.instance().sendCastEnd();
                skill.lastUse = System.currentTimeMillis();
                skill.used = true;
                Sleeper.sleep(100L);
                return;
            }
        } else {
            if ((skill.info.kind == 1 || skill.info.kind == 3)
                    && (Math.abs(self.x - target.x) > skill.rangeX || Math.abs(self.y - target.y) > skill.rangeY)) {
                // Priority 0 never moves to an out-of-range target. Other priorities move at most
                // once every 300 ms and cast on a later call.
                if (priority != 1 && priority != 2 && priority != 3 && priority != -1) {
                    return;
                }
                if (System.currentTimeMillis() - lastMoveTime >= 300L) {
                    moveToPlayer(target, 25L);
                    lastMoveTime = System.currentTimeMillis();
                    return;
                }
            }
            useBuffItems();

            // For PK-list targets under priority 2 or 3, the stance is changed, or the leader in
            // leader mode. pendingStance records the stance change so it can be reverted.
            if (PkListMenu.containsName(target.name) && (priority == 2 || priority == 3)) {
                if (!AppUtil.leaderMode) {
                    if (self.faction != 3 && target.faction != 3) {
                        ActionSender.instance().sendStance(3);
                        pendingStance = true;
                    }
                } else if (Actor.current().masterId != target.id || Actor.current().id != target.masterId) {
                    ActionSender.instance().sendChangeLeader(target.id);
                }
            }

            int rangeX = skill.rangeX;
            int rangeY = skill.rangeY;
            playerTargets.removeAllElements();
            mobTargets.removeAllElements();
            playerTargets.addElement(target);

            // After the target itself, other attackable players within skill range of it fill the
            // remaining maxTargets slots.
            for (int i = 0; i < AnimationTable.players.size() && mobTargets.size() + playerTargets.size() < skill.maxTargets; i++) {
                Actor p = (Actor) AnimationTable.players.elementAt(i);
                if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                        && !p.equals(target)
                        && (p.faction == 3 || self.faction == 3
                        || p.faction == 1 && self.faction == 1
                        || self.masterId >= 0 && self.masterId == p.id
                        || self.allyId >= 0 && self.allyId == p.id
                        || p.masterId == self.id)
                        && !AppUtil.isExcludedName(p.name)
                        && !Blacklist.isBlacklisted(p.name)
                        && target.x - rangeX <= p.x && p.x <= target.x + rangeX
                        && target.y - rangeY <= p.y && p.y <= target.y + rangeY) {
                    playerTargets.addElement(p);
                }
            }
            // Flags 8 admit only group-3 mobs near the target.
            for (int i = 0; i < AnimationTable.mobs.size() && mobTargets.size() + playerTargets.size() < skill.maxTargets; i++) {
                Mob m = (Mob) AnimationTable.mobs.elementAt(i);
                if (m.status != 0 && m.status != 1
                        && target.x - 100 <= m.drawX && m.drawX <= target.x + 100
                        && target.y - 50 <= m.drawY && m.drawY <= target.y + 50
                        && matchesMobType(m.group, 8)) {
                    mobTargets.addElement(m);
                }
            }

            ActionSender.instance().sendUseSkill(skill.info.id);
            ActionSender.instance().sendSkillTargets(mobTargets, playerTargets, 2);
        }
        // lastUse is stamped only when the full cooldown had passed, so a send inside the cooldown
        // leaves it as it was.
        if (System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
            skill.lastUse = System.currentTimeMillis();
            skill.used = true;
        }
    }

    static boolean anyRivalNearby() {
        for (int i = 0; i < AnimationTable.players.size(); i++) {
            if (PkListMenu.containsName(((Actor) AnimationTable.players.elementAt(i)).name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while effects are on and the kind-10 effect with id 14 is active.
     */
    protected static boolean hasStunEffect() {
        Actor self = Actor.current();
        if (self.effectsOn) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect effect = (Effect) self.effects.elementAt(i);
                if (effect != null && effect.spec.kind == 10 && effect.spec.id == 14)
                    return true;
            }
        }
        return false;
    }

    /**
     * Off map 22 this heads there with desc -2, which requests no zone. On map 22 with no pending
     * teleport, the first disabled skill with id 67 to 72 in a buff slot is cast.
     */
    protected final void returnToTown() {
        if (Location.mapId != 22) {
            moveToMap(22, -2, -1, -1);
        } else {
            Actor self = Actor.current();
            if (self.pendingTeleport == null) {
                for (int i = 0; i < self.buffSlots.size(); i++) {
                    ItemDef buff = (ItemDef) self.buffSlots.elementAt(i);
                    if (buff != null && !buff.isEnabled() && buff.info.id >= 67 && buff.info.id <= 72) {
                        ActionSender.instance().sendUseSkill(buff.info.id);
                        ActionSender.instance().sendCastEnd();
                        Sleeper.sleep(500L);
                        break;
                    }
                }
                Sleeper.sleep(200L);
            } else {
                AnimationTable.triggerAnimation(12, 3, 0);
                Sleeper.sleep(500L);
            }
        }
    }

    /**
     * The target must not be in status 14, 5 or 15. In addition, either side is in faction 3, both
     * are in faction 1, one is in 4 and the other in 5, or the two are linked through master or
     * ally ids.
     */
    private static boolean canAttackPlayer(Actor self, Actor target) {
        return target.status != 14 && target.status != 5 && target.status != 15
                && (target.faction == 3
                || self.faction == 3
                || target.faction == 1 && self.faction == 1
                || target.faction == 5 && self.faction == 4
                || target.faction == 4 && self.faction == 5
                || self.masterId >= 0 && self.masterId == target.id
                || self.allyId >= 0 && self.allyId == target.id
                || target.masterId >= 0 && target.masterId == self.id);
    }

    /**
     * First player that fits the current attack settings; it is also set as our targetPlayer. On
     * special maps only faction 4 against 5 counts, and while any PK-list player is present only
     * those are chosen.
     */
    private static Actor findNextPlayerTarget() {
        Actor self = Actor.current();
        for (int i = 0; i < AnimationTable.players.size(); i++) {
            Actor p = (Actor) AnimationTable.players.elementAt(i);
            if (p == null || isUnavailable(p) || p == Actor.current()) continue;

            if (Location.isSpecialMap()) {
                if (p.isDead() || Blacklist.isBlacklisted(p.name)) continue;
                if (self.faction == 4 && p.faction == 5 || self.faction == 5 && p.faction == 4) {
                    if (anyRivalNearby()) {
                        if (PkListMenu.containsName(p.name)) {
                            Actor.current().targetPlayer = p;
                            return p;
                        }
                    } else {
                        Actor.current().targetPlayer = p;
                        return p;
                    }
                }
            } else if (!AppUtil.isExcludedName(p.name) && !Blacklist.isBlacklisted(p.name)) {
                // Mode 2 first requires the player to be in faction 3 or 1, or mastered by us.
                // pkOnly then limits to the PK list, and moveMode 1 limits to our own range.
                if (AttackMode.mode == 2) {
                    if (p.faction == 3 || Actor.current().id == p.masterId || p.faction == 1) {
                        if (AttackMode.pkOnly == 1) {
                            if (AttackMode.moveMode == 1) {
                                if (PkListMenu.containsName(p.name) && isInRange(p)) {
                                    Actor.current().targetPlayer = p;
                                    return p;
                                }
                            } else if (PkListMenu.containsName(p.name)) {
                                Actor.current().targetPlayer = p;
                                return p;
                            }
                        } else if (AttackMode.moveMode == 1) {
                            if (isInRange(p)) {
                                Actor.current().targetPlayer = p;
                                return p;
                            }
                        } else {
                            Actor.current().targetPlayer = p;
                            return p;
                        }
                    }
                } else if (AttackMode.pkOnly == 1) {
                    if (AttackMode.moveMode == 1) {
                        if (PkListMenu.containsName(p.name) && isInRange(p)) {
                            Actor.current().targetPlayer = p;
                            return p;
                        }
                    } else if (PkListMenu.containsName(p.name)) {
                        Actor.current().targetPlayer = p;
                        return p;
                    }
                } else if (AttackMode.moveMode == 1) {
                    if (isInRange(p)) {
                        Actor.current().targetPlayer = p;
                        return p;
                    }
                } else {
                    Actor.current().targetPlayer = p;
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Box test of our own range around us. bestDist stays -1, so the last clause is always true
     * and only the box decides.
     */
    private static boolean isInRange(Actor target) {
        Actor self = Actor.current();
        int cx = self.x, cy = self.y;
        int rangeX = self.getRangeX();
        int rangeY = self.getRangeY();
        int minX = cx - rangeX, maxX = cx + rangeX;
        int minY = cy - rangeY, maxY = cy + rangeY;
        int bestDist = -1;
        int dx = Math.abs(cx - target.x), dy = Math.abs(cy - target.y);
        int dist = dx > dy ? dx : dy;
        return target != null && minX <= target.x && target.x <= maxX &&
                minY <= target.y && target.y <= maxY &&
                (bestDist == -1 || dist < bestDist);
    }

    /**
     * Within 50 px on both axes.
     */
    private static boolean isNear(Actor a, Actor b) {
        return Math.abs(a.x - b.x) <= 50 && Math.abs(a.y - b.y) <= 50;
    }

    /**
     * Player combat tick. A call either finds and approaches a target or attacks the current one.
     * Item 257 is used at most every 1500 ms once our level reaches AttackMode.minLevel.
     */
    protected final void attackPlayers() {
        Actor self = Actor.current();
        if (self.level >= AttackMode.minLevel && AttackMode.autoUseItem
                && System.currentTimeMillis() - lastBuffTime >= 1500L && AppUtil.findItem(257) != null) {
            lastBuffTime = System.currentTimeMillis();
            ActionSender.instance().sendUseItem(AppUtil.findItem(257).slot);
        }
        if (hasBlockingEffect() || hasStunEffect()) return;

        Actor target = self.targetPlayer;
        playerTargets.removeAllElements();
        mobTargets.removeAllElements();
        if (target == null) {
            // Faction 3 drops to stance 0 while looking for a target, except in mode 3.
            if (Actor.current().faction == 3 && AttackMode.mode != 3) {
                ActionSender.instance().sendStance(0);
            }
            Actor found = findNextPlayerTarget();
            // With fallbackMode 0 and no player found, the tick is spent on mob combat instead.
            if (found == null && AttackMode.fallbackMode == 0) {
                selectTarget(-1, buildFlags(Actor.pickupEnabled, Actor.lootEnabled, Actor.attackEnabled));
                return;
            }
            Sleeper.trackTarget(found);
            if (AttackMode.moveMode == 0) {
                moveToPlayer(found, 10L);
            }
            return;
        }
        // With moveMode 1, a target that leaves our range is dropped rather than chased.
        if (AttackMode.moveMode == 1 && !isInRange(target)) {
            self.targetPlayer = null;
            return;
        }
        if (Blacklist.isBlacklisted(target.name)) {
            self.targetPlayer = null;
            return;
        }
        if (AttackMode.pkOnly == 1 && !PkListMenu.containsName(target.name)) {
            self.targetPlayer = null;
            return;
        }
        // With moveMode 0, we re-approach at most once per AppUtil.retargetDelay.
        if (System.currentTimeMillis() - lastMoveTime >= AppUtil.retargetDelay && AttackMode.moveMode == 0) {
            moveToPlayer(target, AppUtil.moveDelay);
            lastMoveTime = System.currentTimeMillis();
        }
        ItemDef skill;
        if (Actor.useSkillPriority) {
            skill = autoSkill;
        } else {
            skill = Actor.current().attackSkill;
        }
        if (skill == null) return;

        if (skill.isEnabled()) {
            if (AppUtil.hasStatusEffect(545) && Actor.useBuffSkills && Actor.current().pendingTeleport == null) {
                for (int i = 0; i < self.skills.size(); i++) {
                    ItemDef s = (ItemDef) self.skills.elementAt(i);
                    // Same 300 ms early readiness as in selectTarget. The last ready match in each
                    // loop wins, and each match sleeps 500 ms.
                    if (s != null && s.info.id >= 67 && s.info.id <= 72
                            && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                        skill = s;
                        Sleeper.sleep(500L);
                    }
                }
            }

            if (Actor.useSkillPriority) {

                if (self.job.kind == 3) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && s.info.id == 24
                                && System.currentTimeMillis() - s.lastUse >= s.cooldown) {

                            playerTargets.removeAllElements();
                            playerTargets.addElement(target);
                            skill = s;
                            ActionSender.instance().sendUseSkill(s.info.id);
                            ActionSender.instance().sendSkillTargets(new SyncVector(), playerTargets, 2);
                            s.lastUse = System.currentTimeMillis();
                            s.used = true;
                            if (AppUtil.skipSlotSync) continue;
                            self.useSkill(AnimationTable.skillSlots[s.info.id], 0);
                        }
                    }
                }

                if (self.job.kind == 6) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && s.info.kind == 2
                                && (s.info.id < 67 || s.info.id > 72)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 4) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && s.info.kind == 2 && s.info.kind != 31
                                && (s.info.id < 67 || s.info.id > 72)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 3) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && s.info.id == 25
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 2) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && (s.info.id == 13 || s.info.id == 16)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 1) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && (s.info.id == 7 || s.info.id == 6)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 5) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && (s.info.id == 42 || s.info.id == 43)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }
            } else {
                if (self.job.kind == 2) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && s.info.id == 16
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }

                if (self.job.kind == 6) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        ItemDef s = (ItemDef) self.skills.elementAt(i);
                        if (s != null && (s.info.id == 51 || s.info.id == 52)
                                && System.currentTimeMillis() - s.lastUse >= (s.cooldown - 300L)) {
                            skill = s;
                            Sleeper.sleep(500L);
                        }
                    }
                }
            }
        }

        int rangeX = skill.rangeX;
        int rangeY = skill.rangeY;
        if (skill.info.kind == 2) {
            ActionSender.instance().sendUseSkill(skill.info.id);
            ActionSender.instance().sendCastEnd();
            skill.lastUse = System.currentTimeMillis();
            skill.used = true;
            if (!AppUtil.skipSlotSync) {
                self.useSkill(AnimationTable.skillSlots[skill.info.id], 0);
            }
            Sleeper.sleep(500L);
            return;
        }

        // outside special maps, set the stance or leader that lets us hit the target
        if (!Location.isSpecialMap()) {
            // Mode 0 first makes the target our leader. Stance 3 is set only on a later call, once
            // the master link points both ways. Modes 1 and 3 set stance 3 directly, and mode 3
            // checks only our own faction.
            switch (AttackMode.mode) {
                case 0:
                    if (Actor.current().masterId != target.id || Actor.current().id != target.masterId) {
                        ActionSender.instance().sendChangeLeader(target.id);
                        break;
                    }
                    if (Actor.current().faction != 3 || target.faction != 3) {
                        ActionSender.instance().sendStance(3);
                    }
                    break;
                case 1:
                    if (Actor.current().faction != 3 || target.faction != 3) {
                        ActionSender.instance().sendStance(3);
                    }
                    break;
                case 3:
                    if (Actor.current().faction != 3) {
                        ActionSender.instance().sendStance(3);
                    }
                    break;
                default:
                    break;
            }
        }

        playerTargets.removeAllElements();
        playerTargets.addElement(target);
        // Extra targets fill up to maxTargets after the target. With pkOnly they must be on the PK
        // list. With moveMode 1 they must be in our own range instead of the skill range around
        // the target. Except for pkOnly with moveMode 0, a last pass adds any living player within
        // 50 px of the target, whatever the faction.
        if (AttackMode.pkOnly == 1) {
            if (AttackMode.moveMode != 1) {
                for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                    Actor p = (Actor) AnimationTable.players.elementAt(i);
                    if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                            && !p.equals(target)
                            && (p.faction == 3 || self.faction == 3
                            || p.faction == 1 && self.faction == 1
                            || self.masterId >= 0 && self.masterId == p.id
                            || self.allyId >= 0 && self.allyId == p.id)
                            && !AppUtil.isExcludedName(p.name)
                            && !Blacklist.isBlacklisted(p.name)
                            && PkListMenu.containsName(p.name)) {
                        playerTargets.addElement(p);
                    }
                }
            } else {
                for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                    Actor p = (Actor) AnimationTable.players.elementAt(i);
                    if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                            && !p.equals(self)
                            && (p.faction == 3 || self.faction == 3
                            || p.faction == 1 && self.faction == 1
                            || self.masterId >= 0 && self.masterId == p.id
                            || self.allyId >= 0 && self.allyId == p.id)
                            && !AppUtil.isExcludedName(p.name)
                            && !Blacklist.isBlacklisted(p.name)
                            && isInRange(p)
                            && PkListMenu.containsName(p.name)) {
                        playerTargets.addElement(p);
                    }
                }
                for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                    Actor p = (Actor) AnimationTable.players.elementAt(i);
                    if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                            && !p.equals(target)
                            && !AppUtil.isExcludedName(p.name)
                            && !Blacklist.isBlacklisted(p.name)
                            && isNear(p, target)) {
                        playerTargets.addElement(p);
                    }
                }
            }
        } else if (AttackMode.moveMode != 1) {
            for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                Actor p = (Actor) AnimationTable.players.elementAt(i);
                if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                        && !p.equals(target)
                        && (p.faction == 3 || self.faction == 3
                        || p.faction == 1 && self.faction == 1
                        || self.masterId >= 0 && self.masterId == p.id
                        || self.allyId >= 0 && self.allyId == p.id)
                        && !AppUtil.isExcludedName(p.name)
                        && !Blacklist.isBlacklisted(p.name)
                        && target.x - rangeX <= p.x && p.x <= target.x + rangeX
                        && target.y - rangeY <= p.y && p.y <= target.y + rangeY) {
                    playerTargets.addElement(p);
                }
            }
            for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                Actor p = (Actor) AnimationTable.players.elementAt(i);
                if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                        && !p.equals(target)
                        && !AppUtil.isExcludedName(p.name)
                        && !Blacklist.isBlacklisted(p.name)
                        && isNear(p, target)) {
                    playerTargets.addElement(p);
                }
            }
        } else {
            for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                Actor p = (Actor) AnimationTable.players.elementAt(i);
                if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                        && !p.equals(self)
                        && (p.faction == 3 || self.faction == 3
                        || p.faction == 1 && self.faction == 1
                        || self.masterId >= 0 && self.masterId == p.id
                        || self.allyId >= 0 && self.allyId == p.id)
                        && !AppUtil.isExcludedName(p.name)
                        && !Blacklist.isBlacklisted(p.name)
                        && isInRange(p)) {
                    playerTargets.addElement(p);
                }
            }
            for (int i = 0; i < AnimationTable.players.size() && playerTargets.size() < skill.maxTargets; i++) {
                Actor p = (Actor) AnimationTable.players.elementAt(i);
                if (p.hp > 0 && p.status != 14 && p.status != 5 && p.status != 15
                        && !p.equals(target)
                        && !AppUtil.isExcludedName(p.name)
                        && !Blacklist.isBlacklisted(p.name)
                        && isNear(p, target)) {
                    playerTargets.addElement(p);
                }
            }
        }

        // Sent only when there is a target and the full cooldown has passed.
        if (playerTargets.size() > 0 && System.currentTimeMillis() - skill.lastUse >= skill.cooldown) {
            ActionSender.instance().sendUseSkill(skill.info.id);
            ActionSender.instance().sendSkillTargets(new SyncVector(), playerTargets, 2);
            skill.lastUse = System.currentTimeMillis();
            skill.used = true;
            if (!AppUtil.skipSlotSync) {
                self.useSkill(AnimationTable.skillSlots[skill.info.id], 0);
            }
        }
    }

    protected abstract void onTick();

    public abstract String toString();
}
