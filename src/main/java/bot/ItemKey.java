package bot;

// item text built from a type name, with "#" replaced by the count
public final class ItemKey {
    public int code; // count
    public MapInfo type;
    private String text; // cached description text
    

    // describe - type name with "#" replaced by the count (divided by 1000 for type ids 62/64/70)
    public final String describe() {
        if (text == null) {
            if (type.id == 62 || type.id == 64 || type.id == 70) {
                // For these ids the count is shown in thousandths, e.g. code 2500 gives "2.5".
                float f = (float)code / 1000.0f;
                text = MiscUtil.replaceAllOccurrences(type.name, "#", String.valueOf(f));
            } else {
                text = MiscUtil.replaceAllOccurrences(type.name, "#", String.valueOf(code));
            }
        }
        return text;
    }
}
