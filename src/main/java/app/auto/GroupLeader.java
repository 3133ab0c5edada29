/*
 * Runs a farming round tied to the map link returned by PlayerState.findMapLink(1). The link's
 * price becomes the skill parameter and its count becomes the target map, and the task then
 * travels there and casts until the link's width reaches its height. When there is no link yet,
 * runTick sends a command from a town map and waits up to 2000 ms on PacketWaiter's fifth signal
 * before looking again; outside town it calls handleRemap. resetWithCooldown and runTick share
 * mapLink, mapPrice, targetZone and currentZone, so the zone picked at reset decides where a tick
 * counts as arrived.
 */
package app.auto;

public final class GroupLeader extends FarmBot {

    private MonsterTemplate mapLink;
    public int mapPrice;

    /**
     * Keeps the current zone only when the player already stands on the link's map and
     * borderStyleA is a multiple of 5; every other case, including no link, falls through to zone
     * 5. For example, zone 10 on the right map is kept, while zone 7 becomes 5.
     */
    public final void resetWithCooldown() {
        super.beginRound();
        mapLink = PlayerState.findMapLink(1);
        if (mapLink != null) {
            mapPrice = mapLink.price;
            targetZone = mapLink.count;
            if (GameMap.currentMapId == mapLink.count && GameMap.borderStyleA % 5 == 0) {
                currentZone = GameMap.borderStyleA;
                return;
            }
        }
        currentZone = 5;
    }

    /**
     * mapLink is looked up again before the base class starts the round.
     */
    public void onRoundStart() {
        mapLink = PlayerState.findMapLink(1);
        super.onRoundStart();
    }

    public final void runTick() {
        if (mapLink == null) {
            if (GameMap.isTownMap(GameMap.currentMapId)) {
                // After the command is sent, the tick blocks for up to 2000 ms unless notifyFifth
                // wakes it earlier, then looks up the link again.
                Game2.sendCommand(25, 2, 0);
                PacketWaiter.waitFifth(2000);
                mapLink = PlayerState.findMapLink(1);
                if (mapLink == null) {
                    return;
                }
                mapPrice = mapLink.price;
                targetZone = mapLink.count;
                if (GameMap.currentMapId == mapLink.count && GameMap.borderStyleA % 5 == 0) {
                    currentZone = GameMap.borderStyleA;
                }
                // The tick returns here even when a link was found, so travel starts on the next
                // tick.
                return;
            }
            // Outside town with still no link, the tick remaps and then falls through with mapLink
            // still null.
            handleRemap(1, -2, -1, -1);
        }
        if (targetZone < 0) {
            BotSettings.stopBot();
            return;
        }
        if (FarmBot.isInactive(PlayerState.current())) {
            if (PlayerState.dead) {
                FarmBot.tickZoneState(true);
            }
            return;
        }
        if (GameMap.currentMapId == targetZone && GameMap.borderStyleA == currentZone) {
            // The round is done once the link's width is at least its height.
            if (mapLink != null && mapLink.width >= mapLink.height) {
                BotSettings.log("Xong T\u00e0 Th\u00fa");
                BotSettings.stopBot();
                return;
            }
            castSkill(mapPrice, 8);
            // The integer threshold is maxHp * hpPercent / 100; for maxHp 1000 and hpPercent 40,
            // an HP of 399 or less triggers the action.
            if (PlayerState.current().hp < (PlayerState.current().maxHp * PlayerState.hpPercent) / 100) {
                ActionCooldown.tryStartAction();
            }
            if (PlayerState.current().mp < (PlayerState.current().maxMp * PlayerState.mpPercent) / 100) {
                int now = (int) (System.currentTimeMillis() / 1000L);
                // Time is in seconds. The MP action is skipped while a buff with status id 21 has
                // at least 2 s left: duration 30 started 27 s ago leaves 3 s and returns, while
                // one started 29 s ago leaves 1 s and does not.
                for (int j = 0; j < PlayerState.current().buffs.size(); j++) {
                    SkillTimer timer = (SkillTimer) PlayerState.current().buffs.elementAt(j);
                    if (timer.status.id == 21 && timer.duration - (now - timer.startSec) >= 2) {
                        return;
                    }
                }
                ActionCooldown.tryCheckAction();
                return;
            }
            return;
        }
        // Not on the target map and zone yet, so it moves there using the last recorded
        // coordinates.
        handleRemap(targetZone, currentZone, this.lastX, this.lastY);
    }

    public final String toString() {
        return "Auto T\u00e0 Th\u00fa";
    }
}
