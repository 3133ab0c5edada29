package game.core;

// ============================================================
// Nhật ký chat cho mỗi kênh
// ============================================================
public final class ChatLog {

    // danh sách các dòng chat; phần tử đầu được giữ lại khi cắt lịch sử
    public ObjectList messages;
    public String     name;          // tên kênh (hiển thị trên tab)
    public int   channel;       // Mã kênh chat

    public ChatLog(String channelName, int channel) {
        this.messages = new ObjectList();
        this.name     = channelName;
        this.channel  = channel;
    }

    // --- thêm 1 dòng tag (tiền tố "c3@") rồi nội dung đã ngắt dòng (tiền tố "c0") ---
    public final void appendTagged(String tag, String text) {
        // Đang xem cuối kênh này thì cuộn theo dòng mới
        boolean atBottom = false;
        // The check is made before appending, while size()-1 is still the last line the reader had
        // selected.
        if (GameState2.chatOpen && ChatManager.get().activeLog() == this
            && GameState2.selectedIndex == this.messages.size() - 1) {
            atBottom = true;
        }
        // Each tagged entry is one "c3@" header line followed by body lines prefixed "c0".
        this.messages.addElement("c3@" + tag);
        // Ngắt dòng cho vừa khung chiều rộng 160px
        ObjectList wrapped = TextRenderer.lineBreaker.wrapLines(text, 160);
        for (int i = 0; i < wrapped.size(); i++)
            this.messages.addElement("c0" + wrapped.elementAt(i));
        trimHistory();
        // The view is refreshed only for a reader who was already at the bottom, so someone
        // scrolled up is not moved.
        if (atBottom) GameState2.getHud().refresh();
    }

    // --- chỉ thêm text (ngắt dòng, tự scroll cuối nếu đang ở cuối, tự cắt lịch sử cũ) ---
    public final void appendLines(String text) {
        boolean atBottom = false;
        if (GameState2.chatOpen && ChatManager.get().activeLog() == this
            && GameState2.selectedIndex == this.messages.size() - 1) {
            atBottom = true;
        }
        ObjectList wrapped = TextRenderer.lineBreaker.wrapLines(text, 160);
        for (int i = 0; i < wrapped.size(); i++)
            this.messages.addElement(wrapped.elementAt(i));
        trimHistory();
        if (atBottom) GameState2.getHud().refresh();
    }

    /**
     * The log keeps at most 50 entries. Removing index 1 keeps entry 0 and drops the oldest entry
     * after it.
     */
    private void trimHistory() {
        while (this.messages.size() > 50) this.messages.removeElementAt(1);
    }
}
