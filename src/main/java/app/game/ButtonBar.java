package app.game;

/**
 * A message box shown over the current screen (GameCanvas.overlay) with up to three soft keys.
 * Unlike a screen's, its buttons sit where their names say: leftButton in the left slot (left soft
 * key), centerButton in the middle (fire key), rightButton on the right (right soft key). Using a
 * button closes the box before the button is performed.
 */
public class ButtonBar extends LayoutMetrics {
    public String text;

    public ButtonBar(String text, MenuItem left, MenuItem center, MenuItem right) {
        this.text = text;
        this.leftButton = left;
        this.centerButton = center;
        this.rightButton = right;
    }

    public void handleSoftKeys() {
        MenuItem chosen = null;
        if (GameCanvas.keyStates[12] || isButtonTapped(this.leftButton)) {
            GameCanvas.keyStates[12] = false;
            chosen = this.leftButton;
        } else if (GameCanvas.keyStates[5] || isButtonTapped(this.centerButton)) {
            GameCanvas.keyStates[5] = false;
            chosen = this.centerButton;
        } else if (GameCanvas.keyStates[13] || isButtonTapped(this.rightButton)) {
            GameCanvas.keyStates[13] = false;
            chosen = this.rightButton;
        }
        if (chosen != null) {
            focusedButton = -1;
            GameCanvas.pointerReleased = false;
            if (GameCanvas.overlay == this) {
                GameCanvas.overlay = null;
            }
            chosen.perform();
        }
    }

    public void paint(GraphicsCanvas g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int boxWidth = GameCanvas.screenWidth - 40;
        if (boxWidth > 200) {
            boxWidth = 200;
        }
        TextDrawer textFont = TextDrawer.fontSmall;
        String[] lines = textFont.split(this.text, boxWidth - 16);
        int boxHeight = lines.length * textFont.lineHeight() + 20;
        int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
        int boxY = (GameCanvas.screenHeight - LayoutMetrics.menuBarHeight - boxHeight) / 2;
        UiRenderer.drawFrame(boxX, boxY, boxWidth, boxHeight, g);
        int lineY = boxY + 10;
        for (int i = 0; i < lines.length; i++) {
            textFont.drawText(g, lines[i], GameCanvas.centerX, lineY, TextDrawer.CENTER);
            lineY += textFont.lineHeight();
        }
        UiRenderer.drawHeaderBar(g);
        UiRenderer.drawItemSlots(g, this.leftButton, this.centerButton, this.rightButton);
    }
}
