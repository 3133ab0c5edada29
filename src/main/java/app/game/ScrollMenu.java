package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.MIDlet;
import lib.TextBox;

/**
 * A text-input field drawn on the game screen. Keys typed on the game screen go in through
 * handleKey; show() (or the submit soft key) opens the phone's own text box, whose result comes
 * back through TextBoxListener.
 */
public class ScrollMenu implements Listener {
    private static final int ACTION_EDIT = 1;

    /** The MIDlet and the screen the phone's text box returns to. */
    public static MIDlet midlet;
    public static lib.Canvas previousScreen;

    public int x;
    public int y;
    public int width = 100;
    public int height;
    /** Used when y is 0: the top edge of the box. */
    public int top;
    /** Row height of a multiline field (its box grows with the wrapped text). */
    public int rowHeight;
    public boolean multiline;
    public boolean hasBorder;
    /** Title of the phone's text box. */
    public String title;
    /** Shown greyed in an empty field, after hint. */
    public String caption;
    public String hint;
    /** Names the field's use (e.g. "chat"). */
    public String tag;
    /** The field has focus: it shows the caret. Set again when the phone's text box closes. */
    public boolean textInputOpen;
    /** Soft key that opens the phone's text box for this field. */
    public MenuItem submit;

    private String text = "";
    private int caret;
    private int maxLength = 20;
    private int constraints = TextField.ANY;
    private int blink;

    public ScrollMenu() {
        // Each field gets its own soft key, and choosing it calls onAction, which opens the
        // phone's text box.
        this.submit = new MenuItem(Labels.inputText, this, ACTION_EDIT, null);
    }

    public void onAction(int id, Object data) {
        if (id == ACTION_EDIT) {
            show();
        }
    }

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        // Null becomes empty text, and longer text is cut to maxLength. The caret goes to the end
        // of the text.
        this.text = value == null ? "" : value;
        if (this.text.length() > this.maxLength) {
            this.text = this.text.substring(0, this.maxLength);
        }
        this.caret = this.text.length();
    }

    /** The text entered in the phone's text box. */
    public void applyText(String value) {
        setText(value);
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        // Applies the cut again: with 25 characters of text and a new length of 20, the last 5 are
        // dropped.
        setText(this.text);
    }

    /** Input constraints of the phone's text box (TextField.ANY, NUMERIC, PASSWORD...). */
    public void setMode(int mode) {
        this.constraints = mode;
    }

    /** The caret's character position in the text. */
    public int selectedIndex() {
        return this.caret;
    }

    /** Moves the caret to a character position. */
    public void scrollTo(int position) {
        // Clamped to 0..text length, so the substring calls stay in range.
        if (position < 0) {
            position = 0;
        }
        if (position > this.text.length()) {
            position = this.text.length();
        }
        this.caret = position;
    }

    /** Deletes the character before the caret. */
    public void deleteChar() {
        // At position 0 nothing lies before the caret, and nothing changes.
        if (this.caret > 0) {
            this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
            this.caret--;
        }
    }

    /**
     * A typed character is inserted at the caret; the clear key (-8) and backspace delete. Other
     * key codes (arrows, soft keys) are left to the screen.
     */
    public void handleKey(int keyCode) {
        // Any key gives the field focus, even one that is ignored below.
        this.textInputOpen = true;
        if (keyCode == -8 || keyCode == 8) {
            deleteChar();
        } else if (keyCode >= 32 && keyCode != 127 && this.text.length() < this.maxLength) {
            char c = (char) keyCode;
            // A numeric field accepts only the digits 0 to 9.
            if ((this.constraints & TextField.CONSTRAINT_MASK) == TextField.NUMERIC && (c < '0' || c > '9')) {
                return;
            }
            this.text = this.text.substring(0, this.caret) + c + this.text.substring(this.caret);
            this.caret++;
        }
    }

    /** Per-frame: the caret blinks. */
    public void tick() {
        // The counter only grows; draw uses blink % 10.
        this.blink++;
    }

    /** Opens the phone's text box on this field's text. */
    public void show() {
        // Kept static so that the text box listener can return to the game screen.
        midlet = GameMidlet.instance;
        previousScreen = GameScreen.screen;
        // The box title is title, else hint, else empty.
        TextBox box = new TextBox(this.title != null ? this.title : (this.hint != null ? this.hint : ""),
                this.text, this.maxLength, this.constraints);
        box.addCommand(new Command(Labels.confirm, Command.OK, 1));
        box.addCommand(new Command(Labels.cancel, Command.CANCEL, 2));
        box.setCommandListener(new TextBoxListener(this, box));
        Display.getDisplay(midlet).setCurrent(box);
    }

    public void draw(GraphicsCanvas g) {
        TextDrawer font = TextDrawer.smallFont;
        // A coordinate of 0 means default placement: centred horizontally, or at top vertically.
        int boxX = this.x != 0 ? this.x : (GameCanvas.screenWidth - this.width) / 2;
        int boxY = this.y != 0 ? this.y : this.top;
        // A password field draws one '*' per character, and the width is measured on the stars as
        // well.
        String shown = (this.constraints & TextField.PASSWORD) != 0 ? mask(this.text) : this.text;
        String[] lines;
        if (this.multiline) {
            // Leaves 3 px of padding on each side.
            lines = font.split(shown, this.width - 6);
        } else {
            lines = new String[] {visibleTail(font, shown, this.width - 6)};
        }
        int row = this.rowHeight > 0 ? this.rowHeight : font.lineHeight();
        // With no height set, the box is one row plus 4 px. A multiline box grows to fit its
        // lines, so 3 rows of 12 px give 40.
        int boxHeight = this.height > 0 ? this.height : row + 4;
        if (this.multiline && lines.length * row + 4 > boxHeight) {
            boxHeight = lines.length * row + 4;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(boxX, boxY, this.width, boxHeight);
        if (this.hasBorder) {
            UiRenderer.drawFrameHighlight(boxX, boxY, this.width, boxHeight, g);
        } else {
            g.setColor(0);
            g.drawRect(boxX, boxY, this.width - 1, boxHeight - 1);
        }
        int textY = boxY + (this.multiline ? 2 : (boxHeight - font.getHeight()) / 2);
        if (this.text.length() == 0) {
            // An empty field shows the hint, or the caption when there is no hint.
            String placeholder = this.hint != null && this.hint.length() > 0 ? this.hint : this.caption;
            font.drawText(g, placeholder, boxX + 3, textY, TextDrawer.LEFT, 0x808080);
        } else {
            for (int i = 0; i < lines.length; i++) {
                font.drawText(g, lines[i], boxX + 3, textY + i * row, TextDrawer.LEFT, 0x000000);
            }
        }
        // The caret shows for 5 frames out of every 10, and only while the field has focus. It is
        // drawn after the end of the last line.
        if (this.textInputOpen && this.blink % 10 < 5) {
            String last = lines[lines.length - 1];
            int caretX = boxX + 3 + (this.text.length() == 0 ? 0 : font.width(last));
            int caretY = textY + (this.text.length() == 0 ? 0 : (lines.length - 1) * row);
            g.setColor(0x000000);
            g.fillRect(caretX, caretY, 1, font.getHeight());
        }
    }

    /** One '*' for each character of text. */
    static String mask(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /** The end of text that fits in maxWidth pixels. */
    private static String visibleTail(TextDrawer font, String text, int maxWidth) {
        int start = 0;
        // Drops leading characters one at a time until the rest fits. Empty text returns empty.
        while (start < text.length() && font.width(text.substring(start)) > maxWidth) {
            start++;
        }
        return text.substring(start);
    }
}
