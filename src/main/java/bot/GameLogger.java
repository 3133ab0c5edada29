/*
 * Collects timestamped diagnostic lines and frame-timing statistics in a shared buffer and has a
 * background thread append them to a text file. Logging is active only when a marker resource is
 * bundled with the application, and that probe runs once and is cached. start sets the time origin
 * and launches the worker. log, logError and recordFrame may be called from any thread and do
 * nothing when logging is disabled. The worker opens the file once, then each second drains the
 * buffer into it and every five seconds adds a memory and frame-statistics line.
 */
package bot;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

public final class GameLogger implements Runnable {
    /**
     * Pending lines shared by callers and the worker; its monitor also guards the frame counters.
     * addLine drops new lines while 500 are already waiting.
     */
    private static final Vector logLines = new Vector();

    /**
     * Volatile so isEnabled can read them without a lock; checkEnabled re-tests checked under the
     * class lock so the probe runs at most once.
     */
    private static volatile boolean checked = false;
    private static volatile boolean enabled = false;
    /**
     * File name suffix; run replaces it with the trimmed mer.slot application property when that
     * property is not blank.
     */
    private static String slot = "1";
    private static long startMillis;
    /**
     * Non-null once start has run, so later start calls return early.
     */
    private static Thread worker;
    private static MIDlet midlet;
    // Thống kê khung hình.
    private static long lastFrameMillis;
    /**
     * Summed by recordFrame and zeroed by takeFrameStats, always under the logLines monitor.
     */
    private static int frameCount;
    private static long frameTotalMillis;
    private static long frameMaxMillis;
    private static int slowFrameCount;

    private GameLogger() {
    }

    public static boolean isEnabled() {
        if (!checked) {
            checkEnabled();
        }
        return enabled;
    }

    private static synchronized void checkEnabled() {
        if (!checked) {
            try {
                // The stream is opened only to test that the resource exists. Any Throwable counts
                // as disabled, and checked is still set so the probe is not retried.
                InputStream in = "".getClass().getResourceAsStream("/e72log.txt");
                enabled = in != null;
                if (in != null) {
                    in.close();
                }
            } catch (Throwable t) {
                enabled = false;
            }
            checked = true;
        }
    }

    public static synchronized void start(MIDlet owner) {
        if (!isEnabled() || worker != null) {
            return;
        }
        // startMillis is set before the first line so that line reads t+0.0s, and the thread
        // starts last so run sees the stored midlet.
        startMillis = System.currentTimeMillis();
        midlet = owner;
        addLine("=== MỞ GAME " + memoryInfo() + " platform=" + System.getProperty("microedition.platform"));
        worker = new Thread(new GameLogger());
        worker.start();
    }

    public static void log(String message) {
        if (!isEnabled()) {
            return;
        }
        addLine(message);
    }

    public static void logError(String context, Throwable t) {
        if (!isEnabled()) {
            return;
        }
        addLine("LỖI " + context + ": " + t + " | " + memoryInfo());
    }

    // Đo thời gian giữa 2 khung liên tiếp.
    public static void recordFrame(long nowMillis) {
        if (!isEnabled()) {
            return;
        }
        synchronized (logLines) {
            // The first call only stores a timestamp. Calls at 1000, 1050 and 1200 ms give
            // intervals 50 and 150: count 2, total 200, max 150, one slow frame.
            if (lastFrameMillis != 0L) {
                long interval = nowMillis - lastFrameMillis;
                frameCount++;
                frameTotalMillis += interval;
                if (interval > frameMaxMillis) {
                    frameMaxMillis = interval;
                }
                if (interval > 100L) {
                    slowFrameCount++; // khung chậm hơn 100ms (dưới ~10 khung/giây)
                }
            }
            lastFrameMillis = nowMillis;
        }
    }

    // Xuất thống kê khung rồi đặt lại bộ đếm.
    private static String takeFrameStats() {
        synchronized (logLines) {
            if (frameCount == 0) {
                return "khung: chưa có";
            }
            // The average uses integer division, so a total of 200 over 2 frames prints tb=100ms.
            // The reset below makes each report cover only the time since the previous one.
            String s = "khung: tb=" + (frameTotalMillis / frameCount) + "ms max=" + frameMaxMillis
                    + "ms chậm>100ms=" + slowFrameCount + "/" + frameCount;
            frameCount = 0;
            frameTotalMillis = 0L;
            frameMaxMillis = 0L;
            slowFrameCount = 0;
            return s;
        }
    }

    private static void addLine(String message) {
        synchronized (logLines) {
            if (logLines.size() < 500) {
                // Elapsed time is cut to tenths before dividing by 10.0, so 12345 ms becomes 123
                // and prints as t+12.3s.
                logLines.addElement("t+" + ((System.currentTimeMillis() - startMillis) / 100L) / 10.0 + "s " + message);
            }
        }
    }

    private static String memoryInfo() {
        Runtime r = Runtime.getRuntime();
        return "RAM trống=" + (r.freeMemory() / 1024L) + "KB/tổng=" + (r.totalMemory() / 1024L)
                + "KB luồng=" + Thread.activeCount();
    }

    private static OutputStream openLogFile(String root) throws Exception {
        FileConnection fc = (FileConnection) Connector.open(root + "nst_e72_log_" + slot + ".txt", 3);
        if (!fc.exists()) {
            fc.create();
        }
        // Writing starts at the current file size, so new lines follow whatever earlier runs
        // wrote.
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        try {
            Thread.sleep(1500L);
            String prop = midlet == null ? null : midlet.getAppProperty("mer.slot");
            if (prop != null && prop.trim().length() > 0) {
                slot = prop.trim();
            }
        } catch (Throwable t) {
        }
        addLine("tab=" + slot);
        OutputStream out = null;
        // A fixed root is tried first and the photos directory property second. If neither opens,
        // the worker ends and nothing is written.
        try {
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
        if (out == null) {
            return;
        }
        long lastStatsMillis = 0L;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                if (now - lastStatsMillis >= 5000L) {
                    lastStatsMillis = now;
                    addLine(memoryInfo() + " " + takeFrameStats());
                }
                // Lines are copied and the buffer cleared under the lock, then written outside it,
                // so file writes never hold the lock that callers need.
                Vector pending = new Vector();
                synchronized (logLines) {
                    for (int i = 0; i < logLines.size(); i++) {
                        pending.addElement(logLines.elementAt(i));
                    }
                    logLines.removeAllElements();
                }
                for (int i = 0; i < pending.size(); i++) {
                    out.write((((String) pending.elementAt(i)) + "\r\n").getBytes("UTF-8"));
                }
                if (pending.size() > 0) {
                    out.flush();
                }
                Thread.sleep(1000L);
            } catch (Throwable t) {
                try {
                    Thread.sleep(1000L);
                } catch (Throwable t2) {
                }
            }
        }
    }
}
