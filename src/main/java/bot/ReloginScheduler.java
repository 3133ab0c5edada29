package bot;

/**
 * Coordinator nhỏ cho relogin: thread relogin, cờ pending và hai wait counter, tất cả trong một khóa.
 */
public final class ReloginScheduler {

    /**
     * Guards the thread reference, the pending flag and both counters, and is also the monitor
     * waiters sleep on.
     */
    private static final Object LOCK = new Object();

    private static Thread reloginThread;
    private static Thread activeSleeperThread;
    private static boolean reloginPending;
    /**
     * Set when a relogin request arrives while the relogin thread is still running; a bump of
     * counter 1 (map entry) clears it, as that round already answers the request.
     */
    private static boolean restartPending;

    /**
     * Counters only ever increment. Waiters compare them to a snapshot, never to a fixed value.
     */
    private static int connectedCount;
    private static int disconnectCount;

    /** Bump counter 0 + wake các thread đang chờ. */
    public static void notifyConnected() {
        synchronized (LOCK) {
            connectedCount++;
            LOCK.notifyAll();
        }
    }

    /** Bump counter 1 + wake các thread đang chờ. */
    public static void notifyDisconnected() {
        synchronized (LOCK) {
            disconnectCount++;
            restartPending = false;
            LOCK.notifyAll();
        }
    }

    /** Snapshot counter thread-safe: 0 là connectedCount, còn lại là disconnectCount. */
    static int getCount(int which) {
        synchronized (LOCK) {
            return which == 0 ? connectedCount : disconnectCount;
        }
    }

    static void sleepMillis(long delayMs) {
        synchronized (LOCK) {
            try {
                // wait releases LOCK, so notify calls can proceed, and it returns early on
                // notifyAll.
                LOCK.wait(delayMs);
            } catch (InterruptedException ie) {
                // Ghi nhận thread bị interrupt để clearInterrupt() báo lại cho nó
                activeSleeperThread = Thread.currentThread();
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    static boolean clearInterrupt() {
        synchronized (LOCK) {
            // Reports an interrupt once, and only to the thread that recorded it.
            if (activeSleeperThread == Thread.currentThread()) {
                activeSleeperThread = null;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- spawn decisions

    /**
     * Bắt đầu một vòng relogin mới.
     *
     * @return true nếu Thread vừa tạo, false nếu cũ còn sống (đã notifyAll).
     */
    static boolean startRelogin() {
        boolean spawnNew;
        synchronized (LOCK) {
            reloginPending = true;
            ReloginThread.isDisconnect = true;
            // A missing or dead thread is replaced. Pending is set either way, so a live loop
            // picks up the new request.
            spawnNew = reloginThread == null || !reloginThread.isAlive();
            restartPending = !spawnNew;
            if (spawnNew) {
                reloginThread = new Thread(new ReloginThread());
                reloginThread.start();
            }
            LOCK.notifyAll();
        }
        return spawnNew;
    }

    /** Dừng relogin và đánh thức các thread đang chờ. */
    public static void stopRelogin() {
        synchronized (LOCK) {
            reloginPending = false;
            ReloginThread.isDisconnect = false;
            LOCK.notifyAll();
        }
    }

    static void interruptRelogin() {
        Thread thread;
        synchronized (LOCK) {
            // The reference is read under the lock, but the interrupt is sent outside it.
            thread = reloginThread;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    static boolean isReloginPending() {
        synchronized (LOCK) {
            return reloginPending;
        }
    }

    // ---------------------------------------------------------------- loop control

    /**
     * Helper dùng ở cuối mỗi vòng relogin trong {@link ReloginThread#run}.
     *
     * @param isConnectedNow vòng vừa rồi đã vào game?
     * @return true = loop tiếp; false = thoát loop (khi đó thread gọi, nếu là thread relogin,
     *         được gỡ và cờ pending bị xoá).
     */
    static boolean shouldContinue(Thread script, boolean isConnectedNow) {
        synchronized (LOCK) {
            // Keeps looping while relogin is pending and the last pass did not reach the game, or
            // a new request arrived while it ran.
            if (reloginPending && (!isConnectedNow || restartPending && !ReloginThread.accountRejected)) {
                restartPending = false;
                return true;
            }
            // Only the registered thread clears the shared state, so an older thread exiting after
            // a respawn leaves the new one's state intact.
            if (reloginThread == script) {
                reloginThread = null;
                reloginPending  = false;
                ReloginThread.isDisconnect = false;
            }
            return false;
        }
    }
}
