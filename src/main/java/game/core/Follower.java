package game.core;

// ============================================================
// Follower: sprite bay theo mục tiêu mà nhân vật đang nhắm
// ============================================================
public final class Follower {

    private int targetX;            // vị trí target X (thế giới)
    private int targetY;            // vị trí target Y (thế giới)
    public int   x        = 0;      // vị trí hiện tại X (thế giới để lerp)
    public int   y        = 0;      // vị trí hiện tại Y (thế giới để lerp)
    public int cooldown = 0;        // đếm lùi; khi về 0 thì reset
    private int stepX;              // bước dịch chuyển theo trục X (x4)
    private int stepY;              // bước dịch chuyển theo trục Y (x4)
    private int velX;              // vận tốc theo trục X
    private int velY;              // vận tốc theo trục Y
    private Player target;            // nhân vật sở hữu follower
    private SpriteSheet sprite = null;
    // chỉ số khung hình theo hướng
    private static byte[] frameSeq = { 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0 };
    // các ngưỡng góc (độ) chia hướng
    private static int[] angleTable = {
        0,  15,  37,  52,  75,  105, 127, 142, 165,
        195, 217, 232, 255, 285, 307, 322, 345, 370
    };
    // kiểu biến đổi khi vẽ theo chỉ số hướng
    private static int[] frameTable = { 0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1 };

    public Follower(Player target, SpriteSheet sprite) {
        this.target = target;
        this.sprite = sprite;
    }

    public final void update() {
        // With no focused entity or player, the follower is reset on every update.
        if ((this.target.focusEntity != null || this.target.focusPlayer != null)) {
            // vị trí mục tiêu
            if (this.target.focusEntity != null) {
                this.targetX = this.target.focusEntity.centerX;
                // The follower aims a quarter of the hit height above the target's centre.
                this.targetY = this.target.focusEntity.centerY - this.target.focusEntity.hitH / 4;
            } else if (this.target.focusPlayer != null) {
                this.targetX = this.target.focusPlayer.posX;
                this.targetY = this.target.focusPlayer.posY - this.target.focusPlayer.height / 4;
            }
            // friction (số bit dịch khi cộng vận tốc)
            int friction = 4;
            final int n  = this.targetX - this.x;
            final int n2 = this.targetY - this.y;
            if (n + n2 < 60) friction = 3;
            else if (n + n2 < 30) friction = 2;
            // apply forces
            if (this.x != this.targetX) {
                // Offsets under 5 px snap straight to the target instead of creeping toward it.
                if (n > 0 && n < 5) this.x = this.targetX;
                else if (n < 0 && n > -5) this.x = this.targetX;
                else {
                    // Example with a distance of 30 and friction 4: step 120, so the follower
                    // moves 120>>4 = 7 and keeps 120&15 = 8 as carry. A negative velocity shifts
                    // toward floor and still leaves a positive carry.
                    this.stepX = this.targetX - this.x << 2;
                    this.velX += this.stepX;
                    this.x += this.velX >> friction;
                    this.velX &= 0xF;
                }
            }
            if (this.y != this.targetY) {
                if (n2 > 0 && n2 < 5) this.y = this.targetY;
                else if (n2 < 0 && n2 > -5) this.y = this.targetY;
                else {
                    this.stepY = this.targetY - this.y << 2;
                    this.velY += this.stepY;
                    this.y += this.velY >> friction;
                    this.velY &= 0xF;
                }
            }
            // reset khi hết cooldown hoặc đã tới gần mục tiêu
            int triggerMinX = 0;
            int triggerMinY = 0;
            int triggerMaxX = 0;
            int triggerMaxY = 0;
            if (this.target.focusEntity != null) {
                // The arrival box is a quarter of the target's size on each side of the aim point.
                triggerMinX = this.targetX - this.target.focusEntity.hitW / 4;
                triggerMaxX = this.targetX + this.target.focusEntity.hitW / 4;
                triggerMinY = this.targetY - this.target.focusEntity.hitH / 4;
                triggerMaxY = this.targetY + this.target.focusEntity.hitH / 4;
            } else if (this.target.focusPlayer != null) {
                triggerMinX = this.targetX - this.target.focusPlayer.width / 4;
                triggerMaxX = this.targetX + this.target.focusPlayer.width / 4;
                triggerMinY = this.targetY - this.target.focusPlayer.height / 4;
                triggerMaxY = this.targetY + this.target.focusPlayer.height / 4;
            }
            // Cooldown is decremented before the test, so a value of 1 resets on this same update
            // and a value of 0 resets on every update.
            if (this.cooldown > 0) --this.cooldown;
            if (this.cooldown != 0 && (this.x < triggerMinX || this.x > triggerMaxX || this.y < triggerMinY
                    || this.y > triggerMaxY)) {
                // còn cooldown và chưa tới gần mục tiêu, chưa reset
            } else {
                this.reset();
            }
        } else {
            reset();
        }
    }

    private void reset() {
        // The follower stops before a possible restart, so needsAction always begins from zeroed
        // position and velocity.
        this.target.pendingTarget = null;
        // đặt lại trạng thái
        this.stepX = this.stepY = this.velX = this.velY = 0;
        this.x = this.y = this.targetX = this.targetY = 0;
        this.target.stopFollowing();
        if (this.target.needsAction) {
            target.startFollowing();
        }
    }

    // vẽ follower (sprite hướng theo góc), bỏ qua lỗi khi vẽ
    public final void draw(Graphics g) {
        // Y is negated so that angles grow with upward screen movement.
        int angle  = DistanceCalculator.angle(this.targetX - this.x, -(this.targetY - this.y));
        int dirIdx = 0;
        // Both bounds are inclusive, so an angle on a boundary takes the lower index because of
        // the break. For example, 90° falls in 75..105 and gives index 4.
        for (int idx = 0; idx < angleTable.length - 1; idx++) {
            if (angle >= angleTable[idx] && angle <= angleTable[idx + 1]) {
                // chỉ số từ 16 trở lên quy về hướng 0
                dirIdx = (idx < 16) ? idx : 0;
                break;
            }
        }
        try {
            Sprites.draw(g, sprite.frames[frameSeq[dirIdx]],
                this.x, this.y, frameTable[dirIdx], 3);
        } catch (Exception ex) {
        }
    }
}
