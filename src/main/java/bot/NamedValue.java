package bot;

// Ten kem hai gia tri short va mot co danh dau
public final class NamedValue {

    public String label;
    public short firstValue;
    public short secondValue;
    /**
     * Starts false; the constructor sets only label and the two values.
     */
    public boolean flagged = false;

    public NamedValue(String label, short firstValue, short secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.label = label;
    }
}
