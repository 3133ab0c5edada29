/*
 * Shows a rounded speech bubble above an actor, which follows the actor each tick and removes
 * itself when its life runs out or the actor no longer points to it. show splits a message on
 * newlines: a single line gets one bubble, and several lines make a chain stored in current. Each
 * 8000 event on the shared button then replaces the bubble with the next line until the lines run
 * out. Because create sets the actor's bubble field, a new bubble makes the old one remove itself
 * on its next tick.
 */
package unnamed;

public final class SpeechBubble extends DisplayObject implements EventListener {

    private int bubbleWidth = 100;
    private int lifetime;
    private int riseOffset;
    private String[] lines;
    private int anchorX;
    private int anchorY;
    private int bubbleHeight;
    private Actor target;
    private int lineIndex;
    private String[] messages;
    public Button timer;

    // bubble currently stepping through a multi-line message
    public static SpeechBubble current;

    public static void show(String message, int lifetime, Actor target) {
        String[] lines;
        if ((lines = MathUtil.split(message, "\n", 0)).length == 1) {
            SpeechBubble.create(lines[0], 1000, target);
        } else {
            // Every bubble made here gets a life of 1000 ticks, whatever lifetime is passed in.
            current = SpeechBubble.create(lines[0], 1000, target);
            current.lineIndex = 0;
            current.messages = lines;
            // This one button is passed to each following bubble, and its listener stays the first
            // bubble; onEvent works through the static current, so it still advances the right
            // chain.
            current.timer = new Button(EventIds.NEXT, current, 8000, null);
        }
    }

    public static SpeechBubble create(String text, int life, Actor anchor) {
        SpeechBubble bubble = new SpeechBubble();
        // Width starts at 100, short texts under 10 characters use 64, and a screen 128 pixels
        // wide forces 128. The text is wrapped 10 pixels narrower than the bubble.
        if (text.length() < 10) {
            bubble.bubbleWidth = 64;
        }
        if (Game.screenWidth == 128) {
            bubble.bubbleWidth = 128;
        }
        bubble.lines = Fonts.wrapFont.wrap(text, bubble.bubbleWidth - 10);
        bubble.lifetime = life;
        bubble.target = anchor;
        bubble.anchorX = anchor.x;
        bubble.anchorY = anchor.y;
        anchor.bubble = bubble;
        // Counts down to 1 in tick, so a new bubble slides up 6 pixels over its first ticks.
        bubble.riseOffset = 7;
        DisplayObject.objects.addElement(bubble);
        return bubble;
    }

    public final void tick() {
        if (this.target != null) {
            this.anchorX = this.target.x;
            this.anchorY = this.target.y;
            this.bubbleHeight = this.target.height + 10;
        }
        if (this.lifetime > 0) {
            this.lifetime--;
        }
        if (this.riseOffset > 1) {
            this.riseOffset--;
        }
        // The bubble goes when its actor now points to another bubble or to none, or when its life
        // reaches zero.
        if (this.target != null && this.target.bubble != null && this.target.bubble != this || this.target != null && this.target.bubble == null || this.lifetime == 0) {
            DisplayObject.expired.removeElement(this);
            DisplayObject.objects.removeElement(this);
        }
    }

    public final void draw(Graphics g) {
        int d = this.anchorX;
        int e = this.anchorY;
        g.setColor(0xFFFFFF);
        // The box top sits bubbleHeight + 25 pixels above the anchor minus 12 per line, and its
        // height is 12 per line plus one row; two lines give a 36-pixel box. The fill is one pixel
        // larger than the outline.
        g.fillRoundRect(d - this.bubbleWidth / 2 - 1, e - this.bubbleHeight - 15 + this.riseOffset - this.lines.length * 12 - 10, this.bubbleWidth + 2, (this.lines.length + 1) * 12 + 1, 12, 12);
        g.setColor(0);
        g.drawRoundRect(d - this.bubbleWidth / 2 - 1, e - this.bubbleHeight - 15 + this.riseOffset - this.lines.length * 12 - 10, this.bubbleWidth + 1, (this.lines.length + 1) * 12, 12, 12);
        SpriteDrawer.draw(g, 941, d - 3, e - this.bubbleHeight - 15 + this.riseOffset + 2, 0, 17);
        for (int i = 0; i < this.lines.length; i++) {
            Fonts.drawFont.drawString(g, this.lines[i], d, e - this.bubbleHeight - 15 + this.riseOffset + i * 12 - this.lines.length * 12 - 4, 2);
        }
    }

    public final void onEvent(int eventId, Object param) {
        if (eventId == 8000) {
            int index = current.lineIndex;
            index++;
            // Past the last line, the chain ends and the actor's bubble is cleared, so the last
            // bubble removes itself on its next tick.
            if (index >= current.messages.length) {
                current.target.bubble = null;
                current = null;
                return;
            }
            SpeechBubble next;
            (next = SpeechBubble.create(current.messages[index], 1000, current.target)).lineIndex = index;
            next.messages = current.messages;
            next.timer = current.timer;
            current = next;
        }
    }
}
