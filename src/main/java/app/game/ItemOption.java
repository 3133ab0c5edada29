package app.game;

import java.util.Hashtable;

/**
 * One option of an item: its template (definition) and its amount.
 */
public class ItemOption {
    private static final Hashtable definitions = new Hashtable();

    /**
     * Null after the no-argument constructor.
     */
    public OptionDef definition;
    public int amount;

    public ItemOption() {
    }

    public ItemOption(int optionId, int amount) {
        this.definition = define(optionId);
        this.amount = amount;
    }

    /** The shared template of that option id, made on first use. */
    public static OptionDef define(int optionId) {
        synchronized (definitions) {
            Integer key = new Integer(optionId);
            OptionDef d = (OptionDef) definitions.get(key);
            if (d == null) {
                // One shared object per id, so a change to it shows in every option of that id.
                d = new OptionDef(optionId);
                definitions.put(key, d);
            }
            return d;
        }
    }
}
