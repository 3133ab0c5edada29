/*
 * Lets bot threads block until a network handler signals them or a timeout runs out. Each of the
 * five channels has its own lock object. The first four set a pending flag before waiting, and
 * their notify methods wake waiters and clear the flag only when it is set. The timeouts are 400,
 * 2000, 2000 and 3000 ms, and the fifth channel takes its timeout from the caller.
 */
package app.auto;

public final class PacketWaiter {

    // --- monitor/lock objects ---
    private static final Object firstLock = new Object();
    private static final Object secondLock = new Object();
    private static final Object thirdLock = new Object();
    private static final Object fourthLock = new Object();
    private static final Object fifthLock = new Object();

    // --- cac co ---
    public static boolean firstPending = false;
    private static boolean secondPending = false;
    private static boolean thirdPending = false;
    private static boolean fourthPending = false;

    // lock.wait(ms); an InterruptedException is swallowed.
    private static void waitOn(Object lock, long ms) {
        // Object.wait must hold the lock's monitor, or it throws IllegalMonitorStateException; a
        // negative ms value throws IllegalArgumentException.
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    // notifyAll inside the monitor.
    private static void notifyLock(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    // Returns true when woken before the 400 ms timeout ran out.
    public static boolean waitFirst() {
        // The flag is set before waiting so that a notify during the wait goes through. A notify
        // that comes before waitOn takes the lock wakes no one, and the wait then runs to its
        // timeout.
        firstPending = true;
        long t0 = System.currentTimeMillis();
        waitOn(firstLock, 400);
        // Success is judged by elapsed time alone, so a wake after 399 ms returns true and a
        // spurious wakeup also counts as woken.
        return (System.currentTimeMillis() - t0) < 400;
    }

    public static void notifyFirst() {
        if (firstPending) {
            notifyLock(firstLock);
            // Clearing the flag makes a second notify before the next wait do nothing.
            firstPending = false;
        }
    }

    public static void waitSecond() {
        secondPending = true;
        waitOn(secondLock, 2000);
    }

    public static void notifySecond() {
        if (secondPending) {
            notifyLock(secondLock);
            secondPending = false;
        }
    }

    public static void waitThird() {
        thirdPending = true;
        waitOn(thirdLock, 2000);
    }

    public static void notifyThird() {
        if (thirdPending) {
            notifyLock(thirdLock);
            thirdPending = false;
        }
    }

    public static void waitFourth() {
        fourthPending = true;
        waitOn(fourthLock, 3000);
    }

    public static void notifyFourth() {
        if (fourthPending) {
            notifyLock(fourthLock);
            fourthPending = false;
        }
    }

    // No pending flag: the signal always wakes any waiter.
    public static void waitFifth(long timeoutMs) {
        // A timeout of 0 makes Object.wait wait until notified, with no time limit.
        waitOn(fifthLock, timeoutMs);
    }

    public static void notifyFifth() {
        notifyLock(fifthLock);
    }
}
