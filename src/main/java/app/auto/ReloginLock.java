package app.auto;

/**
 * Khoá dùng chung cho vòng đăng nhập lại: hai bộ đếm (gói đăng nhập, vào
 * map), cờ cho phép chạy và luồng đăng nhập hiện tại. Mọi thay đổi đều
 * {@code notifyAll} để đánh thức luồng đang chờ.
 */
public final class ReloginLock {

	/**
	 * One monitor guards every field, and each change wakes all waiters.
	 */
	private static final Object lock = new Object();
	/** Luồng đăng nhập lại hiện tại; tránh chạy hai vòng song song. */
	private static Thread loopThread;
	/** Luồng vừa bị ngắt khi đang chờ trên khoá. */
	private static Thread interruptedThread;
	/** Cờ vòng đăng nhập còn được phép chạy. */
	private static boolean running;
	/**
	 * Có yêu cầu chạy lại trong khi luồng đăng nhập cũ còn sống; vào map thì
	 * xoá, vì lượt đó đã đáp ứng yêu cầu.
	 */
	private static boolean restartPending;

	private static int loginCounter;
	private static int mapCounter;

	/** Tăng bộ đếm đăng nhập và đánh thức luồng đang chờ. */
	public static void incLoginCounter() {
		synchronized (lock) {
			loginCounter++;
			lock.notifyAll();
		}
	}

	/** Tăng bộ đếm vào map và đánh thức luồng đang chờ. */
	public static void incMapCounter() {
		synchronized (lock) {
			mapCounter++;
			restartPending = false;
			lock.notifyAll();
		}
	}

	/** Đọc bộ đếm (0 = đăng nhập, khác = vào map). */
	static int counter(int which) {
		synchronized (lock) {
			return which == 0 ? loginCounter : mapCounter;
		}
	}

	/**
	 * Chờ trên khoá tối đa {@code timeout} mili giây; nếu bị ngắt thì ghi nhận
	 * luồng đó để {@link #consumeInterrupt()} kiểm tra sau.
	 */
	static void waitLock(long timeout) {
		synchronized (lock) {
			try {
				lock.wait(timeout);
			} catch (InterruptedException exception) {
				interruptedThread = Thread.currentThread();
				// Catching InterruptedException clears the flag, so it is set again for callers to
				// see.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** true nếu luồng hiện tại vừa bị ngắt khi chờ; xoá dấu sau khi đọc. */
	static boolean consumeInterrupt() {
		synchronized (lock) {
			if (interruptedThread == Thread.currentThread()) {
				interruptedThread = null;
				return true;
			}
			return false;
		}
	}

	/** Bật vòng đăng nhập; trả true nếu vừa tạo luồng mới, false nếu luồng cũ còn sống. */
	static boolean startLoop() {
		synchronized (lock) {
			running = true;
			ReloginTask.isDisconnect = true;
			// A new thread is created only when none exists or the old one has ended. Otherwise
			// restartPending asks the live loop for another round.
			boolean spawned = loopThread == null || !loopThread.isAlive();
			restartPending = !spawned;
			if (spawned) {
				loopThread = new Thread(new ReloginTask());
				loopThread.start();
			}
			lock.notifyAll();
			return spawned;
		}
	}

	/** Tắt cờ cho phép chạy mà không ngắt luồng đăng nhập. */
	public static void stopLoop() {
		synchronized (lock) {
			running = false;
			ReloginTask.isDisconnect = false;
			lock.notifyAll();
		}
	}

	/** Ngắt luồng đăng nhập hiện tại, nếu có. */
	static void interruptLoop() {
		Thread thread;
		synchronized (lock) {
			thread = loopThread;
		}
		if (thread != null) {
			thread.interrupt();
		}
	}

	static boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	/**
	 * Kết thúc một lượt: trả true nếu còn được chạy và chưa vào game, hoặc có
	 * yêu cầu chạy lại đang chờ (tiếp tục vòng); ngược lại dọn trạng thái khi
	 * {@code thread} là luồng hiện tại và trả false.
	 */
	static boolean finishLoop(Thread thread, boolean enteredGame) {
		synchronized (lock) {
			// Continues while running and not yet in game. Once in game, it continues only if a
			// restart was requested and the nick was not rejected.
			if (running && (!enteredGame || restartPending && !ReloginTask.nickRejected)) {
				restartPending = false;
				return true;
			}
			// Only the owning thread clears state, so a stale thread that finishes late cannot
			// reset a newer loop.
			if (loopThread == thread) {
				loopThread = null;
				running = false;
				ReloginTask.isDisconnect = false;
			}
			return false;
		}
	}

}
