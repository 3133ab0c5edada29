/*
 * Collects timestamped diagnostic lines and frame-time statistics in memory, and one background
 * thread appends them to a text file. isEnabled gates all of it on whether a bundled resource
 * exists. start records the start time, queues a startup line and launches the writer once. log,
 * logError and logFrame may be called from any thread; they share the logBuffer monitor with the
 * writer, which drains the buffer once a second and adds a memory and frame-time line every five
 * seconds.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

/**
 * Debug logger that buffers lines and writes them to a file from a
 * background thread.
 *
 * File path: C:\Data\Images\nst_e72_log_<slot>.txt (or the photos directory).
 * Enabled only when the /e72log.txt resource is bundled.
 */
public final class DebugLog2 implements Runnable {

    /**
     * Pending lines, capped at 500 by append3; it is also the lock guarding the frame counters
     * below.
     */
    private static final java.util.Vector logBuffer = new java.util.Vector();
    /**
     * checkAvailability sets checked after available, so a thread that sees checked true in
     * isEnabled also sees the final value of available without locking.
     */
    private static volatile boolean checked = false;
    private static volatile boolean available = false;
    private static String slotName = "1";
    private static long startTime;
    private static Thread writerThread;
    private static MIDlet midlet;

    // Frame-rate stats (game loop thread writes, background writer reads/reset).
    private static long lastFrameTime;
    private static int frameCount;
    private static long frameTotal;
    private static long frameMax;
    private static int slowFrames;

    private DebugLog2() {
    }

    public static boolean isEnabled() {
        if (!checked) {
            checkAvailability();
        }
        return available;
    }

    /**
     * Re-tests checked under the class lock so concurrent first callers probe the resource only
     * once; any failure counts as unavailable.
     */
    private static synchronized void checkAvailability() {
        if (checked) return;
        try {
            InputStream check = "".getClass().getResourceAsStream("/e72log.txt");
            available = (check != null);
            if (check != null) {
                check.close();
            }
        } catch (Throwable t) {
            available = false;
        }
        checked = true;
    }

    public static synchronized void start(MIDlet midlet) {
        // Later calls are ignored once the writer thread exists, so the file gets a single writer.
        if (!isEnabled() || writerThread != null) {
            return;
        }
        // Set before the first append3 so that line's offset is near zero.
        startTime = System.currentTimeMillis();
        DebugLog2.midlet = midlet;
        append3("=== MỞ GAME " + memoryInfo()
                + " platform=" + System.getProperty("microedition.platform"));
        writerThread = new Thread(new DebugLog2());
        writerThread.start();
    }

    public static void log(String message) {
        if (isEnabled()) {
            append3(message);
        }
    }

    public static void logError(String where, Throwable t) {
        if (!isEnabled()) return;
        append3("LỖI " + where + ": " + t + " | " + memoryInfo());
    }

    /** Records a frame timestamp (ms) and updates the frame-time stats. Called from the game loop. */
    public static void logFrame(long frameTime) {
        if (!isEnabled()) return;
        synchronized (logBuffer) {
            // The first call only stores the timestamp; later calls add the gap since the previous
            // frame. E.g. frames at 1000 and 1130 ms add 130 to the total, raise frameMax to 130
            // if it was lower, and count one slow frame since 130 > 100.
            if (lastFrameTime != 0) {
                long d = frameTime - lastFrameTime;
                frameCount++;
                frameTotal += d;
                if (d > frameMax) frameMax = d;
                if (d > 100) slowFrames++;
            }
            lastFrameTime = frameTime;
        }
    }

    /** Returns a compact frame-time summary and resets the counters. */
    private static String takeFrameStats() {
        String s;
        synchronized (logBuffer) {
            if (frameCount == 0) {
                s = "khung: chưa có";
            } else {
                // The average uses integer division, e.g. 1000 ms over 30 frames gives 33ms; the
                // counters are reset under the same lock, so the next report covers only newer
                // frames.
                s = "khung: tb=" + (frameTotal / frameCount) + "ms"
                        + " max=" + frameMax + "ms"
                        + " chậm>100ms=" + slowFrames + "/" + frameCount;
            }
            frameCount = 0;
            frameTotal = 0;
            frameMax = 0;
            slowFrames = 0;
        }
        return s;
    }

    private static void append3(String line) {
        synchronized (logBuffer) {
            // Lines past 500 are dropped, which bounds memory if the writer is slow or never opens
            // a file. The prefix is elapsed tenths of a second: 12345 ms becomes 123 / 10.0,
            // written as t+12.3s.
            if (logBuffer.size() < 500) {
                logBuffer.addElement("t+" + (System.currentTimeMillis() - startTime) / 100 / 10.0
                        + "s " + line);
            }
        }
    }

    private static String memoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "RAM trống=" + rt.freeMemory() / 1024
                + "KB/tổng=" + rt.totalMemory() / 1024
                + "KB luồng=" + Thread.activeCount();
    }

    private static OutputStream openLogFile(String dirPath) throws Exception {
        FileConnection fc = (FileConnection) Connector
                .open(dirPath + "nst_e72_log_" + slotName + ".txt", 3);
        if (!fc.exists()) {
            fc.create();
        }
        // Creates the file if needed and opens the stream at its current size, so each run appends
        // after existing content.
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        try {
            // Waits 1.5 s, then a trimmed, non-empty mer.slot app property replaces the default
            // slot name used in the file name; any error keeps the default.
            Thread.sleep(1500);
            String v = midlet == null ? null : midlet.getAppProperty("mer.slot");
            if (v != null && v.trim().length() > 0) {
                slotName = v.trim();
            }
        } catch (Throwable t) { /* keep default */ }
        // Record the slot name.
        append3("tab=" + slotName);

        OutputStream os = null;
        try {
            // Tries the fixed directory first and falls back to fileconn.dir.photos; if neither
            // opens, the thread ends and lines stay in the buffer up to its cap.
            os = openLogFile("file:///C:/Data/Images/");
        } catch (Throwable t1) {
            try {
                String dir = System.getProperty("fileconn.dir.photos");
                if (dir != null) {
                    os = openLogFile(dir);
                }
            } catch (Throwable t2) {
                // no writable storage
            }
        }
        if (os == null) {
            return;
        }

        long lastMemLog = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                // lastMemLog starts at 0, so the first pass logs memory and frame stats at once.
                if (now - lastMemLog >= 5000) {
                    lastMemLog = now;
                    append3(memoryInfo() + " " + takeFrameStats());
                }
                // Copies and clears under the lock, then writes outside it so loggers are not held
                // up by file I/O.
                Vector toWrite = new Vector();
                synchronized (logBuffer) {
                    for (int k = 0; k < logBuffer.size(); k++) {
                        toWrite.addElement(logBuffer.elementAt(k));
                    }
                    logBuffer.removeAllElements();
                }
                for (int i = 0; i < toWrite.size(); i++) {
                    String line = (String) toWrite.elementAt(i);
                    os.write((line + "\r\n").getBytes("UTF-8"));
                }
                if (toWrite.size() > 0) {
                    os.flush();
                }
                Thread.sleep(1000);
            } catch (Throwable t) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable t2) {
                }
            }
        }
    }
}
