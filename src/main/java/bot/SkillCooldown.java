package bot;

/**
 * Static rate limiter for skill 17 and buff 16. Its state is shared by all callers and is cleared
 * only by reset().
 */
public final class SkillCooldown {
	// Nội tại: ≥500ms; buff: ≥2000ms
	private static long lastSkillMillis = 0;
	private static int  lastSkillStamp = -1; // player.turn
	private static long lastBuffMillis = 0;
	private static int  lastBuffStamp = -1;  // player.seq

	private static boolean canAct(Player player) {
		// Chỉ dùng khi trạng thái khác 14 và 5, và đã có seq
		return player != null
				&& player.stateCode != 14
				&& player.stateCode != 5
				&& player.seq > 0;
	}

	// Cùng stamp thì phải đợi 1s kể từ lần trước
	private static boolean isOnCooldown(long lastMillis, int lastStamp, int stamp, long now) {
		// lastMillis of 0 means never used, so reset() lifts every cooldown.
		if (lastMillis == 0) return false;	// lần đầu
		if (stamp > lastStamp) return false;   // stamp đã tăng
		// Example: same stamp, last use at 10000 ms, now 10600 ms, so it is still cooling until
		// 11000 ms.
		return (now - lastMillis) < 1000;	  // cùng stamp: vẫn phải đợi 1s
	}

	// Kiểm tra còn hiệu ứng 21 với thời gian còn lại ≥ 2s
	private static boolean hasPendingAttack(Player player) {
		int nowSeconds = (int) (System.currentTimeMillis() / 1000); // dùng giây để khớp startTime
		for (int i = 0; i < player.statusEffects.size(); i++) {
			StatusEffect status = (StatusEffect) player.statusEffects.elementAt(i);
			if (status.kind.id == 21) {
				// duration and startTime are in seconds; duration 10 started 9 s ago leaves 1, so
				// the buff is allowed.
				int remaining = status.duration - (nowSeconds - status.startTime);
				if (remaining >= 2) {
					return true; // còn dư ≥ 2s -> đừng dùng buff
				}
			}
		}
		return false;
	}

	// ===== API public =====

	// Đánh bằng nội tại khi Player.skillAllowed=true và hết cooldown (≥500ms)
	public static boolean trySkill() {
		Player player = Player.current();
		// Nếu tùy chọn skill tắt
		if (!Player.skillAllowed)
			return false;
		if (!canAct(player))
			return false;

		long now = System.currentTimeMillis();
		// This 500 ms floor applies even after turn has advanced; the 1 s wait applies only to an
		// unchanged turn.
		if (now - lastSkillMillis < 500)
			return false;
		if (isOnCooldown(lastSkillMillis, lastSkillStamp, player.turn, now))
			return false;

		// skill 17
		if (player.castSkill(17)) {
			// Time and stamp are recorded only on a successful cast, so a failed cast is retried
			// on the next call.
			lastSkillMillis = now;
			lastSkillStamp = player.turn;
			return true;
		}
		return false;
	}

	public static boolean isSkillCoolingDown() {
		Player player = Player.current();
		if (player == null)
			return false;
		long now = System.currentTimeMillis();
		// Checks only the 1 s same-turn rule, not the 500 ms floor or the skill option.
		return isOnCooldown(lastSkillMillis, lastSkillStamp, player.turn, now);
	}

	// Buff (id=16): có cooldown ≥2000ms, và không dùng khi hiệu ứng 21 còn ≥2s
	public static boolean tryCastBuff() {
		Player player = Player.current();
		// Nếu tùy chọn buff tắt
		if (!Player.buffAllowed)
			return false;
		if (!canAct(player))
			return false;

		long now = System.currentTimeMillis();
		if (now - lastBuffMillis < 2000)
			return false;
		if (isOnCooldown(lastBuffMillis, lastBuffStamp, player.seq, now))
			return false;
		if (hasPendingAttack(player))
			return false; // hiệu ứng 21 còn ≥ 2s

		if (player.castSkill(16)) {
			lastBuffMillis = now;
			lastBuffStamp = player.seq;
			return true;
		}
		return false;
	}

	public static void reset() {
		lastSkillMillis = 0; lastSkillStamp = -1;
		lastBuffMillis = 0; lastBuffStamp = -1;
	}
}
