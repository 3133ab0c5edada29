package app.game;

/**
 * Base of the quest-line bot (AutoFaction). Each tick hands the character's quest step to
 * handleEvent together with the map and NPC of the character's school (where steps are reported);
 * isEligible says when the quest line is finished, which stops the bot.
 */
public abstract class ScanHandler extends CombatBot {
    /** School map and school NPC by class (0: no class yet, then the start village, no NPC). */
    private static final int[] SCHOOL_MAPS = {22, 1, 1, 72, 72, 27, 27};
    /**
     * Indexed by job id like SCHOOL_MAPS. -1 means no NPC, and handleEvent then skips the talk
     * step.
     */
    private static final int[] SCHOOL_NPCS = {-1, 9, 9, 10, 10, 11, 11};

    /** Zone argument of handleZoneRemap when any zone of the map will do. */
    protected int fallback = -2;

    protected void runTick() {
        PlayerState player = PlayerState.current();
        // Handled before the finish check, so that check runs only for a character that can act.
        if (isDeadOrIdle(player)) {
            processZoneState(true);
            return;
        }
        if (isEligible(player)) {
            GameClient.showMessage("Xong " + this);
            GameClient.stopAll();
            return;
        }
        int job = player.job == null ? 0 : player.job.jobId;
        // A job id outside the table falls back to entry 0: map 22, no NPC.
        if (job < 0 || job >= SCHOOL_MAPS.length) {
            job = 0;
        }
        // The byte cast keeps -1 as -1.
        handleEvent(player, SCHOOL_MAPS[job], (byte) SCHOOL_NPCS[job]);
    }

    /** True once the character is past the quest line this bot plays. */
    public boolean isEligible(PlayerState player) {
        return false;
    }

    /**
     * One quest step (the levels a subclass does not handle). A talk step (quest step 0) goes to
     * mapId and talks to npcId there; any other step hunts and collects where the character is.
     */
    public void handleEvent(PlayerState player, int mapId, byte npcId) {
        if (player.mode != null && player.mode.id == 0 && npcId >= 0) {
            if (MapManager.mapId != mapId) {
                // Changes map and returns; the talk happens on a later tick, once the map matches.
                handleZoneRemap(mapId, fallback, -1, -1);
                return;
            }
            ActorList.selectMenu(npcId, 0, 0);
            SleepGate.waitMove();
            return;
        }
        useItem(-1);
        // The three flags choose which monster kinds may be attacked: normal, elite and boss.
        castSkillAt(-1, buildFlags(PlayerState.argA, PlayerState.argB, PlayerState.argC));
    }

    /** Picks up the wanted drops around, and drops of item templateId as well (-1: none extra). */
    protected void useItem(int templateId) {
        collectDrops(templateId);
    }
}
