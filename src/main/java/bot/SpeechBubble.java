/*
 * Shows text bubbles over a player as entries in EffectHost.effects. create() sizes, wraps and
 * attaches one bubble. update() follows the player and removes the bubble on timeout or when the
 * player's bubble field points elsewhere. Multi-line text from show() is paged: the static current
 * holds the visible page, and message 8000 replaces it with the next line's bubble.
 */
package bot;

public final class SpeechBubble extends EffectHost implements ActionListener {
    private int bubbleWidth = 100;

    private int timeout;

    private int yOffset; // animation

    private String[] lines;

    private int anchorX;

    private int anchorY;

    private int anchorHeight;

    private Player target;

    private int lineIndex; // paging

    private String[] allLines;

    public Button timer; // pages to the next line

    public static SpeechBubble current;

    public static void show(String s, int delay, Player target) {
        String[] ss;
        // Text without a newline gets a standalone bubble that current does not track.
        if ((ss = TrigMath.splitIndexed(s, "\n", 0)).length == 1) {
            create(ss[0], 1000, target);
        } else {
            (current = create(ss[0], 1000, target)).lineIndex = 0;
            current.allLines = ss;
            current.timer = new Button(Resources.ok, current, 8000, null);
        }
    }

    public SpeechBubble() {
    }

    public static SpeechBubble create(String s, int timeout, Player target) {
        SpeechBubble bubble = new SpeechBubble();
        // Width is 100 by default and 64 for text under 10 characters; a 128-wide screen forces
        // 128 whatever the length.
        if (s.length() < 10) {
            bubble.bubbleWidth = 64;
        }

        if (GameState.screenWidth == 128) {
            bubble.bubbleWidth = 128;
        }

        bubble.lines = Font.wrapper.wrapText(s, bubble.bubbleWidth - 10);
        bubble.timeout = timeout;
        bubble.target = target;
        bubble.anchorX = target.x;
        bubble.anchorY = target.y;
        // Pointing target.bubble here makes any earlier bubble on this player remove itself at its
        // next update.
        target.bubble = bubble;
        bubble.yOffset = 7;
        EffectHost.effects.addElement(bubble);
        return bubble;
    }

    public final void update() {
        // follow target
        if (target != null) {
            anchorX = target.x;
            anchorY = target.y;
            anchorHeight = target.height + 10;
        }

        // decrement timeout
        if (timeout > 0) {
            // A timeout of 1000 reaches 0 on the 1000th update, which removes the bubble.
            timeout--;
        }

        // animate bubble rising
        if (yOffset > 1) {
            // yOffset drops from 7 to 1, so the bubble rises 6 pixels and then holds.
            yOffset--;
        }

        // remove if timed out or target switched speech bubble
        if (target != null && target.bubble != null && target.bubble != this || target != null && target.bubble == null || timeout == 0) {
            EffectHost.expired.removeElement(this);
            EffectHost.effects.removeElement(this);
        }
    }

    public final void draw(Graphics k) {
        int x = this.anchorX;
        int y = this.anchorY;
        k.setColor(16777215);
        // The box is (lines + 1) * 12 + 1 pixels tall, for example 37 for two lines. Its top is
        // measured above anchorHeight, which stays 0 until the first update().
        k.fillRoundRect(x - bubbleWidth / 2 - 1, y - anchorHeight - 15 + yOffset - lines.length * 12 - 10, bubbleWidth + 2, (lines.length + 1) * 12 + 1, 12, 12);
        k.setColor(0);
        k.drawRoundRect(x - bubbleWidth / 2 - 1, y - anchorHeight - 15 + yOffset - lines.length * 12 - 10, bubbleWidth + 1, (lines.length + 1) * 12, 12, 12);
        Painter.draw(k, 941, x - 3, y - anchorHeight - 15 + yOffset + 2, 0, 17);

        for (int i = 0; i < lines.length; i++) {
            Font.regular.drawString(k, lines[i], x, y - anchorHeight - 15 + yOffset + i * 12 - lines.length * 12 - 4, 2);
        }
    }

    public final void handleMessage(int messageId, Object payload) {
        if (messageId == 8000) {
            int index = current.lineIndex;
            index++;
            // Past the last line, the player's bubble is cleared, so the visible page also removes
            // itself.
            if (index >= current.allLines.length) {
                current.target.bubble = null;
                current = null;
                return;
            }

            SpeechBubble bubble;
            (bubble = create(current.allLines[index], 1000, current.target)).lineIndex = index;
            bubble.allLines = current.allLines;
            bubble.timer = current.timer;
            current = bubble;
        }
    }
}
