package app.game;

import javax.microedition.lcdui.Image;

/**
 * A command: its label, the Listener told when it is used, the command id and a payload. As a
 * soft key (made without a position) it is drawn in a slot of the bottom bar; made with a
 * position it is an on-screen button of its own (visible and enabled).
 */
public class MenuItem {
    /** The label shown. */
    public String textId;
    public Listener listener;
    public int id;
    public Object data;
    public int x;
    public int y;
    public int width;
    public int height;
    /** Nonzero for a button that tests its own area for taps (see LayoutMetrics.isButtonTapped). */
    public int visible;
    public int enabled;
    /** Drawn instead of the label in the right slot, when set. */
    public Image icon;
    /** Cooldown: while remaining and total are both positive the item draws as a cooldown bar. */
    public int remaining;
    public int total;

    public MenuItem(String label, Listener listener, int id, Object data) {
        this.textId = label;
        this.listener = listener;
        this.id = id;
        this.data = data;
        // Size is taken from LayoutMetrics when made; later changes there do not resize this item.
        this.width = LayoutMetrics.buttonWidth;
        this.height = LayoutMetrics.buttonHeight;
    }

    public MenuItem(String label, Listener listener, int id, Object data, int x, int y) {
        this(label, listener, id, data);
        this.x = x;
        this.y = y;
        // Only positioned buttons get these set; soft keys keep 0.
        this.visible = 1;
        this.enabled = 1;
    }

    /** Tells the listener. */
    public void perform() {
        if (this.listener != null) {
            this.listener.onAction(this.id, this.data);
        }
    }

    /** Performs on the game loop's next frame; for callers on other threads. */
    public void activate() {
        // The item is queued and perform runs on the game loop.
        GameCanvas.invokeLater(this);
    }

    /**
     * True for a tap (press and release without dragging away) inside this item's area. Touching
     * the area focuses it.
     */
    public boolean checkTapped() {
        if (!GameCanvas.inArea(this.x, this.y, this.width, this.height)) {
            return false;
        }
        // A press still held is not a tap; both the down and the release flags must be set.
        return GameCanvas.pointerDown && GameCanvas.pointerReleased;
    }

    /** Per-frame check of an on-screen button: a tap on it performs it once. */
    public void update() {
        if (this.enabled != 0 && checkTapped()) {
            // The release is consumed before perform, so one tap performs only one button, even
            // where buttons overlap.
            GameCanvas.pointerReleased = false;
            perform();
        }
    }

    /** An on-screen button: a framed box with the label centred, lit while touched. */
    public void draw(GraphicsCanvas g) {
        boolean touched = GameCanvas.pointerHeld && GameCanvas.inArea(this.x, this.y, this.width, this.height);
        g.setColor(touched ? UiRenderer.colorBgBlue : UiRenderer.colorBgDark);
        g.fillRect(this.x, this.y, this.width, this.height);
        UiRenderer.drawFrameHighlight(this.x, this.y, this.width, this.height, g);
        TextDrawer.smallFont.drawText(g, this.textId, this.x + this.width / 2,
                this.y + (this.height - TextDrawer.smallFont.getHeight()) / 2, TextDrawer.CENTER);
    }

    /** The item as a bar that fills up as the cooldown runs out, with the label on it. */
    public void drawCooldown(GraphicsCanvas g) {
        g.setColor(UiRenderer.colorBgDark);
        g.fillRect(this.x, this.y, this.width, this.height);
        if (this.total > 0) {
            // Filled share of the width: width 60, total 10 and remaining 4 fill 36 pixels.
            // Remaining above total gives a negative value, clamped below.
            int done = this.width * (this.total - this.remaining) / this.total;
            if (done < 0) {
                done = 0;
            }
            g.setColor(UiRenderer.colorBgBlue);
            g.fillRect(this.x, this.y, done, this.height);
        }
        g.setColor(0);
        // Width - 1 because drawRect covers width + 1 pixels; this keeps the frame inside the
        // filled box.
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        TextDrawer.smallFont.drawText(g, this.textId, this.x + this.width / 2,
                this.y + (this.height - TextDrawer.smallFont.getHeight()) / 2, TextDrawer.CENTER);
    }
}
