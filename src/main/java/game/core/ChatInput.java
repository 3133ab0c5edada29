package game.core;

// ============================================================
// Trường nhập liệu chat (overlay nổi lên trên màn chơi)
// ============================================================
public final class ChatInput implements Listener {

    public ScrollMenu field;
    private long lastSend = 0;                         // System.currentTimeMillis() của lần gửi cuối (chặn spam)
    private static ChatInput instance;
    public Button            sendButton;                        // nút "Send"       (8000)
    public Button            clearButton;                       // nút "Clear"      (8001)
    public Button            menuButton = null;                 // không dùng
    public GameState2 listener;          // người nhận sự kiện gửi / đóng chat
    public boolean           active     = false;                // true khi ô nhập đang hiện trên màn
    // chuỗi gửi kèm tin nhắn
    public String            draft;

    // Lấy singleton ChatInput cho tiện
    public static ChatInput getInstance() {
        // The instance is created lazily on first use, with no synchronization.
        return instance != null ? instance
                                : (instance = new ChatInput());
    }

    protected ChatInput() {
        // Send sits at the left edge and Clear 52 px from the right, both 1 px below the top of
        // the button bar.
        this.sendButton = new Button(Resources.labelSend, this, 8000, null, 1, GameState.screenHeight - GameScreen.buttonHeight + 1);
        this.clearButton = new Button(
                                      Resources.labelClear, this, 8001, null, GameState.screenWidth - 52 - 1, GameState.screenHeight - GameScreen.buttonHeight + 1);
        this.field = new ScrollMenu();
        this.field.id = "chat";
        this.field.capacity = 16;
        this.field.y = App.display.getHeight() - 32;
        this.field.x = GameScreen.titleWidth + 2;
        this.field.editable = true;
        // The field holds at most 40 characters.
        this.field.setMaxLength(40);
    }

    // --- mở ô nhập với nội dung nháp sẵn ---
    public final void activate(int channel, GameState2 gc, String draft) {
        this.clearButton.label = Resources.labelDefault;
        this.draft = draft;
        // The mode is switched even when the field is not activated below.
        this.field.setMode(channel); // đổi kênh chat
        // The listener and visibility are taken over only when the field is empty and no modal
        // screen is shown. The draft text is set in every case.
        if (this.field.getText().equals("") && GameState.modalScreen == null) {
            this.listener = gc;
            this.active = true;
        }
        this.field.text = draft;
    }

    // --- đặt nội dung nháp và mở ô nhập ---
    public final void setDraft(String draft) {
        this.clearButton.label = Resources.labelDefault;
        this.draft = draft;
        // Unlike activate, this never sets the listener, so Send does nothing unless activate ran
        // earlier.
        if (GameState.modalScreen == null) {
            this.active = true;
            if (GameState.keyboardOpen) {
                this.field.open();
            }
        }
        this.field.text = draft;
    }

    // --- vẽ ô chat lên màn nếu đang active ---
    public final void paint(Graphics g) {
        if (this.active) this.field.paint(g);
    }

    public final void handleEvent(int keyCode, Object e){
        switch (keyCode) {
        // Nút Send (8000) — gửi tin, rồi xóa ô
        case 8000 :
            if (this.listener != null) {
                final long l = System.currentTimeMillis();
// Limit 1s
                if (l - this.lastSend < 1000L) return;
                this.lastSend = l;
                            this.listener.sendMessage(this.field.getText(), this.draft);
                // Xóa sạch ô nhập sau khi gửi
                this.field.setText("");
                this.clearButton.label = Resources.labelDefault;
                break;
            }
            break;
        // Nút Clear (8001) — xóa text đang gõ (đóng chat nếu empty)
        case 8001 :
                    this.field.clear();
                    // The chat closes only once clearing leaves the field empty, and the listener
                    // set by activate is then notified.
                    if (this.field.getText().equals("")) {
                    // Ô nhập rỗng sau khi xóa → đóng ô chat
                    this.active = false;
                    if (this.listener != null) this.listener.onChatClosed();
                    }
                }
    }
}
