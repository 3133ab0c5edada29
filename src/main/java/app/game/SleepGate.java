/*
 * Timed wait and notify gates, each on its own monitor: a caller blocks up to a fixed time (400 ms
 * for sleep, 2 s for pause and move, 3 s for attack) and another thread can end the wait early
 * with the matching wake method. The waiting flags make a wake call notify only after its wait has
 * begun and then reset the flag. sleepFor and wakeSleeper share delayLock without a flag. An
 * interrupt ends a wait early with no sign to the caller.
 */
package app.game;

public final class SleepGate {
   private static final Object sleepLock = new Object();
   private static final Object pauseLock = new Object();
   private static final Object moveLock = new Object();
   private static final Object attackLock = new Object();
   private static final Object delayLock = new Object();
   public static boolean sleepWaiting = false;
   private static boolean pauseWaiting = false;
   private static boolean moveWaiting = false;
   private static boolean attackWaiting = false;

   private static void waitOn(final Object lock, final long millis) {
      synchronized (lock) {
         try {
            lock.wait(millis);
         } catch (InterruptedException ignored) {
         }
      }
   }

   private static void notifyOn(final Object lock) {
      synchronized (lock) {
         lock.notifyAll();
      }
   }

   public static boolean waitSleep() {
      sleepWaiting = true;
      final long start = System.currentTimeMillis();
      waitOn(SleepGate.sleepLock, 400L);
      // Elapsed time under 400 ms is read as woken early; a full timeout gives false.
      return System.currentTimeMillis() - start < 400L;
   }

   public static void wakeSleep() {
      if (sleepWaiting) {
         notifyOn(SleepGate.sleepLock);
         sleepWaiting = false;
      }
   }

   public static void waitPause() {
      pauseWaiting = true;
      waitOn(SleepGate.pauseLock, 2000L);
   }

   public static void wakePause() {
      if (pauseWaiting) {
         notifyOn(SleepGate.pauseLock);
         pauseWaiting = false;
      }
   }

   public static void waitMove() {
      moveWaiting = true;
      waitOn(SleepGate.moveLock, 2000L);
   }

   public static void wakeMove() {
      if (moveWaiting) {
         notifyOn(SleepGate.moveLock);
         moveWaiting = false;
      }
   }

   public static void waitAttack() {
      attackWaiting = true;
      waitOn(SleepGate.attackLock, 3000L);
   }

   public static void wakeAttack() {
      if (attackWaiting) {
         notifyOn(SleepGate.attackLock);
         attackWaiting = false;
      }
   }

   public static void sleepFor(final long millis) {
      waitOn(SleepGate.delayLock, millis);
   }

   public static void wakeSleeper() {
      notifyOn(SleepGate.delayLock);
   }
}
