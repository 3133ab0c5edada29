package app.game;

/**
 * Entry of the party list (ActorList.party); player is the character when it is in the zone.
 */
public class PartyMember {
    public int id;
    public String name = "";
    /**
     * Null while the member is outside the zone; Sleeper.isReady waits on this.
     */
    public PlayerState player;

    public PartyMember() {
    }

    public PartyMember(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
