package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Anchor values for drawImage/drawRegion (despite the name, not colours).
 */
public final class Palette {
    /**
     * Each anchor combines one vertical flag and one horizontal flag, as MIDP drawImage expects.
     * highlight and tint below hold the same value.
     */
    public static final int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
    public static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
    public static final int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    public static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    /** Centre anchor of the selection arrows on the character-creation screen. */
    public static final int highlight = Graphics.VCENTER | Graphics.HCENTER;
    /** Centre anchor of skill icons (Skill.draw fills an 18x18 box around the same point). */
    public static final int tint = Graphics.VCENTER | Graphics.HCENTER;

    private Palette() {}
}
