/*
 * Lets one thread block with a timeout until another signals an event, with one private monitor
 * per event: pause, menu, teleport, map and delay. Each wait except sleepDelay sets a flag its
 * release checks, so that release does nothing when no wait has begun. A wait ends on notify,
 * interrupt or timeout, and is not retried after an early wakeup.
 */
package unnamed;

public final class ThreadGate {
    private static final Object pauseLock = new Object();
    private static final Object menuLock = new Object();
    private static final Object teleportLock = new Object();
    private static final Object mapLock = new Object();
    private static final Object delayLock = new Object();

    public static boolean pauseRequested = false;

    private static boolean menuWaiting = false;
    private static boolean teleportWaiting = false;
    private static boolean mapWaiting = false;

    /**
     * An interrupt is caught and dropped, so the caller simply returns early as if notified.
     */
    private static void waitOn(Object lock, long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void notifyOn(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Returns true when woken before 400 ms and false on timeout. A release after 100 ms yields
     * true.
     */
    public static boolean waitPause() {
        pauseRequested = true;
        long now = System.currentTimeMillis();
        waitOn(pauseLock, 400L);
        return System.currentTimeMillis() - now < 400L;
    }

    public static void releasePause() {
        if (pauseRequested) {
            notifyOn(pauseLock);
            // Cleared after notifying, so a second release call does nothing until the next
            // waitPause.
            pauseRequested = false;
        }
    }

    public static void waitMenu() {
        menuWaiting = true;
        waitOn(menuLock, 2000L);
    }

    public static void releaseMenu() {
        if (menuWaiting) {
            notifyOn(menuLock);
            menuWaiting = false;
        }
    }

    public static void waitTeleport() {
        teleportWaiting = true;
        waitOn(teleportLock, 2000L);
    }

    public static void releaseTeleport() {
        if (teleportWaiting) {
            notifyOn(teleportLock);
            teleportWaiting = false;
        }
    }

    public static void waitMap() {
        mapWaiting = true;
        waitOn(mapLock, 3000L);
    }

    public static void releaseMap() {
        if (mapWaiting) {
            notifyOn(mapLock);
            mapWaiting = false;
        }
    }

    public static void sleepDelay(long millis) {
        waitOn(delayLock, millis);
    }

    /**
     * No flag is checked, so any call wakes every thread currently in sleepDelay early.
     */
    public static void releaseDelay() {
        notifyOn(delayLock);
    }
}
