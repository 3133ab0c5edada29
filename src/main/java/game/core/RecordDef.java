package game.core;

/**
 * Plain record of a type, row and column counts, label, hint, price and level, all set once in the
 * constructor.
 */
public final class RecordDef {
    public int type;
    public int rows;
    public int cols;
    public String label;
    public String hint;
    public int price;
    public int level;

    public RecordDef(byte type, int rows, int cols, String label, String hint, int price, int level) {
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.label = label;
        this.hint = hint;
        this.price = price;
        this.level = level;
    }
}
