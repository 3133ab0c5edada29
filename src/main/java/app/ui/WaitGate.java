/*
 * Lets threads wait with a timeout until another thread releases them, using four gate pairs of
 * lock and flag plus a plain interruptible sleep. A waiter sets its flag, then blocks on the lock
 * for at most the timeout. A release notifies only while the flag is set, then clears it. The
 * waiter never clears its own flag, so after a timeout the next release still notifies.
 */
package app.ui;

public final class WaitGate {

   private static final Object shortLock = new Object();
   private static final Object midLock = new Object();
   private static final Object longLock = new Object();
   private static final Object longerLock = new Object();
   private static final Object sleepLock = new Object();
   public static boolean shortWaiting = false;
   private static boolean midWaiting = false;
   private static boolean longWaiting = false;
   private static boolean longerWaiting = false;


   /**
    * An interrupt ends the wait early and is swallowed, so callers cannot tell it from a timeout
    * or release.
    */
   private static void waitOn(Object lock, long timeoutMillis) {
      synchronized(lock) {
         try {
            lock.wait(timeoutMillis);
         } catch (InterruptedException ignored) {
         }

      }
   }

   private static void notifyLock(Object lock) {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   // Returns true when released before the 400 ms timeout.
   public static boolean waitShort() {
      shortWaiting = true;
      long start = System.currentTimeMillis();
      waitOn(shortLock, 400L);
      // True when woken early; e.g. a release after 150 ms returns true, while a full 400 ms wait
      // returns false.
      return System.currentTimeMillis() - start < 400L;
   }

   public static void releaseShort() {
      if(shortWaiting) {
         notifyLock(shortLock);
         shortWaiting = false;
      }

   }

   public static void waitMid() {
      midWaiting = true;
      waitOn(midLock, 2000L);
   }

   public static void releaseMid() {
      if(midWaiting) {
         notifyLock(midLock);
         midWaiting = false;
      }

   }

   public static void waitLong() {
      longWaiting = true;
      waitOn(longLock, 2000L);
   }

   public static void releaseLong() {
      if(longWaiting) {
         notifyLock(longLock);
         longWaiting = false;
      }

   }

   public static void waitLonger() {
      longerWaiting = true;
      waitOn(longerLock, 3000L);
   }

   public static void releaseLonger() {
      if(longerWaiting) {
         notifyLock(longerLock);
         longerWaiting = false;
      }

   }

   public static void sleepFor(long ms) {
      // Any call to wakeSleep ends this early, since it has no flag.
      waitOn(sleepLock, ms);
   }

   public static void wakeSleep() {
      notifyLock(sleepLock);
   }

}
