package unnamed;

/**
 * Synchronizes the relogin thread with the login and map-enter epoch counters.
 */
public final class ReloginSync {
    /**
     * All fields below are guarded by lock; each change notifies so sleepMs waiters wake early.
     */
    private static final Object lock = new Object();
    private static Thread loginThread;
    // Thread interrupted while waiting; reported once by consumeInterrupt.
    private static Thread interruptedThread;
    private static boolean active;
    // Set when a start request arrives while the login thread is still running; a map entry
    // clears it, as that round already answers the request.
    private static boolean restartPending;
    private static int loginEpoch;
    private static int mapEpoch;

    public static void bumpLoginEpoch() {
        synchronized (lock) { loginEpoch++; lock.notifyAll(); }
    }

    public static void bumpMapEpoch() {
        synchronized (lock) { mapEpoch++; restartPending = false; lock.notifyAll(); }
    }

    /**
     * kind 0 reads the login epoch; any other value reads the map epoch.
     */
    static int getEpoch(int kind) {
        synchronized (lock) {
            return kind == 0 ? loginEpoch : mapEpoch;
        }
    }

    /**
     * Waiting on the shared lock lets any epoch bump or state change end the sleep early. A value
     * of 0 would wait without limit.
     */
    static void sleepMs(long ms) {
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                interruptedThread = Thread.currentThread();  // remember so waitForState can exit
                // Restores the interrupt flag so later blocking calls on this thread still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    // Returns true once for the thread that was interrupted during sleepMs.
    static boolean consumeInterrupt() {
        synchronized (lock) {
            if (interruptedThread == Thread.currentThread()) {
                interruptedThread = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true only when a new thread was spawned; if the old one is alive, restartPending
     * asks it for another round.
     */
    static boolean startLoginThread() {
        synchronized (lock) {
            active = true;
            ReloginThread.isDisconnected = true;
            boolean spawn = loginThread == null || !loginThread.isAlive();
            restartPending = !spawn;
            if (spawn) {
                loginThread = new Thread(new ReloginThread());
                loginThread.start();
            }
            lock.notifyAll();
            return spawn;
        }
    }

    public static void deactivate() {
        synchronized (lock) {
            active = false;
            ReloginThread.isDisconnected = false;
            lock.notifyAll();
        }
    }

    /**
     * The thread is read under the lock but interrupted outside it.
     */
    static void interruptLoginThread() {
        Thread t;
        synchronized (lock) {
            t = loginThread;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    static boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    /**
     * Another round runs while active and either not in game, or a restart is pending and the nick
     * was accepted. Otherwise only the owning thread clears ownership, so an old thread cannot
     * reset a newer one.
     */
    static boolean releaseLoop(Thread thread, boolean enteredGame) {
        synchronized (lock) {
            if (active && (!enteredGame || restartPending && !ReloginThread.wrongNick)) {
                restartPending = false;
                return true;
            }
            if (loginThread == thread) {
                loginThread = null;
                active = false;
                ReloginThread.isDisconnected = false;
            }
            return false;
        }
    }
}
