/*
 * Keeps a single chat entry line for the game: a key press or a call to openText makes it active,
 * draw shows the text box only while it is active, and button events send the typed text or delete
 * characters. The owner table given to open receives each sent message and is told when deleting
 * empties the box. The only instance is created on the first getInstance call and reused after
 * that.
 */
package unnamed;

public final class ChatInput implements EventListener {
    public boolean active;
    public AnimationTable owner;
    /**
     * Time in milliseconds of the last accepted send; zero lets the first send through at once.
     */
    private long lastSendTime;
    public Button sendTimer;
    public Button pollTimer;
    public Button idleTimer;
    public CharSprite inputBox;
    /**
     * Passed along with the typed text on every send, so it stays the same until the next open or
     * openText call.
     */
    public String pendingText;
    private static ChatInput instance;

    public static ChatInput getInstance() {
        return ChatInput.instance == null ? (ChatInput.instance = new ChatInput()) : ChatInput.instance;
    }

    protected ChatInput() {
        this.active = false;
        this.lastSendTime = 0L;
        // Built with ids 8000 and 8001 and this object as listener; onEvent switches on those same
        // two ids.
        this.sendTimer = new Button(EventIds.SEND, this, 8000, null, 1, Game.screenHeight - BaseScreen.barHeight + 1);
        this.pollTimer = new Button(EventIds.DELETE, this, 8001, null, Game.screenWidth - 53, Game.screenHeight - BaseScreen.barHeight + 1);
        this.idleTimer = null;
        this.inputBox = new CharSprite();
        this.inputBox.name = "chat";
        // The box accepts up to 16 characters and is placed near the right edge, just below an
        // item row.
        this.inputBox.maxLength = 16;
        this.inputBox.x = DeviceInfo.info.getWidth() - 32;
        this.inputBox.y = BaseScreen.itemHeight + 2;
        this.inputBox.visible = true;
        this.inputBox.setWidth(40);
    }

    /**
     * The key is pressed into the box first, so the chat becomes active only when that key
     * actually produced text and no modal is up. The box text is then set directly to the given
     * text.
     */
    public final void open(int keyCode, AnimationTable s, String text) {
        this.pollTimer.label = EventIds.ENTER;
        this.pendingText = text;
        this.inputBox.press(keyCode);
        final String typed = this.inputBox.getText();
        if (!typed.equals("") && Game.modal == null) {
            // The owner is set only here, so a send does nothing until open has activated the chat
            // at least once.
            this.owner = s;
            this.active = true;
        }
        this.inputBox.text = text;
    }

    /**
     * Activates without a key press and without setting the owner; the box opens itself only when
     * the keyboard is already open.
     */
    public final void openText(String text) {
        this.pollTimer.label = EventIds.ENTER;
        this.pendingText = text;
        if (Game.modal == null) {
            this.active = true;
            if (Game.keyboardOpen) {
                this.inputBox.show();
            }
        }
        this.inputBox.text = text;
    }

    public final void draw(Graphics g) {
        if (this.active) {
            this.inputBox.draw(g);
        }
    }

    /**
     * Case 8000 is the sendTimer id and case 8001 the pollTimer id.
     */
    public final void onEvent(int eventId, Object param) {
        switch (eventId) {
            case 8000: {
                if (this.owner == null) {
                    break;
                }
                // at most one message per second
                final long now = System.currentTimeMillis();
                // For example, with a send accepted at 5000, a press at 5600 is dropped and one at
                // 6000 is accepted, since 6000 - 5000 is not below 1000.
                if (now - this.lastSendTime < 1000L) {
                    break;
                }
                this.lastSendTime = now;
                // The text is read before the box is cleared, so the owner gets what was typed.
                this.owner.sendMessage(this.inputBox.getText(), this.pendingText);
                this.inputBox.setText("");
                this.pollTimer.label = EventIds.ENTER;
                break;
            }
            case 8001: {
                // Each press removes one character; when that leaves the box empty, the chat
                // closes and the owner is told, while the owner reference itself is kept.
                this.inputBox.backspace();
                if (this.inputBox.getText().equals("")) {
                    this.active = false;
                    if (this.owner != null) {
                        this.owner.onInputClosed();
                    }
                    break;
                }
                break;
            }
        }
    }
}
