/*
 * Lets a thread block briefly until another signals it, with a separate monitor for each wait kind
 * so wakes never cross. Each waitX sets its flag and waits with a fixed timeout; the matching
 * wakeX notifies only while the flag is set, then clears it. The timed pair has no flag, so
 * wakeTimed always notifies. Interrupts end a wait silently.
 */
package bot;

public final class PacketWaiter {
   private static final Object shortLock = new Object();
   private static final Object midLock = new Object();
   private static final Object longLock = new Object();
   private static final Object longerLock = new Object();
   private static final Object timedLock = new Object();
   public static boolean shortWaiting = false;
   private static boolean midWaiting = false;
   private static boolean longWaiting = false;
   private static boolean longerWaiting = false;

   /**
    * Returns on notify, timeout, interrupt or spurious wakeup, and callers cannot tell which one
    * happened.
    */
   private static void waitOn(Object lock, long timeoutMs) {
      try {
         synchronized(lock) {
            lock.wait(timeoutMs);
         }
      } catch (InterruptedException e) {
         ;
      }
   }

   private static void notifyOn(Object lock) {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   // true when woken before the timeout elapsed
   public static boolean waitShort() {
      shortWaiting = true;
      long start = System.currentTimeMillis();
      waitOn(shortLock, 400L);
      // Example: woken after 120 ms returns true, while any return at 400 ms or later returns
      // false.
      return System.currentTimeMillis() - start < 400L;
   }

   public static void wakeShort() {
      // Clearing the flag makes a second wake with no new waiter a no-op.
      if (shortWaiting) {
         notifyOn(shortLock);
         shortWaiting = false;
      }
   }

   public static void waitMid() {
      midWaiting = true;
      waitOn(midLock, 2000L);
   }

   public static void wakeMid() {
      if (midWaiting) {
         notifyOn(midLock);
         midWaiting = false;
      }
   }

   public static void waitLong() {
      longWaiting = true;
      waitOn(longLock, 2000L);
   }

   public static void wakeLong() {
      if (longWaiting) {
         notifyOn(longLock);
         longWaiting = false;
      }
   }

   public static void waitLonger() {
      longerWaiting = true;
      waitOn(longerLock, 3000L);
   }

   public static void wakeLonger() {
      if (longerWaiting) {
         notifyOn(longerLock);
         longerWaiting = false;
      }
   }

   public static void waitTimed(long timeoutMs) {
      waitOn(timedLock, timeoutMs);
   }

   public static void wakeTimed() {
      notifyOn(timedLock);
   }
}
