package app.game;

/**
 * Settings of the player-attack logic (CombatBot.runAssistLogic), kept under "attackMode".
 */
public final class AttackMode {
    /**
     * How a target is engaged outside special maps: 0 invite it into the party, then PK role; 1
     * PK role on both sides; 2 only players already PK, partied to us or of role 1; 3 own PK role
     * only.
     */
    public static int mode;
    /** 0: any player; 1: only names of the PK list. */
    public static int targetMode;
    /** 0: walk to the target; 1: only targets inside the own range box, without walking. */
    public static int rangeMode;
    /** 0: attack monsters while no player target is found; 1: wait. */
    public static int idleMode;
    /** Item 257 is used (every 1.5 s at most) while mp is at least mpThreshold. */
    public static boolean useMpSkill;
    public static int mpThreshold;

    private AttackMode() {
    }

    public static void load() {
        // Six ints, in the order save writes them. A change of order or count here must be made in
        // save too.
        int[] v = Sleeper.readInts("attackMode", 6);
        if (v == null) {
            // Nothing stored yet: every field keeps its current value (zero or false at first
            // start).
            return;
        }
        mode = v[0];
        targetMode = v[1];
        rangeMode = v[2];
        idleMode = v[3];
        // Stored as 1 or 0. Any other stored value reads as false.
        useMpSkill = v[4] == 1;
        mpThreshold = v[5];
    }

    public static void save() {
        // Same order as load reads.
        Sleeper.writeInts("attackMode", new int[] {mode, targetMode, rangeMode, idleMode,
                useMpSkill ? 1 : 0, mpThreshold});
    }
}
