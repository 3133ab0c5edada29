package app.game;

/**
 * One target of an area skill: a monster or a player, and the team colour it is drawn with.
 */
public class TargetEntry {
    public BuffState monster;
    public PlayerState player;
    public int team;

    /**
     * All fields start null or 0; the caller sets the monster or the player and the team.
     */
    public TargetEntry() {
    }
}
