package app.ui;

// Hàng đợi vòng giữ tối đa 8 giá trị, mỗi giá trị hết hạn sau 3s.
//   - armPendingValue(v): hẹn giá trị v; lần recordValue trong vòng 1s sau đó ghi v thay cho giá trị truyền vào
//     và đánh dấu phần tử đó.
//   - popTimedValue(): lấy phần tử cũ nhất, phần tử đã đánh dấu trả về 0.
//   - popTimedValue2(): lấy phần tử cũ nhất, phần tử đã đánh dấu thì cộng vào hp nhân vật (không vượt maxHp).
public final class TimedValueQueue {

	private static final int MAX = 8;
	private static final int[] values = new int[MAX];
	private static final long[] times = new long[MAX];
	private static final boolean[] healFlags = new boolean[MAX];
	private static int head = 0;
	private static int count = 0;
	// giá trị đã hẹn và thời điểm hẹn (0 = chưa hẹn).
	private static int pendingValue = 0;
	private static long lastArmTime = 0;

	// Hẹn giá trị cho lần recordValue kế tiếp trong vòng 1s.
	public static synchronized void armPendingValue(int value) {
		pendingValue = value;
		lastArmTime = System.currentTimeMillis();
	}

	// Thêm một giá trị. Nếu trong vòng 1s sau armPendingValue thì dùng giá trị đã hẹn và đánh dấu phần tử.
	public static synchronized void recordValue(int value) {
		long now = System.currentTimeMillis();
		// The armed value counts only if recordValue comes within 1000 ms of armPendingValue.
		boolean ready = (lastArmTime != 0 && now - lastArmTime <= 1000);
		if (ready) value = pendingValue; // dùng giá trị đã hẹn
		// Cleared even when the window has passed, so a stale arm never reaches a later call.
		lastArmTime = 0;       // mỗi lần hẹn chỉ dùng một lần
		pendingValue = 0;
		// When the buffer is full, head advances to drop the oldest entry. E.g. head 6, count 8
		// becomes head 7, count 7, and the new value lands at (7 + 7) % 8 = 6, the freed slot.
		if (count == MAX) {
			head = (head + 1) % MAX;
			count--; // hàng đầy: nhả phần tử cũ nhất
		}
		int idx = (head + count) % MAX;
		values[idx] = value;
		times[idx] = now;
		healFlags[idx] = ready;
		count++;
	}

	// nhả các giá trị quá 3 giây
	private static void expire(long now) {
		// Entries older than 3000 ms are dropped only here, when a pop runs; recordValue never
		// expires them.
		while (count > 0 && now - times[head] > 3000) {
			head = (head + 1) % MAX;
			count--;
		}
	}

	// Lấy phần tử cũ nhất; phần tử đã đánh dấu trả về 0.
	public static synchronized int popTimedValue() {
		long now = System.currentTimeMillis();
		expire(now);
		if (count == 0) return 0;
		int v = healFlags[head] ? 0 : values[head];
		head = (head + 1) % MAX;
		count--;
		return v;
	}

	// Lấy phần tử cũ nhất; nếu đã đánh dấu và dương thì cộng vào hp nhân vật, giới hạn ở maxHp.
	public static synchronized int popTimedValue2() {
		long now = System.currentTimeMillis();
		expire(now);
		if (count == 0) return 0;
		int v = values[head];
		boolean heal = healFlags[head];
		head = (head + 1) % MAX;
		count--;
		// Only flagged, positive values change hp, and hp is capped at maxHp.
		if (heal && v > 0) {
			GameCharacter self = GameCharacter.current();
			self.hp += v;
			if (self.hp > self.maxHp) {
				self.hp = self.maxHp;
			}
		}
		return v;
	}

	public static synchronized void clear() {
		// The slot arrays are not zeroed; with count 0 their old contents cannot be reached.
		head = 0;
		count = 0;
		lastArmTime = 0;
		pendingValue = 0;
	}
}
