/*
 * Buffers timestamped diagnostic lines in memory, and one background thread appends them to a text
 * file, but only when the resource /e72log.txt exists. isEnabled checks once and caches the
 * answer, and start records the start time and launches the writer. log, logError and recordFrame
 * feed the shared logLines buffer from any thread. The writer drains that buffer every second and
 * adds a memory and frame-time summary every five seconds. All access to the buffer and the frame
 * counters is synchronized on logLines.
 */
package app.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

/**
 * Diagnostic file logger.
 * Only enabled when /e72log.txt is bundled in the JAR; otherwise a no-op.
 * Lines are appended to nst_e72_log_<slot>.txt in a writable photo directory.
 */
public final class DebugLog implements Runnable {
    /**
     * Pending lines, capped at 500 by addLine. The writer empties the buffer on each pass, so
     * lines beyond the cap are dropped only until the next drain.
     */
    private static final Vector logLines = new Vector();
    /**
     * Paired with the synchronized checkLogFile: being volatile lets the unsynchronized read in
     * isEnabled see the result once it is set.
     */
    private static volatile boolean checked;
    private static volatile boolean enabled;
    /**
     * Becomes part of the log file name. The writer replaces it with the mer.slot application
     * property when that property is present.
     */
    private static String slot = "1";
    private static long startTime;
    private static Thread writerThread;
    private static MIDlet midlet;
    /**
     * The value passed on the previous recordFrame call. 0 means none yet, so the first call only
     * seeds it.
     */
    private static long lastFrameTime;
    private static int frameCount;
    private static long frameTimeSum;
    private static long frameTimeMax;
    private static int slowFrameCount; // frames slower than 100 ms

    private DebugLog() {
    }

    public static boolean isEnabled() {
        if (!checked) {
            checkLogFile();
        }
        return enabled;
    }

    private static synchronized void checkLogFile() {
        if (!checked) {
            try {
                InputStream is = "".getClass().getResourceAsStream("/e72log.txt");
                enabled = is != null;
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) {
                enabled = false;
            }
            // Set after enabled, so a reader that sees checked as true also sees the final enabled
            // value.
            checked = true;
        }
    }

    public static synchronized void start(MIDlet midlet2) {
        // Once the writer exists a second call does nothing, so there is never more than one
        // writer thread.
        if (!isEnabled() || writerThread != null) {
            return;
        }
        startTime = System.currentTimeMillis();
        midlet = midlet2;
        addLine("=== M\u1ede GAME " + memoryInfo() + " platform=" + System.getProperty("microedition.platform"));
        writerThread = new Thread(new DebugLog());
        writerThread.start();
    }

    public static void log(String line) {
        if (isEnabled()) {
            addLine(line);
        }
    }

    public static void logError(String where, Throwable t) {
        if (isEnabled()) {
            addLine("L\u1ed6I " + where + ": " + t + " | " + memoryInfo());
        }
    }

    /**
     * Records the time since the previous frame; frames over 100 ms count as slow.
     */
    public static void recordFrame(long lastFrameTime) {
        if (!isEnabled()) {
            return;
        }
        synchronized (logLines) {
            // Example: a previous value of 1000 and a new one of 1130 give dt 130, which is added
            // to the sum and counted as slow.
            if (DebugLog.lastFrameTime != 0) {
                long dt = lastFrameTime - DebugLog.lastFrameTime;
                frameCount++;
                frameTimeSum += dt;
                if (dt > frameTimeMax) {
                    frameTimeMax = dt;
                }
                if (dt > 100) {
                    slowFrameCount++;
                }
            }
            DebugLog.lastFrameTime = lastFrameTime;
        }
    }

    /** Takes a summary line of the frame time over the last interval and resets the counter. */
    private static String takeFrameStats() {
        synchronized (logLines) {
            String stats;
            if (frameCount == 0) {
                stats = "khung: chưa có";
            } else {
                stats = "khung: tb=" + frameTimeSum / frameCount + "ms max=" + frameTimeMax + "ms" + " chậm>100ms=" + slowFrameCount + "/" + frameCount;
            }
            // The counters are reset after each summary, so each line covers only the frames since
            // the previous one.
            frameCount = 0;
            frameTimeSum = 0;
            frameTimeMax = 0;
            slowFrameCount = 0;
            return stats;
        }
    }

    private static void addLine(String line) {
        synchronized (logLines) {
            if (logLines.size() < 500) {
                long dt = System.currentTimeMillis() - startTime;
                // Elapsed time in tenths of a second: 12345 ms becomes 123, then 12.3, giving
                // "t+12.3s".
                logLines.addElement("t+" + ((double) (dt / 100)) / 10 + "s " + line);
            }
        }
    }

    private static String memoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "RAM trống=" + (rt.freeMemory() / 1024) + "KB/tổng=" + (rt.totalMemory() / 1024) + "KB" + " luồng=" + Thread.activeCount();
    }

    private static OutputStream openLogFile(String dir) throws Exception {
        // mode 3: read and write
        FileConnection fc = (FileConnection) Connector.open(dir + "nst_e72_log_" + slot + ".txt", 3);
        if (!fc.exists()) {
            fc.create();
        }
        // Opening the stream at the current file size appends, so earlier runs' lines are kept.
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        try {
            // The slot is read after a 1.5-second pause. Any failure or an empty property keeps
            // the default.
            Thread.sleep(1500);
            String s = midlet == null ? null : midlet.getAppProperty("mer.slot");
            if (s != null && s.trim().length() > 0) {
                slot = s.trim();
            }
        } catch (Throwable t) {
        }
        // Added before the file is opened, so it goes out in the first write.
        addLine("tab=" + slot);
        OutputStream out = null;
        try {
            // Try the phone's image folder first, then the photos directory.
            out = openLogFile("file:///C:/Data/Images/");
        } catch (Throwable t) {
            try {
                String photos = System.getProperty("fileconn.dir.photos");
                if (photos != null) {
                    out = openLogFile(photos);
                }
            } catch (Throwable t2) {
            }
        }
        // Without a file the thread ends, and lines stay buffered up to the 500 cap.
        if (out == null) {
            return; // no writable location
        }
        long lastStats = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                // lastStats starts at 0, so the first pass writes a summary at once.
                if (now - lastStats >= 5000) {
                    lastStats = now;
                    addLine(memoryInfo() + ' ' + takeFrameStats());
                }
                Vector localVector;
                int i;
                // Lines are copied and cleared under the lock, then written outside it, so file
                // I/O never holds up callers that are adding lines.
                synchronized (logLines) {
                    localVector = new Vector();
                    for (i = 0; i < logLines.size(); i++) {
                        localVector.addElement(logLines.elementAt(i));
                    }
                    logLines.removeAllElements();
                }
                for (i = 0; i < localVector.size(); i++) {
                    out.write((((String) localVector.elementAt(i)) + "\r\n").getBytes("UTF-8"));
                }
                if (localVector.size() > 0) {
                    out.flush();
                }
                Thread.sleep(1000);
            } catch (Throwable t) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable t3) {
                }
            }
        }
    }
}
