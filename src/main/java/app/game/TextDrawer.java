package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the phone's fonts and one colour. Alignment codes: 0 left, 1 right, 2 centre
 * (x is then the left edge, the right edge or the middle); y is the top of the text.
 */
public class TextDrawer {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;

    /** Colour of the HUD counters of StatusPanel. */
    public static int style = 0xFFFF80;
    /** Colour of the map/zone/position lines drawn over the in-game screen. */
    public static int debugColor = 0xFFFF00;

    /** Titles (language screen). */
    public static TextDrawer font = new TextDrawer(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
    public static TextDrawer smallFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    public static TextDrawer fontSmall = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    /** Soft-key labels of the advanced UI. */
    public static TextDrawer fontLarge = new TextDrawer(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
    /** Its height sizes the soft-key bar. */
    public static TextDrawer menuFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    public static TextDrawer debugFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFF00);
    public static TextDrawer drawer = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    /** Drawn one pixel down and right under textFont. */
    public static TextDrawer shadowFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000);
    public static TextDrawer textFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    /** Wrap item names and descriptions (Preset). */
    public static TextDrawer titleFont = new TextDrawer(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF);
    public static TextDrawer bodyFont = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
    /** Wraps speech-bubble text. */
    public static TextDrawer splitter = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x000000);
    /** Wraps chat lines. */
    public static TextDrawer wrapper = new TextDrawer(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);

    private final Font face;
    private final int color;

    public TextDrawer(int fontStyle, int fontSize, int color) {
        // The face is always the system face; only style and size come from the caller.
        this.face = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
        this.color = color;
    }

    public final void drawText(GraphicsCanvas g, String text, int x, int y, int align) {
        drawText(g, text, x, y, align, this.color);
    }

    /** Draws in the given colour instead of this drawer's own. */
    public final void drawText(GraphicsCanvas g, String text, int x, int y, int align, int rgb) {
        // Null or empty text draws nothing and leaves the graphics font and colour as they were.
        if (text == null || text.length() == 0) {
            return;
        }
        // Font and colour are set on every call, so the settings of the drawer used last never
        // carry over.
        Graphics graphics = g.getGraphics();
        graphics.setFont(this.face);
        graphics.setColor(rgb);
        // Any alignment code other than 1 or 2 falls back to left.
        int anchor;
        if (align == RIGHT) {
            anchor = Graphics.TOP | Graphics.RIGHT;
        } else if (align == CENTER) {
            anchor = Graphics.TOP | Graphics.HCENTER;
        } else {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawString(text, x, y, anchor);
    }

    public final int width(String text) {
        // Null text measures 0 pixels wide.
        return text == null ? 0 : this.face.stringWidth(text);
    }

    public final int getHeight() {
        return this.face.getHeight();
    }

    /** Distance between two wrapped lines. */
    public final int lineHeight() {
        // One pixel of spacing between lines, e.g. a 12-pixel font gives 13.
        return this.face.getHeight() + 1;
    }

    /** Number of characters a label would show (0 for none). */
    public final int countOf(String text) {
        // Counts characters, not pixels.
        return text == null ? 0 : text.length();
    }

    /**
     * Breaks text into lines no wider than maxWidth pixels: at newlines, between words, and inside
     * a word that alone is too wide.
     */
    public final String[] split(String text, int maxWidth) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int length = text.length();
            // The loop runs while start is less than or equal to length, so text ending in a
            // newline gives a trailing empty line, and "" gives one empty line.
            while (start <= length) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = length;
                }
                wrapParagraph(text.substring(start, end), maxWidth, lines);
                // Skips the newline. After the last paragraph, start becomes length + 1 and the
                // loop ends.
                start = end + 1;
            }
        }
        // Only null text reaches here with no lines. The result is never an empty array.
        if (lines.size() == 0) {
            lines.addElement("");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The lines of split, as a list. */
    public final SyncVector wrap(String text, int maxWidth) {
        // The lines are copied into a new list on every call.
        String[] parts = split(text, maxWidth);
        SyncVector lines = new SyncVector();
        for (int i = 0; i < parts.length; i++) {
            lines.addElement(parts[i]);
        }
        return lines;
    }

    private void wrapParagraph(String paragraph, int maxWidth, Vector lines) {
        String line = "";
        int pos = 0;
        int length = paragraph.length();
        // An empty paragraph skips the loop but still adds one empty line at the end.
        while (pos < length) {
            int space = paragraph.indexOf(' ', pos);
            int end = space < 0 ? length : space;
            String word = paragraph.substring(pos, end);
            // Skips the space. A double space gives an empty word, which keeps one extra space in
            // the line.
            pos = end + 1;
            // Example: if "ab cd" fits maxWidth but "ab cd ef" does not, the result is "ab cd" and
            // then "ef".
            String joined = line.length() == 0 ? word : line + " " + word;
            if (this.face.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            // The filled line is flushed before the word that overflowed it.
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // A word wider than the line is cut character by character.
            line = "";
            for (int i = 0; i < word.length(); i++) {
                String longer = line + word.charAt(i);
                // A line always takes at least one character, so a glyph wider than maxWidth, or a
                // maxWidth of 0 or less, still moves forward.
                if (line.length() > 0 && this.face.stringWidth(longer) > maxWidth) {
                    lines.addElement(line);
                    line = String.valueOf(word.charAt(i));
                } else {
                    line = longer;
                }
            }
        }
        // The last line is always added, even when it is empty.
        lines.addElement(line);
    }
}
