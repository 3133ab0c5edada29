/*
 * Runs each tick as a support bot. After the idle and map checks and an auto-attack step, a
 * class-6 character may revive one dead party member. It then buffs a single target by moving to
 * it, casting one ready type-2 skill and moving back. The target is the first party member in mode
 * 0, or a player found by name in mode 1. configure or start must set the maps, flags and mode
 * before update does anything useful, and each update performs at most one revive or one buff cast
 * before returning. Static fields are shared by all instances: they keep the last buff target name
 * for isInRange and throttle repeated skip messages.
 */
package bot;

public final class ActiveBot extends BotTask {
    /**
     * Enables the buff phase of update; it is set only through configure.
     */
    private boolean buff;
    /**
     * Enables the revive phase of update; it is set only through configure.
     */
    private boolean revive;
    /**
     * 0 buffs the first party member and 1 buffs the player named by targetName; configure turns
     * any other value into 0.
     */
    private int mode = 0;
    /**
     * Used only in mode 1; configure sets it to null in mode 0.
     */
    private String targetName = null;
    /**
     * Time of the last revive packet; update waits more than 3000 ms after it before another
     * revive.
     */
    private long lastReviveTime = 0;

    /**
     * Holds the name of the most recent buff target, or the configured name when none was found.
     * It is shared by all instances and read by isInRange.
     */
    private static String lastTarget;

    /**
     * Holds the last reason passed to logSkip and when it was written, so the same reason is
     * suppressed for 10 seconds. A finished cast clears the message, so the next skip is logged at
     * once.
     */
    private static String lastLogMessage;
    private static long lastLogTime;

    /**
     * Shortcut for configure in mode 0 with no name, so the first party member becomes the buff
     * target.
     */
    public final void start(int currentMap, int targetMap, boolean buff, boolean revive) {
        configure(currentMap, targetMap, buff, revive, 0, null);
    }

    /**
     * Resets map state through enterMap before storing the new maps, then marks the task active;
     * ready records whether the start map is a warp node. Example: mode 5 with name "A" becomes
     * mode 0 with a null name.
     */
    public final void configure(int currentMap, int targetMap, boolean buff, boolean revive, int mode, String targetName) {
        enterMap();
        this.currentMap = currentMap;
        this.targetMap = targetMap;
        ready = MapInfo.isWarpNode(currentMap);
        this.buff = buff;
        this.revive = revive;
        this.mode = (mode == 1) ? 1 : 0;
        this.targetName = (this.mode == 1) ? targetName : null;
        active = true;
    }

    /**
     * True only while the task is active and the first party entry exists and is not the local
     * player. findTarget's mode 0 uses the same first entry, so in mode 0 the bot never buffs when
     * it is that first member itself.
     */
    public boolean hasTarget() {
        if (!active) return false;
        if (GameState2.party.size() == 0) return false;
        PartyMember pm = (PartyMember) GameState2.party.firstElement();
        if (pm == null) return false;
        return pm.playerId != Player.current().id;
    }

    /**
     * Mode 0 returns the first party entry's player, which may be null. Mode 1 looks the name up
     * through Sleeper.findPlayer first, then falls back to an exact name match in the party list.
     * A null or empty name gives null.
     */
    private Player findTarget() {
        if (mode == 0) {
            if (GameState2.party.size() == 0) return null;
            PartyMember pm = (PartyMember) GameState2.party.firstElement();
            return (pm != null) ? pm.player : null;
        }
        if (targetName == null || targetName.length() == 0) return null;
        Player p = Sleeper.findPlayer(targetName);
        if (p != null) return p;
        for (int i = 0; i < GameState2.party.size(); i++) {
            PartyMember pm = (PartyMember) GameState2.party.elementAt(i);
            if (pm != null && pm.player != null && pm.player.name != null
                    && pm.player.name.equals(targetName)) {
                return pm.player;
            }
        }
        return null;
    }

    public final void update() {
        Player me = Player.current();
        // Without the player or its class info nothing can be decided this tick.
        if (me == null || me.classInfo == null) return;

        // An idle player hands control to zone switching and skips the rest of the tick.
        if (BotTask.isPlayerIdle(me)) {
            BotTask.handleZoneSwitch(true);
            return;
        }

        // Leaves through onRemap when the game map differs from the configured one. It also
        // leaves, when the map is not locked, if the spawn zone differs from the configured
        // target. The bot acts only once both match.
        if (cmdGetCurrentMap() != MapInfo.currentMapId
                || (!isMapLocked() && cmdGetTargetMap() != MapInfo.spawnType)) {
            onRemap(cmdGetCurrentMap(), cmdGetTargetMap(), -1, -1);
            return;
        }

        // Auto-attack runs on every tick that gets this far, before either the revive or the buff
        // phase.
        GameState.autoAttack();

        Player self = me;

        // Revive needs the flag, at least one other party member and class id 6.
        if (revive && GameState2.party.size() > 1 && self.classInfo.id == 6) {
            // Tim ky nang hoi sinh
            for (int i = 0; i < self.skills.size(); i++) {
                Skill rs = (Skill) self.skills.elementAt(i);
                // The first type-4 skill is taken as the revive skill; the break below ends the
                // search after it whether or not a revive happened.
                if (rs != null && rs.template != null && rs.template.type == 4) {
                    // Both the skill cooldown and a gap of more than 3000 ms since the last revive
                    // must hold. Example: a revive at t=10000 allows the next only after t=13000.
                    if (!rs.isCoolingDown() && System.currentTimeMillis() - lastReviveTime > 3000) {
                        for (int j = 0; j < GameState2.party.size(); j++) {
                            PartyMember pm = (PartyMember) GameState2.party.elementAt(j);
                            // Picks the first party member, other than self, whose player is
                            // loaded and has hp at or below zero.
                            if (pm != null && pm.playerId != self.id
                                    && pm.player != null && pm.player.hp <= 0) {
                                // The home position is saved so the character can return after the
                                // attempt.
                                int oldX = self.x;
                                int oldY = self.y;

                                Player revTarget = pm.player;
                                Player.moveTo(revTarget.x, revTarget.y);
                                // The pause lets the move settle before the target is checked.
                                Sleeper.sleep(500);
                                // The revive packet is sent only when isPlayerIdle holds for the
                                // dead member; otherwise the bot just moves back.
                                if (isPlayerIdle(revTarget)) {
                                    lastReviveTime = System.currentTimeMillis();
                                    PacketSender.getInstance().sendRevive(pm.playerId);
                                    if (DebugLog.buffLogEnabled) {
                                        DebugLog.logBuff("HOI SINH " + pm.name + "#" + pm.playerId + " tai (" + revTarget.x + "," + revTarget.y + ") | quat se ve (" + oldX + "," + oldY + ")");
                                    }
                                    // Marks the skill as used and plays its effect locally, as for
                                    // the buff cast below.
                                    rs.lastUseTime = System.currentTimeMillis();
                                    rs.paint = true;
                                    self.playSkillEffect(GameState2.skillEffects[rs.template.id], 0);
                                    Sleeper.sleep(1000);
                                }
                                // Returns home and ends the tick whether or not the revive was
                                // sent, so buffing waits until a later tick.
                                Player.moveTo(oldX, oldY);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Buff tu dong cho muc tieu
        Player target = findTarget();
        // When the lookup fails, lastTarget keeps the configured name, so isInRange still matches
        // that player by name.
        lastTarget = (target != null) ? target.name : targetName;
        // Mode 1 only needs the target to be found; mode 0 also requires that the first party
        // member is someone other than self.
        boolean hasTgt = (mode == 1) ? (target != null) : (hasTarget() && target != null);
        if (buff && hasTgt && self.classInfo.id == 6) {
            for (int i = 0; i < self.skills.size(); i++) {
                Skill s = (Skill) self.skills.elementAt(i);
                // Only ready type-2 skills qualify. The first one that passes the filters is cast
                // and the tick returns, so at most one buff is cast per tick.
                if (s == null || s.template == null || s.isCoolingDown() || s.template.type != 2) continue;
                // bo qua ky nang id 67-72
                if (s.template.id >= 67 && s.template.id <= 72) continue;

                // The home position is saved here so the character can return after casting.
                int oldX = self.x;
                int oldY = self.y;
                // vi tri server cua muc tieu; neu chua co (0,0) thi dung vi tri hien thi
                int holdX = target.serverX;
                int holdY = target.serverY;
                // A (0,0) server position is read as not yet known. Example: serverX=0, serverY=0,
                // x=120, y=80 gives a move to (120,80), while serverX=0, serverY=45 keeps (0,45).
                if (holdX == 0 && holdY == 0) {
                    holdX = target.x;
                    holdY = target.y;
                }

                // t0 starts the total timing reported when the cast ends.
                long t0 = System.currentTimeMillis();
                // All logBuff output is skipped while buff logging is off; the beginTrace and
                // endTrace calls around each move run regardless.
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] BEGIN skill=" + s.template.id
                        + " cd=" + s.cooldown
                        + " selfHome=(" + oldX + "," + oldY + ")"
                        + " targetVisual=(" + target.x + "," + target.y + ")"
                        + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                        + " moveRequest=(" + holdX + "," + holdY + ")"
                        + " targetEffects=" + target.effects.size());
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("CAST bat dau | skill=" + s.template.id + " \"" + s.template.name + "\""
                        + " cd=" + s.cooldown + "ms | muc tieu " + target.name + "#" + target.id
                        + " tai (" + target.x + "," + target.y + ")"
                        + " neo packet (" + holdX + "," + holdY + ")"
                        + " | quat tai (" + oldX + "," + oldY + ")"
                        + " cach " + MathUtil.distance(oldX, oldY, target.x, target.y) + "px"
                        + " | " + DebugLog.describeCharacter());
                    DebugLog.logBuff("  hieu ung muc tieu TRUOC cast: " + DebugLog.describeEffects(target));
                }
                // 1) bay toi muc tieu
                DebugLog.beginTrace("TO_LEADER_1 skill=" + s.template.id
                    + " home=(" + oldX + "," + oldY + ")"
                    + " target.visual=(" + target.x + "," + target.y + ")"
                    + " target.server=(" + target.serverX + "," + target.serverY + ")"
                    + " anchor=(" + holdX + "," + holdY + ")");
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO1 request=(" + holdX + "," + holdY + ")");
                }
                // First move, toward the anchor taken before any waiting.
                Player.moveTo(holdX, holdY);
                DebugLog.endTrace();
                long arrived = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_END phase=TO1 elapsed=" + (arrived - t0)
                        + " self=(" + self.x + "," + self.y + ")"
                        + " targetVisual=(" + target.x + "," + target.y + ")"
                        + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                        + " targetEffects=" + target.effects.size());
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("  bay toi mat " + (arrived - t0) + "ms"
                        + " -> quat (" + self.x + "," + self.y + ")"
                        + " cach muc tieu " + MathUtil.distance(self.x, self.y, holdX, holdY)
                        + "px den neo packet");
                }
                // The short pause comes before the target's position is read again, since the
                // target may have moved during the first flight.
                Sleeper.sleep(200);
                long afterWait = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] WAIT_END phase=BETWEEN_MOVES requested=200 actual="
                        + (afterWait - arrived));
                }

                // 2) bay lai toi vi tri moi nhat cua muc tieu
                int holdX2 = target.serverX;
                int holdY2 = target.serverY;
                // Applies the same (0,0) fallback as the first anchor, now to freshly read values.
                if (holdX2 == 0 && holdY2 == 0) {
                    holdX2 = target.x;
                    holdY2 = target.y;
                }
                DebugLog.beginTrace("TO_LEADER_2 skill=" + s.template.id
                    + " target.visual=(" + target.x + "," + target.y + ")"
                    + " target.server=(" + target.serverX + "," + target.serverY + ")"
                    + " anchor=(" + holdX2 + "," + holdY2 + ")");
                long m2s = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=TO2 request=(" + holdX2 + "," + holdY2 + ")"
                        + " targetVisual=(" + target.x + "," + target.y + ")"
                        + " targetPacket=(" + target.serverX + "," + target.serverY + ")");
                }
                Player.moveTo(holdX2, holdY2);
                DebugLog.endTrace();
                long m2e = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_END phase=TO2 elapsed=" + (m2e - m2s)
                        + " self=(" + self.x + "," + self.y + ")"
                        + " targetVisual=(" + target.x + "," + target.y + ")"
                        + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                        + " targetEffects=" + target.effects.size());
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("  cho 200ms + bay lai mat " + (System.currentTimeMillis() - arrived) + "ms"
                        + " -> quat (" + self.x + "," + self.y + ")"
                        + " neo packet (" + holdX2 + "," + holdY2 + ")"
                        + " cach " + MathUtil.distance(self.x, self.y, holdX2, holdY2) + "px");
                }

                // 3) chon ky nang roi gui buff
                long afterMove = System.currentTimeMillis();
                // The skill is selected first and the use packet is sent second.
                // sendUseSkillMyBuff takes no target argument and is sent right after the two
                // moves to the target.
                PacketSender.getInstance().sendSelectSkill(s.template.id);
                long afterSelect = System.currentTimeMillis();
                PacketSender.getInstance().sendUseSkillMyBuff();
                long afterUse = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] CAST_SEND select41=" + (afterSelect - afterMove)
                        + " use74AfterSelect=" + (afterUse - afterSelect)
                        + " self=(" + self.x + "," + self.y + ")");
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff(">>> GUI selectSkill(" + s.template.id + ") + sendUseSkillMyBuff"
                        + " (packet 74) \u2014 doi chieu dong nay voi file buff cua nick truong");
                }
                // Records the cast time and shows the skill effect locally once the packets are
                // out.
                s.lastUseTime = System.currentTimeMillis();
                s.paint = true;
                self.playSkillEffect(GameState2.skillEffects[s.template.id], 0);
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] CAST_STATE cooldownSetAfter=" + (System.currentTimeMillis() - afterUse)
                        + " paintSet=true");
                }

                // Stays next to the target for one second after the cast before leaving.
                Sleeper.sleep(1000);
                long afterTamKhac = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] WAIT_END phase=POST_CAST requested=1000"
                        + " actual=" + (afterTamKhac - afterUse)
                        + " self=(" + self.x + "," + self.y + ")"
                        + " targetVisual=(" + target.x + "," + target.y + ")"
                        + " targetPacket=(" + target.serverX + "," + target.serverY + ")"
                        + " targetEffects=" + target.effects.size());
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("  sau " + (System.currentTimeMillis() - afterUse)
                        + "ms tu luc cast | hieu ung muc tieu SAU: "
                        + DebugLog.describeEffects(target));
                }

                // 4) ve vi tri cu
                DebugLog.beginTrace("RETURN_HOME skill=" + s.template.id
                    + " home=(" + oldX + "," + oldY + ")");
                long t1 = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_BEGIN phase=RETURN request=(" + oldX + "," + oldY + ")");
                }
                // Returns to the home position saved before the first move.
                Player.moveTo(oldX, oldY);
                DebugLog.endTrace();
                long t2 = System.currentTimeMillis();
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("[BTRACE] MOVE_END phase=RETURN elapsed=" + (t2 - t1)
                        + " self=(" + self.x + "," + self.y + ")");
                    DebugLog.logBuff("[BTRACE] END total=" + (t2 - t0)
                        + " skill=" + s.template.id);
                }
                if (DebugLog.buffLogEnabled) {
                    DebugLog.logBuff("CAST xong | ve cho cu (" + oldX + "," + oldY + ")"
                        + " | tong " + (System.currentTimeMillis() - t0) + "ms");
                }
                // Clearing the last skip message lets the next skip reason be logged at once
                // instead of after 10 seconds.
                lastLogMessage = null;
                return;
            }
            // Reached only when no skill passed the filter.
            logSkip("het skill buff san sang (loc type=2, bo id 67-72)");
        } else {
            // Takes the first matching reason in this order: buff off, wrong class, no target
            // found. The last branch covers mode 0 when the first party member is self.
            String reason;
            if (!buff) {
                reason = "cau hinh dang tat buff";
            } else if (self.classInfo.id != 6) {
                reason = "khong phai class 6 (dao si) - class=" + self.classInfo.id;
            } else if (target == null) {
                reason = (mode == 1)
                    ? "khong thay nick \"" + targetName + "\" trong map/nhom"
                    : "nhom rong hoac chua co truong nhom";
            } else {
                reason = "minh dang la truong nhom nen khong tu buff (che do buff truong nhom)";
            }
            logSkip(reason);
        }
    }

    /** True neu nguoi choi o trong nhom hoac la muc tieu buff gan nhat. */
    public static boolean isInRange(Player player) {
        // A party member matches by id; any other player must have a name equal to the last buff
        // target name. Any exception during the scan gives false.
        if (player == null) return false;
        try {
            for (int i = 0; i < GameState2.party.size(); i++) {
                PartyMember pm = (PartyMember) GameState2.party.elementAt(i);
                if (pm != null && pm.playerId == player.id) return true;
            }
            return lastTarget != null && lastTarget.equals(player.name);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Ghi log "BO LUOT"; cung mot ly do chi ghi lai sau 10 giay.
     */
    private static void logSkip(String reason) {
        // Nothing is tracked while buff logging is off. Example: the same reason at t=0 and t=9000
        // is logged once and logged again at t=10000, while a different reason is logged at once.
        if (!DebugLog.buffLogEnabled) return;
        long now = System.currentTimeMillis();
        if (reason.equals(lastLogMessage) && now - lastLogTime < 10000) return;
        lastLogMessage = reason;
        lastLogTime = now;
        DebugLog.logBuff("BO LUOT: " + reason + " | " + DebugLog.describeCharacter());
    }

    /**
     * Both flags give the combined label and revive alone gives its own label. Every other case,
     * including neither flag, gives the buff label.
     */
    public final String toString() {
        if (buff && revive) return "Buff HS Xa";
        else if (revive) return "HSinh Xa";
        else return "Buff Xa";
    }
}
