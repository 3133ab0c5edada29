/*
 * Gives the bot's threads timed waits that another thread can end early. Each wait blocks on its
 * own private monitor for a fixed or given time, and the matching wake call notifies that monitor.
 * Because notifications are not stored, a wake only releases threads that are already waiting.
 */
package game.core;

public final class WaitGate {
    private static final Object shortWaitLock = new Object();
    private static final Object pauseLock = new Object();
    private static final Object scanLock = new Object();
    private static final Object dialogLock = new Object();
    private static final Object globalLock = new Object();

    public static boolean autoWaiting;
    private static boolean pauseWaiting;
    private static boolean scanWaiting;
    private static boolean dialogWaiting;

    private static void waitOn(final Object obj, final long ms) {
        synchronized (obj) {
            try {
                // Returns on timeout, notify, spurious wakeup or interrupt; the interrupt is
                // swallowed, so callers cannot tell these cases apart.
                obj.wait(ms);
            } catch (InterruptedException ex) {
            }
        }
    }

    private static void notifyLock(final Object obj) {
        synchronized (obj) {
            obj.notifyAll();
        }
    }

    public static boolean waitForAuto() {
        autoWaiting = true;
        final long start = System.currentTimeMillis();
        waitOn(shortWaitLock, 400L);
        // True means the wait ended before 400 ms, usually from wakeAuto; false means it timed
        // out.
        return System.currentTimeMillis() - start < 400L;
    }

    public static void wakeAuto() {
        // Each flag limits notifying to after a wait has begun; on timeout the flag stays set
        // until the next wake call clears it.
        if (autoWaiting) {
            notifyLock(shortWaitLock);
            autoWaiting = false;
        }
    }

    public static void waitPause() {
        pauseWaiting = true;
        waitOn(pauseLock, 2000L);
    }

    public static void wakePause() {
        if (pauseWaiting) {
            notifyLock(pauseLock);
            pauseWaiting = false;
        }
    }

    public static void waitScan() {
        scanWaiting = true;
        waitOn(scanLock, 2000L);
    }

    public static void wakeScan() {
        if (scanWaiting) {
            notifyLock(scanLock);
            scanWaiting = false;
        }
    }

    public static void waitDialog() {
        dialogWaiting = true;
        waitOn(dialogLock, 3000L);
    }

    public static void wakeDialog() {
        if (dialogWaiting) {
            notifyLock(dialogLock);
            dialogWaiting = false;
        }
    }

    public static void waitGlobal(final long ms) {
        // There is no flag here, so wakeGlobal always notifies, and the caller decides how long to
        // block.
        waitOn(globalLock, ms);
    }

    public static void wakeGlobal() {
        notifyLock(globalLock);
    }
}
