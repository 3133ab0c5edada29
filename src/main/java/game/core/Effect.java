package game.core;

/**
 * One animation instance in EffectBase.effects, either at a fixed point or following a player. It
 * is removed either by loop count or by expiry time.
 */
public final class Effect extends EffectBase {
    private Animation animation;     // Dữ liệu animation
    private int frameIndex;          // Chỉ số khung hình hiện tại
    private int x;                   // Tọa độ X hiện tại
    private int y;                   // Tọa độ Y hiện tại
    private int direction = 1;       // Hướng (1 = không lật ảnh)
    private Player target;           // Mục tiêu nếu hiệu ứng gắn vào player
    private short loops = 0;         // Số vòng lặp còn lại (nếu có)
    private long expireTime = 0L;    // Thời điểm hết hạn (millis)

    public Effect() {}

    // Tạo hiệu ứng tại vị trí cố định, lặp n lần
    public static void spawn(int animId, int x, int y, int loopCount) {
        Effect eff = new Effect();
        eff.animation = GameData.animations[animId];
        eff.x = x;
        eff.y = y;
        eff.loops = (short) loopCount;
        EffectBase.effects.addElement(eff);
    }

    // Tạo hiệu ứng có hướng
    public static void spawnDirected(int animId, int x, int y, int loopCount, byte dir) {
        Effect eff = new Effect();
        eff.animation = GameData.animations[animId];
        eff.x = x;
        eff.y = y;
        eff.loops = (short) loopCount;
        eff.direction = dir;
        EffectBase.effects.addElement(eff);
    }

    // Tạo hiệu ứng gắn vào người chơi
    public static void spawnOnTarget(int animId, Player pl, int loopCount) {
        Effect eff = new Effect();
        eff.animation = GameData.animations[animId];
        eff.target = pl;
        eff.loops = (short) loopCount;
        EffectBase.effects.addElement(eff);
    }

    // Tạo hiệu ứng có thời gian tồn tại (giây)
    public static void spawnTimed(int animId, Player pl, int duration) {
        Effect eff = new Effect();
        eff.animation = GameData.animations[animId];
        eff.target = pl;
        // Timed effects ignore loops and cycle frames until this time passes. For example,
        // duration 3 expires 3000 ms after spawn.
        eff.expireTime = System.currentTimeMillis() + duration * 1000;
        EffectBase.effects.addElement(eff);
    }

    @Override
    public final void draw(GameGraphics g) {
        // Attached effects take the player's position on every draw, so x and y are never set at
        // spawn for them.
        if (this.target != null) {
            x = this.target.x;
            y = this.target.y;
        }
        // Multiplying by direction mirrors the frame's x offset, so dx 6 becomes -6 for direction
        // -1. Any direction other than 1 also draws the sprite flipped.
        int drawX = x + this.animation.frames[this.frameIndex].dx * direction;
        int drawY = y + this.animation.frames[this.frameIndex].dy;
        if (GameState.isVisible(drawX, drawY)) {
            Sprites.draw(g,
                    animation.frames[this.frameIndex].sprite,
                    drawX,
                    drawY,
                    direction == 1 ? 0 : 2, 3);
        }
    }

    @Override
    public final void update() {
        // expireTime 0 marks a loop-counted effect; any other value means a timed one.
        if (this.expireTime != 0L) {
            this.frameIndex++;
            if (this.frameIndex >= animation.frames.length) {
                this.frameIndex = 0;
            }
            if (System.currentTimeMillis() - this.expireTime > 0L) {
                // Animation 120 clears GameState.buffActive when it ends, on either removal path.
                if (this.animation.id == 120) {
                    GameState.buffActive = false;
                }
                effects.removeElement(this);
            }
        } else {
            this.frameIndex++;
            if (this.frameIndex >= animation.frames.length) {
                // One loop is counted per full pass, so loopCount 2 on a 10-frame animation lasts
                // 20 updates. A loopCount of 0 or less still plays one pass.
                loops--;
                if (loops <= 0) {
                    if (this.animation.id == 120) {
                        GameState.buffActive = false;
                    }
                    effects.removeElement(this);
                } else {
                    this.frameIndex = 0;
                }
            }
        }

        // Nếu hiệu ứng gắn vào target nhưng target đã bị xóa
        if (GameState.frameCounter % 11 == 0 &&
                this.target != null &&
                this.target != Player.current() &&
                !GameData.players.contains(this.target)) {
            // Checked only on every 11th frame: an attached effect is dropped once its player is
            // neither the current one nor in GameData.players.
            effects.removeElement(this);
        }
    }
}
