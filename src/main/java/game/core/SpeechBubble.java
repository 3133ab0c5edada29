package game.core;

// ============================================================
// 聊天气泡
// xuất hiện, biểu thị text
// ============================================================
public final class SpeechBubble extends EffectBase implements Listener {

    // nút nhận sự kiện 8000 để chuyển sang dòng tiếp theo
    public Button              eventTimer;
    private String[]           lines;           // array dòng đã ngắt
    private String[]           allLines;        // array dòng gốc (chiếu tiếp)
    private int                lineIndex;       // chỉ số dòng hiện tại
    private int                bubbleWidth         = 100;
    public static SpeechBubble current; // instance bong bóng hiện tại (dùng cho nhiều dòng)
    private int                fadeTimer;       // hiệu ứng trượt vào
    private int                timeLeft;        // frames còn lại trước khi tự xóa
    private int                anchorX;         // thế giới X gắn với người chơi
    private int                anchorY;         // thế giới Y gắn với người chơi
    private int                offsetY;         // lệch theo chiều cao sprite
    private Player             target;          // Người chơi mà bong bóng bám theo

    // --- tạo bong bóng, chiếu text, hiển thị (hỗ trợ \n nhiều dòng) ---
    public static void showText(String text, int color, Player who) {
        // Tách text bằng "\n"
        String[] l = DistanceCalculator.split(text, "\n", 0);
        // A one-line text gets no Next button and leaves the static current untouched; only
        // multi-line text starts the chain driven by event 8000.
        if (l.length == 1) {
            // 1 dòng bình thường
            create(l[0], 1000, who);
        } else {
            // Nhiều dòng — chiếu dòng đầu, các dòng sau được chiếu qua sự kiện 8000
            current = create(l[0], 1000, who);
            // The line index and full line array live on the bubble that is current, because the
            // event handler always reads them through the static current.
            current.lineIndex = 0;
            current.allLines  = l;
            // Nút phát sự kiện 8000 để chuyển dòng
            current.eventTimer = new Button(Resources.labelOk, current, 8000, null);
        }
    }

    // tạo bong bóng text trên đầu người chơi
    public static SpeechBubble create(String text, int duration, Player who) {
        SpeechBubble b = new SpeechBubble();
        // Tính chiều rộng khung theo độ dài text ngắn
        if (text.length() < 10) b.bubbleWidth = 64;
        // This runs after the short-text check, so on a 128-wide screen the width is always 128.
        // Wrapping leaves 10 px of padding: width 100 wraps text at 90 px.
        if (GameState.screenWidth == 128) b.bubbleWidth = 128;
        b.lines = TextRenderer.wrapper.wrap(text, b.bubbleWidth - 10);
        b.timeLeft = duration;
        b.target   = who;
        b.anchorX  = who.posX;
        b.anchorY  = who.posY;
        // Replacing who.bubble is what removes the previous bubble: its next tick sees
        // target.bubble != this and drops itself from the effect lists.
        who.bubble = b; // Gắn bong bóng mới vào nhân vật (bong bóng cũ tự biến mất khi vòng lặp)
        // The bubble is drawn fadeTimer px lower, so it starts 7 px down and slides up. It stops
        // at 1 and never reaches 0.
        b.fadeTimer = 7;
        EffectBase.effects.addElement(b);
        return b;
    }

    // --- cập nhật mỗi frame: đồng bộ vị trí, đếm giờ, xóa khi hết ---
    public final void tick() {
        // nếu target vẫn còn, đồng bộ vị trí (để bong bóng luôn trên đầu player)
        if (this.target != null) {
            this.anchorX = this.target.posX;
            this.anchorY = this.target.posY;
            this.offsetY = this.target.height + 10;
        }
        // đếm lùi thời gian sống còn lại của bong bóng — khi timeLeft về 0 thì sẽ bị xóa ở dưới
        if (this.timeLeft > 0) --this.timeLeft;
        // fade-in hiệu ứng dịch chuyển lên dần (timer hiệu ứng)
        if (this.fadeTimer > 1) --this.fadeTimer;
        // tự xóa bong bóng nếu: bong bóng bị thay thế, bong bóng bị gỡ khỏi nhân vật, hết giờ
        if ((this.target != null && this.target.bubble != null && this.target.bubble != this)
            || (this.target != null && this.target.bubble == null)
            || this.timeLeft == 0) {
            // timeLeft is decremented before this test, so a duration of 1000 removes the bubble
            // on the 1000th tick. A duration of 0 removes it on the first tick.
            EffectBase.pending.removeElement(this); // xóa khỏi danh sách chờ nếu có
            EffectBase.effects.removeElement(this); // xóa bong bóng khỏi danh sách hiệu ứng
        }
    }

    // --- vẽ: khung trắng bo góc + viền đen + đuôi + text ---
    public final void paint(Graphics g) {
        int x = this.anchorX, y = this.anchorY;
        // draw box
        g.setColor(0xffffff);
        // Example with 2 lines, offsetY 40 and fadeTimer 1: the top is y-88 and the height is 37,
        // so the box ends at y-51, just above the tail at y-52. The fill is 1 px larger than the
        // outline, which covers width+1 by height+1 pixels.
        g.fillRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetY - 15 + this.fadeTimer - this.lines.length * 12 - 10, this.bubbleWidth + 2, (this.lines.length + 1) * 12 + 1, 12, 12);
        // draw border
        g.setColor(0);
        g.drawRoundRect(x - this.bubbleWidth / 2 - 1, y - this.offsetY - 15 + this.fadeTimer - this.lines.length * 12 - 10, this.bubbleWidth + 1, (this.lines.length + 1) * 12, 12, 12);
        // draw tail
        Sprites.draw(g, 941, x - 3, y - this.offsetY - 15 + this.fadeTimer + 2, 0, 17);
        // Vẽ nội dung text ở giữa khung
        for (int i = 0; i < this.lines.length; ++i) {
            // Lines are spaced 12 px apart and start 4 px below the box top.
            TextRenderer.font.drawString(g, this.lines[i], x, y - this.offsetY - 15 + this.fadeTimer + i * 12 - this.lines.length * 12 - 4, 2);
        }
    }

    // --- sự kiện 8000 → chiếu dòng tiếp nếu còn, không thì xóa bong bóng ---
    public final void handleEvent(int eventId, Object data) {
        // This handler ignores this and works on the static current, so the shared button works
        // whichever bubble instance it was built with.
        switch (eventId) {
            case 8000:
                // lấy dòng tiếp theo
                final int nextIdx = current.lineIndex + 1;
                // Clearing target.bubble makes the last bubble remove itself on its next tick.
                if (nextIdx >= current.allLines.length) {
                    // hết dòng rồi → hủy bong bóng
                    current.target.bubble = null;
                    current = null;
                    return;
                }
                // tạo bong bóng mới cho dòng tiếp theo
                SpeechBubble next = create(current.allLines[nextIdx], 1000, current.target);
                next.lineIndex = nextIdx;
                next.allLines  = current.allLines;
                // The same button is carried forward, so one Next press always advances whichever
                // bubble is current.
                next.eventTimer = current.eventTimer;
                current = next;
                break;
        }
    }
}
