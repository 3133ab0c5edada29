/*
 * Plain data holder pairing a label with a short code and quality; locked starts false.
 */
package app.auto;

public final class NamedTemplate {
    public short code;
    public short quality;
    public String label;
    public boolean locked;

    public NamedTemplate(String name, short code, short quality) {
        this.locked = false;
        this.code = code;
        this.quality = quality;
        this.label = name;
    }
}
