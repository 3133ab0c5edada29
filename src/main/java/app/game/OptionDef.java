package app.game;

/**
 * Template of an item option: its id, and value, the option's class (0 basic, 2 bonus...).
 */
public class OptionDef {
    public int id;
    public int value;
    public String name = "";

    public OptionDef() {
    }

    /**
     * Only the id is set here; value stays 0 and name stays empty.
     */
    public OptionDef(int id) {
        this.id = id;
    }
}
