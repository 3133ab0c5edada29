package app.game;

/**
 * Step of the current quest of a character (PlayerState.mode); id counts from 0.
 */
public class QuestStep {
    /**
     * Step 0 is the talk step that ScanHandler.handleEvent handles as a visit to the school NPC.
     */
    public int id;
    public String name = "";

    public QuestStep() {
    }

    public QuestStep(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
