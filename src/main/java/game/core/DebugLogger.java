/*
 * Buffers timestamped debug lines in memory and has a background thread append them to a text file
 * on the device. Logging switches on only when a marker resource is bundled with the app, and
 * every public method does nothing when it is absent. start() writes the first line and launches
 * the single writer thread. log, logError and logFrame can be called from any thread: they add
 * lines or frame timings to static state guarded by the buffer's lock. The writer drains that
 * buffer about once a second and adds a memory and frame-timing summary every five seconds.
 */
package game.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

public final class DebugLogger implements Runnable {
    /**
     * Pending lines, capped at 500. Its monitor also guards the frame counters below, so
     * appendLine, logFrame and frameStats never interleave.
     */
    private static final Vector logLines = new Vector();
    /**
     * Set once the marker resource has been looked for. It is volatile so isEnabled can skip the
     * synchronized probe after the first check.
     */
    private static volatile boolean probed;
    private static volatile boolean enabled;
    /**
     * Suffix of the log file name; replaced by the app property read in run() when that property
     * is present.
     */
    private static String slot = "1";
    private static long startTime;
    private static Thread worker;
    private static MIDlet midlet;
    /**
     * Zero means no frame has been seen yet, so the first logFrame call only records a time.
     */
    private static long lastFrameTime;
    private static int frameCount;
    private static long frameTotal;
    private static long frameMax;
    private static int slowFrames;

    private DebugLogger() {
    }

    public static boolean isEnabled() {
        // Fast path without locking; probeLogFile checks probed again under its lock, so
        // concurrent first callers probe only once.
        if (!probed) {
            probeLogFile();
        }
        return enabled;
    }

    private static synchronized void probeLogFile() {
        if (!probed) {
            try {
                // Only the presence of the resource matters; the stream is closed unread. Any
                // failure leaves logging off.
                InputStream in = "".getClass().getResourceAsStream("/e72log.txt");
                enabled = in != null;
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ex) {
                enabled = false;
            }
            probed = true;
        }
    }

    public static synchronized void start(MIDlet midlet) {
        if (!isEnabled()) {
            return;
        }
        // A second start is ignored, so at most one writer thread is created.
        if (worker != null) {
            return;
        }
        // Every line's "t+" offset is measured from this moment.
        startTime = System.currentTimeMillis();
        DebugLogger.midlet = midlet;
        appendLine(new StringBuffer().append("=== MỞ GAME ").append(memoryInfo())
                .append(" platform=").append(System.getProperty("microedition.platform")).toString());
        // The thread runs the instance's run(); the instance holds no state of its own, as all
        // fields are static.
        worker = new Thread(new DebugLogger());
        worker.start();
    }

    public static void log(String txt) {
        if (isEnabled()) {
            appendLine(txt);
        }
    }

    public static void logError(String context, Throwable t) {
        if (isEnabled()) {
            appendLine(new StringBuffer().append("LỖI ").append(context).append(": ").append(t).append(" | ").append(memoryInfo()).toString());
        }
    }

    public static void logFrame(long now) {
        if (!isEnabled()) {
            return;
        }
        // Shares the buffer's lock with frameStats, which reads and zeroes these counters from the
        // writer thread.
        synchronized (logLines) {
            if (lastFrameTime != 0L) {
                long gap = now - lastFrameTime;
                frameCount++;
                frameTotal += gap;
                if (gap > frameMax) {
                    frameMax = gap;
                }
                // Gaps over 100 ms count as slow frames; at 60 ms per frame none are counted,
                // while a 150 ms stall adds one.
                if (gap > 100L) {
                    slowFrames++;
                }
            }
            lastFrameTime = now;
        }
    }

    /**
     * Summarises the frames since the previous call and then resets all four counters, so each
     * five-second memory line covers only its own interval.
     */
    private static String frameStats() {
        synchronized (logLines) {
            String out;
            if (frameCount == 0) {
                out = "khung: chưa có";
            } else {
                out = "khung: tb=" + (frameTotal / frameCount) + "ms max=" + frameMax
                        + "ms chậm>100ms=" + slowFrames + "/" + frameCount;
            }
            frameCount = 0;
            frameTotal = 0L;
            frameMax = 0L;
            slowFrames = 0;
            return out;
        }
    }

    private static void appendLine(String txt) {
        synchronized (logLines) {
            // Once 500 lines are waiting, new lines are dropped rather than queued. This also
            // bounds memory when no file could be opened and nothing drains the buffer.
            if (logLines.size() >= 500) {
                return;
            }
            // Elapsed time in tenths of a second, printed as seconds with one decimal: 12345 ms
            // gives 123 and then "t+12.3s".
            long e = (System.currentTimeMillis() - startTime) / 100L;
            logLines.addElement(new StringBuffer().append("t+").append(e / 10.0).append("s ").append(txt).toString());
        }
    }

    private static String memoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return new StringBuffer().append("RAM trống=").append(rt.freeMemory() / 1024L)
                .append("KB/tổng=").append(rt.totalMemory() / 1024L)
                .append("KB luồng=").append(Thread.activeCount()).toString();
    }

    /**
     * Opens or creates the log file named from the given root directory and the slot, and returns
     * a stream positioned at the current file size, so each session appends to earlier output.
     */
    private static OutputStream openLogFile(String root) throws Exception {
        FileConnection fc = (FileConnection) Connector.open(
                new StringBuffer().append(root).append("nst_e72_log_").append(slot).append(".txt").toString(), 3);
        if (!fc.exists()) {
            fc.create();
        }
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        try {
            // The pause comes before the app property is read; a failure here keeps the default
            // slot.
            Thread.sleep(1500L);
            String s = midlet == null ? null : midlet.getAppProperty("mer.slot");
            if (s != null && s.trim().length() > 0) {
                slot = s.trim();
            }
        } catch (Throwable ex) {
        }
        appendLine(new StringBuffer().append("tab=").append(slot).toString());
        OutputStream out = null;
        // Tries the fixed directory first, then the photos directory the platform reports. If both
        // fail, the thread ends and lines stay buffered up to the cap.
        try {
            out = openLogFile("file:///C:/Data/Images/");
        } catch (Throwable ex) {
            try {
                String root = System.getProperty("fileconn.dir.photos");
                if (root != null) {
                    out = openLogFile(root);
                }
            } catch (Throwable ex2) {
            }
        }
        if (out == null) {
            return;
        }
        long lastMem = 0L;
        for (;;) {
            try {
                long now = System.currentTimeMillis();
                // lastMem starts at zero, so the first pass writes a memory line straight away.
                if (now - lastMem >= 5000L) {
                    lastMem = now;
                    appendLine(new StringBuffer().append(memoryInfo()).append(" ").append(frameStats()).toString());
                }
                // Lines are copied and the shared buffer emptied under the lock, then written
                // outside it, so callers never wait on file I/O.
                Vector lines = new Vector();
                synchronized (logLines) {
                    for (int i = 0; i < logLines.size(); i++) {
                        lines.addElement(logLines.elementAt(i));
                    }
                    logLines.removeAllElements();
                }
                for (int i = 0; i < lines.size(); i++) {
                    // Each line is written as UTF-8 with a CRLF ending.
                    out.write(new StringBuffer().append((String) lines.elementAt(i)).append("\r\n").toString().getBytes("UTF-8"));
                }
                if (lines.size() > 0) {
                    out.flush();
                }
                Thread.sleep(1000L);
            } catch (Throwable ex) {
                try {
                    Thread.sleep(1000L);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
