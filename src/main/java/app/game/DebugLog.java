/*
 * Collects timestamped diagnostic lines in a bounded in-memory queue and has one background thread
 * append them to a log file. The log, logError and recordFrame methods each do nothing unless the
 * resource check behind isEnabled succeeded. start must run once to stamp the start time and
 * launch the writer. The logLines vector is both the queue and the lock for the frame counters, so
 * recordFrame and takeFrameStats never interleave. Every five seconds the writer adds a memory
 * line with frame-timing figures, and it drains the queue to the file about once a second.
 */
package app.game;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

/**
 * Ghi log trong game ra file khi bundle có /e72log.txt; khi không có file thì
 * không recordFrame/log/logError và không tạo luồng ghi.
 * File log: file:///C:/Data/Images/nst_e72_log_<tab>.txt (mỗi tab 1 file riêng),
 * nếu không mở được thì dùng thư mục fileconn.dir.photos.
 */
public final class DebugLog implements Runnable {

    /**
     * Pending lines, capped at 500 by enqueue; also the monitor that guards the frame counters
     * below.
     */
    private static final Vector logLines = new Vector();
    /**
     * Set once detectLogFile has run; volatile so isEnabled can read both flags without taking the
     * lock.
     */
    private static volatile boolean fileChecked = false;
    private static volatile boolean fileAvailable = false;
    private static String logSlot = "1"; // bị ghi đè bởi thuộc tính mer.slot nếu có
    /**
     * Epoch millis set by start; enqueue subtracts it to stamp each line with elapsed time.
     */
    private static long startTime;

    /**
     * Non-null once start has launched the writer, which makes later start calls return early.
     */
    private static Thread writerThread;
    private static MIDlet midlet;

    private DebugLog() {
    }

    /**
     * Có bật log hay không: có file /e72log.txt trong bundle = bật.
     */
    public static boolean isEnabled() {
        if (!fileChecked) {
            detectLogFile();
        }
        return fileAvailable;
    }

    /**
     * Double-checked: the re-test under the class lock keeps two first callers from probing the
     * resource twice, and any failure counts as logging disabled.
     */
    private static synchronized void detectLogFile() {
        if (fileChecked) {
            return;
        }
        try {
            InputStream in = DebugLog.class.getResourceAsStream("/e72log.txt");
            fileAvailable = (in != null);
            if (in != null) {
                in.close();
            }
        } catch (Throwable t) {
            fileAvailable = false;
        }
        // Written after fileAvailable, so a reader without the lock that sees fileChecked true
        // also sees the final availability.
        fileChecked = true;
    }

    public static synchronized void start(MIDlet app) {
        // A second call, or any call while disabled, leaves the existing thread and start time
        // alone.
        if (!isEnabled() || writerThread != null) {
            return;
        }
        // Stamped before the first enqueue so the opening line reads t+0.0s.
        startTime = System.currentTimeMillis();
        midlet = app;
        enqueue("=== MỞ GAME " + memoryInfo() + " platform="
                + System.getProperty("microedition.platform"));
        writerThread = new Thread(new DebugLog());
        writerThread.start();
    }

    public static void log(String message) {
        if (isEnabled()) {
            enqueue(message);
        }
    }

    public static void logError(String context, Throwable t) {
        if (isEnabled()) {
            enqueue("LỖI " + context + ": " + t + " | "
                    + memoryInfo());
        }
    }

    // Thong ke khung hinh de do lag; khong luu tung khung (chong tran 500 dong)
    // ma gop thanh so ghi theo chu ky.
    private static long lastFrameTime;
    private static int frameCount;
    private static long totalFrameTime;
    private static long maxFrameTime;
    private static int slowFrameCount;

    /** Ghi nhan thoi diem cua mot khung hinh. */
    public static void recordFrame(long now) {
        if (!isEnabled()) {
            return;
        }
        synchronized (logLines) {
            // The first call only records a baseline. E.g. calls at 1000, 1040 and 1200 give
            // intervals 40 and 160: count 2, total 200, max 160, one slow frame.
            if (lastFrameTime != 0) {
                long dt = now - lastFrameTime;
                frameCount++;
                totalFrameTime += dt;
                if (dt > maxFrameTime) {
                    maxFrameTime = dt;
                }
                if (dt > 100) {
                    slowFrameCount++;
                }
            }
            lastFrameTime = now;
        }
    }

    /**
     * Formats and resets the counters in one locked step, so each report covers only frames since
     * the last one; lastFrameTime is kept so the next interval still counts. The example above
     * yields tb=100ms max=160ms with 1/2 slow.
     */
    private static String takeFrameStats() {
        synchronized (logLines) {
            String stats;
            if (frameCount == 0) {
                stats = "khung: chưa có";
            } else {
                stats = "khung: tb=" + (totalFrameTime / frameCount)
                        + "ms max=" + maxFrameTime + "ms chậm>100ms="
                        + slowFrameCount + "/" + frameCount;
            }
            frameCount = 0;
            totalFrameTime = 0;
            maxFrameTime = 0;
            slowFrameCount = 0;
            return stats;
        }
    }

    private static void enqueue(String line) {
        synchronized (logLines) {
            if (logLines.size() < 500) {
                // Lines beyond 500 pending are dropped silently. The stamp is elapsed tenths of a
                // second: 12345 ms gives 123 / 10.0, printed as t+12.3s.
                logLines.addElement("t+" + ((System.currentTimeMillis() - startTime) / 100L / 10.0) + "s " + line);
            }
        }
    }

    /** Thông tin dung lượng RAM (KB) và số luồng của ứng dụng */
    private static String memoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "RAM trống=" + (rt.freeMemory() / 1024L)
                + "KB/tổng=" + (rt.totalMemory() / 1024L)
                + "KB luồng=" + Thread.activeCount();
    }

    /**
     * Opens or creates the per-slot log file under base and returns a stream positioned at its
     * current size, so each run appends rather than overwrites.
     */
    private static OutputStream openLogFile(String base) throws Exception {
        FileConnection fc = (FileConnection) Connector.open(
                base + "nst_e72_log_" + logSlot + ".txt", 3);
        if (!fc.exists()) {
            fc.create();
        }
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        try {
            // The writer waits 1.5 s before reading the mer.slot property, which picks the file
            // name; any failure keeps the default slot.
            Thread.sleep(1500);
            String slot = (midlet == null) ? null : midlet.getAppProperty("mer.slot");
            if (slot != null && slot.trim().length() > 0) {
                logSlot = slot.trim();
            }
        } catch (Throwable ignored) {
        }
        enqueue("tab=" + logSlot);
        OutputStream out = null;
        try {
            // The fixed directory is tried first, then the platform photos directory; if neither
            // opens, the thread ends while enqueue keeps filling the queue up to its cap.
            out = openLogFile("file:///C:/Data/Images/");
        } catch (Throwable t) {
            try {
                String photos = System.getProperty("fileconn.dir.photos");
                if (photos != null) {
                    out = openLogFile(photos);
                }
            } catch (Throwable ignored) {
            }
        }
        if (out == null) {
            return;
        }
        long lastMem = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                // lastMem starting at 0 makes the first pass emit a memory and frame line at once.
                if (now - lastMem >= 5000) {
                    lastMem = now;
                    enqueue(memoryInfo() + " " + takeFrameStats());
                }
                // Copying under the lock and writing outside it keeps callers from waiting on file
                // output; lines already drained are not put back if a write throws.
                Vector batch = new Vector();
                synchronized (logLines) {
                    for (int i = 0; i < logLines.size(); i++) {
                        batch.addElement(logLines.elementAt(i));
                    }
                    logLines.removeAllElements();
                }
                for (int i = 0; i < batch.size(); i++) {
                    out.write(((String) batch.elementAt(i) + "\r\n").getBytes("UTF-8"));
                }
                if (batch.size() > 0) {
                    out.flush();
                }
                Thread.sleep(1000);
            } catch (Throwable t) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
