package game.core;

/**
 * Khóa chung, cờ ngắt và bộ đếm cho vòng reconnect.
 * Mọi thao tác trên trạng thái relogin đều dùng một lock duy nhất.
 */
public final class ThreadGate {
    private static final Object lock = new Object();
    private static Thread reloginThread;
    private static Thread interruptedThread;

    private static boolean loginActive;
    // Set when a start request arrives while the relogin thread is still running; a bump of
    // count 1 (map entry) clears it, as that round already answers the request.
    private static boolean restartPending;
    private static int loginAttempts;
    private static int disconnectCount;

    // ===== Counter =====
    public static void bumpLoginCount() {
        synchronized (lock) { loginAttempts++; lock.notifyAll(); }
    }

    public static void bumpDisconnectCount() {
        synchronized (lock) { disconnectCount++; restartPending = false; lock.notifyAll(); }
    }

    /**
     * Kind 0 reads loginAttempts; any other value reads disconnectCount. Bumps notify waiters so
     * sleepFor returns early.
     */
    static int getCount(int kind) {
        synchronized (lock) { return kind == 0 ? loginAttempts : disconnectCount; }
    }

    /**
     * Waits on the shared lock, so a bump or a state change wakes it. An interrupt is recorded for
     * clearInterrupt and the thread's interrupt flag is restored.
     */
    static void sleepFor(long ms) {
        synchronized (lock) {
            try { lock.wait(ms); }
            catch (InterruptedException e) {
                interruptedThread = Thread.currentThread();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Consumes the recorded interrupt only for the calling thread.
     */
    static boolean clearInterrupt() {
        synchronized (lock) {
            if (interruptedThread == Thread.currentThread()) {
                interruptedThread = null;
                return true;
            }
            return false;
        }
    }

    // ===== Relogin lifecycle =====

    /** Spawn relogin thread nếu chưa có. */
    static boolean startReloginThread() {
        // Sets active even when a thread is alive. That thread then sees restartPending and runs
        // another round instead of a second thread starting.
        synchronized (lock) {
            loginActive = true;
            ReconnectTask.isDisconnect = true;
            boolean spawned = reloginThread == null || !reloginThread.isAlive();
            restartPending = !spawned;
            if (spawned) {
                reloginThread = new Thread(new ReconnectTask());
                reloginThread.start();
            }
            lock.notifyAll();
            return spawned;
        }
    }

    /** User cancel — atomic. */
    public static void clearActive() {
        synchronized (lock) {
            loginActive = false;
            ReconnectTask.isDisconnect = false;
            lock.notifyAll();
        }
    }

    /** Interrupt relogin thread (no mutex held while interrupt). */
    static void interruptReloginThread() {
        Thread t;
        // Reads the thread under the lock but interrupts it outside the lock.
        synchronized (lock) { t = reloginThread; }
        if (t != null) t.interrupt();
    }

    static boolean isActive() {
        synchronized (lock) { return loginActive; }
    }

    /**
     * Release relogin thread khỏi global. Atomic — không race với startReloginThread.
     * Returns true nếu cần tiếp tục loop (login còn active và chưa vào game, hoặc có yêu cầu
     * start mới trong khi thread cũ còn chạy).
     */
    static boolean releaseRelogin(Thread self, boolean entered) {
        synchronized (lock) {
            // Keep looping while active and not yet in game, or while in game with a pending
            // restart and no rejection. Only the registered thread clears the slot.
            if (loginActive && (!entered || restartPending && !ReconnectTask.nickRejected)) {
                restartPending = false;
                return true;
            }
            if (reloginThread == self) {
                reloginThread = null;
                loginActive = false;
                ReconnectTask.isDisconnect = false;
            }
            return false;
        }
    }
}
