package app.auto;

public final class ActiveBot extends BotTask {

    private int targetMode = 0;
    private String targetName = null;
    private boolean buffEnabled;
    private boolean reviveEnabled;
    private long lastReviveTime = 0;
    
    private static String lastTargetName = null;
    private static String lastLogMessage;
    private static long lastLogTime;

    public final void start(int mapId, int zoneId, boolean buffEnabled, boolean reviveEnabled) {
        startWithTarget(mapId, zoneId, buffEnabled, reviveEnabled, 0, null);
    }

    public final void startWithTarget(int mapId, int zoneId, boolean buffEnabled, boolean reviveEnabled, int targetMode, String targetName) {
        super.beginRound();
        this.targetZone = mapId;
        this.currentZone = zoneId;
        this.debugPrint = MapInfo.isChainMap(mapId);
        this.buffEnabled = buffEnabled;
        this.reviveEnabled = reviveEnabled;
        this.targetMode = targetMode == 1 ? 1 : 0;
        this.targetName = (this.targetMode == 1 && targetName != null) ? targetName : null;
        this.isTaskRunning = true;
    }

    public boolean hasOtherTarget() {
        if (!isTaskRunning || World.partyMembers.size() == 0) return false;
        PartyMember pm = (PartyMember) World.partyMembers.firstElement();
        return pm != null && pm.playerId != Player.current().id;
    }

    // Mode 0: the party leader; mode 1: the player with the configured name, on the map or in the party.
    private Player findTarget() {
        if (targetMode == 0) {
            if (World.partyMembers.size() == 0) return null;
            PartyMember pm = (PartyMember) World.partyMembers.firstElement();
            return pm != null ? pm.player : null;
        } else {
            if (targetName == null || targetName.length() == 0) return null;
            Player p = Sleeper.findPlayerByName(targetName);
            if (p != null) return p;
            for (int i = 0; i < World.partyMembers.size(); i++) {
                PartyMember pm = (PartyMember) World.partyMembers.elementAt(i);
                if (pm != null && pm.player != null && pm.player.name != null && pm.player.name.equals(targetName)) {
                    return pm.player;
                }
            }
            return null;
        }
    }

    @Override
    public final void runTick() {
        Player player = Player.current();
        if (player == null || player.job == null) return;
        
        if (BotTask.isInactive(player)) { BotTask.tickZoneState(true); return; }
        if (getTargetZone() != MapInfo.currentMapId) { handleRemap(getTargetZone(), getCurrentZone(), -1, -1); return; }
        if (!isZoneBlocked() && getCurrentZone() != MapInfo.borderStyleA) { handleRemap(getTargetZone(), getCurrentZone(), -1, -1); return; }
        
        GameState.holdPosition();

        // Revive a dead party member with the first type-4 skill, then fall through to buffing.
        if (reviveEnabled && World.partyMembers.size() > 1 && player.job.classId == 6) {
            for (int i = 0; i < player.skills.size(); i++) {
                Skill ks = (Skill) player.skills.elementAt(i);
                if (ks != null && ks.info != null && ks.info.type == 4) {
                    if (!ks.isCoolingDown() && System.currentTimeMillis() - lastReviveTime > 3000) {
                        for (int j = 0; j < World.partyMembers.size(); j++) {
                            PartyMember pm = (PartyMember) World.partyMembers.elementAt(j);
                            if (pm != null && pm.playerId != player.id && pm.player != null && pm.player.hp <= 0) {
                                int homeX = player.visualX; int homeY = player.visualY;
                                Player dead = pm.player;
                                
                                Player.moveTo(dead.visualX, dead.visualY);
                                Sleeper.sleep(500);
                                
                                if (BotTask.isInactive(dead)) {
                                    lastReviveTime = System.currentTimeMillis();
                                    PacketSender.getInstance().revive(pm.playerId);
                                    if (DebugLog.enabled) DebugLog.logBuff("HOI SINH " + pm.playerName + "#" + pm.playerId + " tai (" + dead.visualX + "," + dead.visualY + ") | quat se ve (" + homeX + "," + homeY + ")");
                                    ks.lastCastTime = System.currentTimeMillis();
                                    ks.isSynced = true;
                                    player.castKey(World.skillKeys[ks.info.id], 0);
                                    Sleeper.sleep(1000);
                                }
                                Player.moveTo(homeX, homeY);
                                return; 
                            }
                        }
                    }
                    break; 
                }
            }
        }

        Player leader = findTarget();
        lastTargetName = (leader != null) ? leader.name : targetName;
        boolean hasTarget = (targetMode == 1) ? (leader != null) : (hasOtherTarget() && leader != null);

        if (buffEnabled && hasTarget && player.job.classId == 6) {
            for (int i = 0; i < player.skills.size(); i++) {
                Skill s = (Skill) player.skills.elementAt(i);
                if (s != null && s.info != null && !s.isCoolingDown() && s.info.type == 2) {
                    if (s.info.id >= 67 && s.info.id <= 72) {
                        continue;
                    }

                    int homeX = player.visualX; int homeY = player.visualY;
                    int lx = leader.serverX, ly = leader.serverY;
                    if (lx == 0 && ly == 0) { lx = leader.visualX; ly = leader.visualY; }
                    long t0 = System.currentTimeMillis();

                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] BEGIN skill=" + s.info.id + " cd=" + s.cooldownMs + " selfHome=(" + homeX + "," + homeY + ") targetVisual=(" + leader.visualX + "," + leader.visualY + ") targetPacket=(" + leader.serverX + "," + leader.serverY + ") moveRequest=(" + lx + "," + ly + ") targetEffects=" + leader.effects.size());

                    if (DebugLog.enabled) DebugLog.logBuff("CAST bat dau | skill=" + s.info.id + " \"" + s.info.name + "\" cd=" + s.cooldownMs
                        + "ms | muc tieu " + leader.name + "#" + leader.id + " tai (" + leader.visualX + "," + leader.visualY + ") neo packet ("
                        + lx + "," + ly + ") | quat tai (" + homeX + "," + homeY
                        + ") cach " + MathUtil.distance(homeX, homeY, leader.visualX, leader.visualY)
                        + "px | " + DebugLog.describeCharacter());

                    if (DebugLog.enabled) DebugLog.logBuff("  hieu ung muc tieu TRUOC cast: " + DebugLog.describeEffects(leader));
                    DebugLog.beginTrace("TO_LEADER_1 skill=" + s.info.id + " home=(" + homeX + "," + homeY + ") target.visual=(" + leader.visualX + "," + leader.visualY + ") target.server=(" + leader.serverX + "," + leader.serverY + ") anchor=(" + lx + "," + ly + ")");
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO1 request=(" + lx + "," + ly + ")");
                    Player.moveTo(lx, ly);
                    DebugLog.endTrace();
                    long t1 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_END phase=TO1 elapsed=" + (t1 - t0) + " self=(" + player.visualX + "," + player.visualY + ") targetVisual=(" + leader.visualX + "," + leader.visualY + ") targetPacket=(" + leader.serverX + "," + leader.serverY + ") targetEffects=" + leader.effects.size());

                    if (DebugLog.enabled) DebugLog.logBuff("  bay toi mat " + (t1 - t0) + "ms -> quat (" + player.visualX + "," + player.visualY + ") cach muc tieu "
                        + MathUtil.distance(player.visualX, player.visualY, lx, ly) + "px den neo packet");

                    Sleeper.sleep(200);
                    long t2 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual=" + (t2 - t1));

                    lx = leader.serverX; ly = leader.serverY;
                    if (lx == 0 && ly == 0) { lx = leader.visualX; ly = leader.visualY; }
                    DebugLog.beginTrace("TO_LEADER_2 skill=" + s.info.id + " target.visual=(" + leader.visualX + "," + leader.visualY + ") target.server=(" + leader.serverX + "," + leader.serverY + ") anchor=(" + lx + "," + ly + ")");
                    long t3 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO2 request=(" + lx + "," + ly + ") targetVisual=(" + leader.visualX + "," + leader.visualY + ") targetPacket=(" + leader.serverX + "," + leader.serverY + ")");
                    Player.moveTo(lx, ly);
                    DebugLog.endTrace();
                    long t4 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_END phase=TO2 elapsed=" + (t4 - t3) + " self=(" + player.visualX + "," + player.visualY + ") targetVisual=(" + leader.visualX + "," + leader.visualY + ") targetPacket=(" + leader.serverX + "," + leader.serverY + ") targetEffects=" + leader.effects.size());

                    if (DebugLog.enabled) DebugLog.logBuff("  cho 200ms + bay lai mat " + (System.currentTimeMillis() - t1) + "ms -> quat (" + player.visualX + "," + player.visualY + ") neo packet ("
                        + lx + "," + ly + ") cach " + MathUtil.distance(player.visualX, player.visualY, lx, ly) + "px");

                    t4 = System.currentTimeMillis();
                    PacketSender.getInstance().castSkill(s.info.id);
                    long t5 = System.currentTimeMillis();
                    PacketSender.getInstance().confirmSkill();
                    long t6 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] CAST_SEND select41=" + (t5 - t4) + " use74AfterSelect=" + (t6 - t5) + " self=(" + player.visualX + "," + player.visualY + ")");
                    if (DebugLog.enabled) DebugLog.logBuff(">>> GUI selectSkill(" + s.info.id + ") + sendUseSkillMyBuff (packet 74) \u2014 doi chieu dong nay voi file buff cua nick truong");
                    s.lastCastTime = System.currentTimeMillis(); s.isSynced = true;
                    player.castKey(World.skillKeys[s.info.id], 0);
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] CAST_STATE cooldownSetAfter=" + (System.currentTimeMillis() - t6) + " paintSet=true");


                    Sleeper.sleep(1000);
                    long t7 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] WAIT_END phase=POST_CAST requested=1000 actual=" + (t7 - t6) + " self=(" + player.visualX + "," + player.visualY + ") targetVisual=(" + leader.visualX + "," + leader.visualY + ") targetPacket=(" + leader.serverX + "," + leader.serverY + ") targetEffects=" + leader.effects.size());

                    if (DebugLog.enabled) DebugLog.logBuff("  sau " + (System.currentTimeMillis() - t6) + "ms tu luc cast | hieu ung muc tieu SAU: " + DebugLog.describeEffects(leader));
                    DebugLog.beginTrace("RETURN_HOME skill=" + s.info.id + " home=(" + homeX + "," + homeY + ")");
                    long t8 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=RETURN request=(" + homeX + "," + homeY + ")");
                    Player.moveTo(homeX, homeY);
                    DebugLog.endTrace();
                    long t9 = System.currentTimeMillis();
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] MOVE_END phase=RETURN elapsed=" + (t9 - t8) + " self=(" + player.visualX + "," + player.visualY + ")");
                    if (DebugLog.enabled) DebugLog.logBuff("[BTRACE] END total=" + (t9 - t0) + " skill=" + s.info.id);
                    if (DebugLog.enabled) DebugLog.logBuff("CAST xong | ve cho cu (" + homeX + "," + homeY + ") | tong " + (System.currentTimeMillis() - t0) + "ms");

                    lastLogMessage = null;
                    return; 
                }
            }
            logStatus("het skill buff san sang (loc type=2, bo id 67-72)");
        } else {
            if (!buffEnabled) logStatus("cau hinh dang tat buff");
            else if (player.job.classId != 6) logStatus("khong phai class 6 (dao si) - class=" + player.job.classId);
            else if (leader == null) logStatus(targetMode == 1 ? ("khong thay nick \"" + targetName + "\" trong map/nhom") : "nhom rong hoac chua co truong nhom");
            else logStatus("minh dang la truong nhom nen khong tu buff (che do buff truong nhom)");
        }
    }

    public static boolean isNearPlayer(Player player) {
        if (player == null) return false; try {
            for (int i = 0; i < World.partyMembers.size(); i++) { PartyMember pm = (PartyMember) World.partyMembers.elementAt(i); if (pm != null && pm.playerId == player.id) return true; }
            return lastTargetName != null && lastTargetName.equals(player.name);
        } catch (Throwable e) { return false; }
    }

    // The same message is logged at most once every 10 seconds.
    private static void logStatus(String messageText) {
        if (!DebugLog.enabled) return;
        long now = System.currentTimeMillis();
        if (messageText.equals(lastLogMessage) && now - lastLogTime < 10000L) return;
        lastLogMessage = messageText; lastLogTime = now;
        DebugLog.logBuff("BO LUOT: " + messageText + " | " + DebugLog.describeCharacter());
    }

    public final String toString() { 
        if (buffEnabled && reviveEnabled) return "Buff HS Xa";
        return reviveEnabled ? "HSinh Xa" : "Buff Xa"; 
    }
}
