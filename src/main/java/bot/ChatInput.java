/*
 * Shared chat entry box. open() or openInput() activates it, and draw() renders the field only
 * while it is active. handleMessage() handles the send (8000) and backspace (8001) ids. It
 * forwards text through the owning canvas, or closes chat once the field becomes empty.
 */
package bot;

/**
 * Handles text input for chat messages and coordinates
 * with send and backspace buttons.
 */
public final class ChatInput implements ActionListener {
    private static ChatInput instance;

    public CharPreview inputField;

    public boolean active = false;

    public GameCanvas owner;

    private long lastSendTime = 0;

    /**
     * Ids 8000 and 8001 match the cases handled in handleMessage.
     */
    public Button sendTimer = new Button(Resources.send, this, 8000, null, 1, GameState.screenHeight - Screen.buttonHeight + 1);
    public Button backspaceTimer = new Button(Resources.rightKeyLabel, this, 8001, null, GameState.screenWidth - 53, GameState.screenHeight - Screen.buttonHeight + 1);
    public Button pendingTimer = null;

    public String text;

    public static ChatInput getInstance() {
        if (instance == null) {
            instance = new ChatInput();
        }

        return instance;
    }

    protected ChatInput() {
        this.inputField = new CharPreview();
        this.inputField.id = "chat";
        this.inputField.lineHeight = 16;
        this.inputField.width = Screens.current.getHeight() - 32;
        this.inputField.top = Screen.barHeight + 2;
        this.inputField.visible = true;
        this.inputField.setVisibleLines(40);
    }

    /**
     * The key reaches the field before the check. Chat activates, and stores the canvas as owner,
     * only if that key leaves text in the field and no dialog is open. The hint is set in every
     * case.
     */
    public final void open(int key, GameCanvas canvas, String text) {
        this.backspaceTimer.label = Resources.inputLabel;
        this.text = text;
        this.inputField.onKey(key);
        if (!this.inputField.getText().equals("") && GameState.activeDialog == null) {
            this.owner = canvas;
            this.active = true;
        }

        this.inputField.hint = text;
    }

    /**
     * Leaves owner unchanged, so sending does nothing until open() has stored a canvas.
     */
    public final void openInput(String text) {
        this.backspaceTimer.label = Resources.inputLabel;
        this.text = text;
        if (GameState.activeDialog == null) {
            this.active = true;
            if (GameState.chatEnabled) {
                this.inputField.open();
            }
        }

        this.inputField.hint = text;
    }

    public final void draw(Graphics graphics) {
        if (this.active) {
            this.inputField.render(graphics);
        }
    }

    public final void handleMessage(int messageId, Object payload) {
        switch (messageId) {
            case 8000:
                long now;
                if (this.owner != null) {
                    now = System.currentTimeMillis();
                    // A send within 1000 ms of the previous one is dropped, and the field keeps
                    // its text.
                    if (now - this.lastSendTime < 1000L) {
                        return;
                    }

                    this.lastSendTime = now;
                    // Passes the typed text together with the string given to open() or
                    // openInput().
                    this.owner.sendMessage(this.inputField.getText(), this.text);
                    this.inputField.setText("");
                    this.backspaceTimer.label = Resources.inputLabel;
                    return;
                }

                return;
            case 8001:
                this.inputField.backspace();
                // Deleting the last character deactivates the box and asks the owner to close
                // chat.
                if (this.inputField.getText().equals("")) {
                    this.active = false;
                    if (this.owner != null) {
                        this.owner.closeChat();
                    }
                }
            default:
        }
    }
}
