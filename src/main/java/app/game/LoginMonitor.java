/*
 * Coordinates the single relogin thread with the rest of the client through one lock. signalLogin
 * and signalMap bump counters and wake waiters, while getCounter, waitFor and consumeInterrupt let
 * the relogin thread poll for those counters to change. ensureReloginThread starts a new thread
 * only when none is alive and otherwise marks a restart as pending. tryExitLoop decides after each
 * pass whether the loop runs again, and clears the thread record when it stops. Every read and
 * write of the shared fields happens while holding LOCK.
 */
package app.game;

public final class LoginMonitor {
    private static final Object LOCK = new Object();
    private static Thread reloginThread = null;
    private static Thread interruptedThread = null;
    private static boolean reloginActive = false;
    // Set when a relogin request arrives while the relogin thread is still running; a map entry
    // clears it, as that round already answers the request.
    private static boolean restartPending = false;
    /**
     * The counters only grow. Callers compare a saved value with the current one, so an event that
     * fires between two waits is still seen.
     */
    private static int loginCounter = 0;
    private static int mapCounter = 0;

    public static void signalLogin() {
        synchronized(LOCK) {
            ++loginCounter;
            LOCK.notifyAll();
        }
    }

    public static void signalMap() {
        synchronized(LOCK) {
            ++mapCounter;
            restartPending = false;
            LOCK.notifyAll();
        }
    }

    /**
     * 0 selects the login counter; any other value selects the map counter.
     */
    static int getCounter(int which) {
        synchronized(LOCK) {
            return which == 0 ? loginCounter : mapCounter;
        }
    }

    static void waitFor(long ms) {
        synchronized(LOCK) {
            try {
                LOCK.wait(ms);
            } catch (InterruptedException e) {
                // An interrupt during the wait is recorded for this thread and the interrupt flag
                // restored, so consumeInterrupt can report it once.
                interruptedThread = Thread.currentThread();
                Thread.currentThread().interrupt();
            }

        }
    }

    static boolean consumeInterrupt() {
        synchronized(LOCK) {
            if (interruptedThread == Thread.currentThread()) {
                interruptedThread = null;
                return true;
            } else {
                return false;
            }
        }
    }

    static boolean ensureReloginThread() {
        synchronized(LOCK) {
            reloginActive = true;
            ReloginThread.isDisconnect = true;
            // A finished or never-started thread is replaced. A live one is reused, and
            // restartPending asks it to run another pass.
            boolean spawned = reloginThread == null || !reloginThread.isAlive();
            restartPending = !spawned;
            if (spawned) {
                reloginThread = new Thread(new ReloginThread());
                reloginThread.start();
            }

            LOCK.notifyAll();
            return spawned;
        }
    }

    public static void releaseRelogin() {
        synchronized(LOCK) {
            reloginActive = false;
            ReloginThread.isDisconnect = false;
            LOCK.notifyAll();
        }
    }

    static void interruptRelogin() {
        Thread t;
        synchronized(LOCK) {
            t = reloginThread;
        }

        if (t != null) {
            t.interrupt();
        }

    }

    static boolean isReloginActive() {
        synchronized(LOCK) {
            return reloginActive;
        }
    }

    static boolean tryExitLoop(Thread current, boolean enteredGame) {
        synchronized(LOCK) {
            // Loop again only while relogin is active and either no game was entered, or a restart
            // was requested and the nick was not rejected. Otherwise, if the caller is the
            // recorded thread, all relogin state is cleared.
            if (reloginActive && (!enteredGame || restartPending && !ReloginThread.wrongNick)) {
                restartPending = false;
                return true;
            } else {
                if (reloginThread == current) {
                    reloginThread = null;
                    reloginActive = false;
                    ReloginThread.isDisconnect = false;
                }

                return false;
            }
        }
    }
}
