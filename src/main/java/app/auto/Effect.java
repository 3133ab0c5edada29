package app.auto;

/**
 * Hiệu ứng hoạt ảnh nằm trong {@link Sprite#sprites}. Có ba cách dùng: vẽ
 * tại toạ độ cố định trong một số vòng, bám theo một người chơi, hoặc bám
 * theo người chơi đến khi hết hạn. Hiệu ứng mã 120 khi bị xoá do hết vòng
 * hoặc hết hạn còn tắt cờ {@link Game#specialEffectActive}.
 */
public final class Effect extends Sprite {

    private Animation frames;
    private int frameIndex;
    private int x;
    private int y;
    private int direction = 1;
    /** Người chơi được bám theo; null nếu vẽ tại toạ độ cố định. */
    private PlayerState target;
    private short loopsLeft = 0;
    /** Thời điểm hết hạn (ms); 0 nếu không phải loại có hạn. */
    private long expireTime = 0L;

    /**
     * Thêm hiệu ứng cố định (vẽ tại toạ độ và số vòng chỉ định).
     */
    public static void add(int animId, int x, int y, int loops) {
        Effect effect = new Effect();
        effect.frames = Game2.animations[animId];
        effect.x = x;
        effect.y = y;
        effect.loopsLeft = (short) loops;
        sprites.addElement(effect);
    }

    /**
     * Thêm hiệu ứng cố định có hướng; hướng khác 1 thì ảnh được lật.
     */
    public static void addWithDirection(int animId, int x, int y, int loops, byte direction) {
        Effect effect = new Effect();
        effect.frames = Game2.animations[animId];
        effect.x = x;
        effect.y = y;
        effect.loopsLeft = (short) loops;
        effect.direction = direction;
        sprites.addElement(effect);
    }

    /**
     * Thêm hiệu ứng bám theo người chơi trong số vòng chỉ định.
     */
    public static void addToTarget(int animId, PlayerState target, int loops) {
        Effect effect = new Effect();
        effect.frames = Game2.animations[animId];
        effect.target = target;
        effect.loopsLeft = (short) loops;
        sprites.addElement(effect);
    }

    /**
     * Thêm hiệu ứng bám mục tiêu, hết hạn sau số giây chỉ định.
     */
    public static void addTimed(int animId, PlayerState target, int lifetimeSeconds) {
        Effect effect = new Effect();
        effect.frames = Game2.animations[animId];
        effect.target = target;
        // The product is computed in int before widening to long, so it overflows above 2147483
        // seconds; e.g. 5 seconds adds 5000 ms.
        effect.expireTime = System.currentTimeMillis() + lifetimeSeconds * 1000;
        sprites.addElement(effect);
    }

    public final void draw(Graphics graphics) {
        if (target != null) {
            // Effects that follow a player copy its position on every draw, so x and y always hold
            // the last drawn place.
            x = target.x;
            y = target.y;
        }
        // The X offset is multiplied by direction, so a flipped effect mirrors it; e.g. offset 4
        // with direction -1 draws 4 pixels to the left.
        int targetX = x + frames.frames[frameIndex].offsetX * direction;
        int targetY = y + frames.frames[frameIndex].offsetY;
        if (Game.isOnScreen(targetX, targetY)) {
            Image2.drawImage(graphics, frames.frames[frameIndex].imageId, targetX, targetY, direction == 1 ? 0 : 2, 3);
        }
    }

    public final void update() {
        if (expireTime != 0L) {
            // Hiệu ứng có hạn: lặp lại đến khi quá thời điểm hết hạn.
            frameIndex++;
            if (frameIndex >= frames.frames.length) {
                frameIndex = 0;
            }
            // Timed effects keep cycling frames and never count loops; they are removed only once
            // the current time passes expireTime.
            if (System.currentTimeMillis() - expireTime > 0L) {
                if (frames.id == 120) {
                    Game.specialEffectActive = false;
                }
                sprites.removeElement((Effect) this);
            }
        } else {
            // Hiệu ứng theo vòng: tự xoá khi hết vòng.
            frameIndex++;
            if (frameIndex >= frames.frames.length) {
                // A loop count of 0 still plays once before removal, because loopsLeft drops to
                // -1, which is <= 0.
                loopsLeft--;
                if (loopsLeft <= 0) {
                    if (frames.id == 120) {
                        Game.specialEffectActive = false;
                    }
                    sprites.removeElement((Effect) this);
                } else {
                    frameIndex = 0;
                }
            }
        }
        // Mỗi 11 tick, bỏ hiệu ứng bám người chơi không còn trong danh sách người chơi.
        if (Game.tickCount % 11 == 0 && target != null
                && target != PlayerState.getMyPlayer()
                && !Game2.players.contains(target)) {
            // Effects on the local player are kept even though it is not checked against
            // Game2.players.
            sprites.removeElement((Effect) this);
        }
    }
}
