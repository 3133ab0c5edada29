/*
 * Queues timestamped status, error and frame-timing lines in memory and appends them to a per-slot
 * text file from one background thread. Every public entry point first goes through isEnabled, so
 * with logging off no call touches the queue. start must run once to launch the writer; after
 * that, game threads call log, logError and recordFrame while run drains the queue. The logLines
 * monitor guards both the queue and the frame counters, so recordFrame never interleaves with the
 * periodic statistics line.
 */
package app.auto;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

import lib.Connector;
import lib.MIDlet;

/**
 * Ghi log trạng thái và lỗi của game ra tệp văn bản. Chỉ bật khi JAR có
 * tài nguyên "/e72log.txt"; nếu không, mọi lời gọi đều bị bỏ qua.
 * Một luồng nền ghi các dòng đang chờ ra tệp mỗi giây và thêm một dòng
 * thống kê bộ nhớ/khung hình mỗi 5 giây. Hàng đợi giữ tối đa 500 dòng.
 */
public final class DebugLog implements Runnable {
    private static final Vector logLines = new Vector();
    /**
     * checked is written only after available, and both are volatile, so a thread that reads
     * checked as true also sees the final available value without taking the lock.
     */
    private static volatile boolean checked;
    private static volatile boolean available;
    /**
     * Part of the log file name; run may replace it from the MIDlet's "mer.slot" property before
     * the file is opened.
     */
    private static String slotName = "1";
    private static long startTime;
    private static Thread writerThread;
    private static MIDlet midlet;
    // Thống kê thời gian giữa các khung hình, đặt lại sau mỗi lần tổng kết.
    private static long lastFrameTime;
    private static int frameCount;
    private static long frameTimeSum;
    private static long frameTimeMax;
    private static int slowFrameCount;

    private DebugLog() {
    }

    public static boolean isEnabled() {
        if (!checked)
            checkLogFile();
        return available;
    }

    /**
     * Synchronized, with a second test of checked, so that concurrent first calls probe the
     * resource only once.
     */
    private static synchronized void checkLogFile() {
        if (checked)
            return;
        try {
            InputStream in = "".getClass().getResourceAsStream("/e72log.txt");
            available = (in != null);
            if (in != null)
                in.close();
        } catch (Throwable t) {
            available = false;
        }
        checked = true;
    }

    /**
     * Calls made when logging is off, or after the writer thread exists, return at once. startTime
     * is set before the first append so that line reads t+0.0s.
     */
    public static synchronized void start(MIDlet mid) {
        if (!isEnabled() || writerThread != null)
            return;
        startTime = System.currentTimeMillis();
        midlet = mid;
        append("=== MỞ GAME " + memoryInfo()
                + " platform=" + System.getProperty("microedition.platform"));
        writerThread = new Thread(new DebugLog());
        writerThread.start();
    }

    public static void log(String message) {
        if (isEnabled())
            append(message);
    }

    public static void logError(String where, Throwable t) {
        if (isEnabled())
            append("LỖI " + where + ": " + t + " | " + memoryInfo());
    }

    /**
     * The first call only records the time, and each later call adds one interval. Example: calls
     * at 1000, 1033 and 1150 give intervals 33 and 117, so count 2, sum 150, max 117 and one slow
     * frame.
     */
    public static void recordFrame(long now) {
        if (!isEnabled())
            return;
        synchronized (logLines) {
            if (lastFrameTime != 0) {
                long dt = now - lastFrameTime;
                frameCount++;
                frameTimeSum += dt;
                if (dt > frameTimeMax)
                    frameTimeMax = dt;
                if (dt > 100)
                    slowFrameCount++;
            }
            lastFrameTime = now;
        }
    }

    /**
     * The average uses integer division, e.g. 150 / 2 = 75 ms. The counters are then zeroed so
     * each statistics line covers only the span since the previous one.
     */
    private static String buildFrameStats() {
        synchronized (logLines) {
            String info;
            if (frameCount == 0)
                info = "khung: chưa có";
            else
                info = "khung: tb=" + (frameTimeSum / frameCount)
                        + "ms max=" + frameTimeMax
                        + "ms chậm>100ms=" + slowFrameCount + "/" + frameCount;
            frameCount = 0;
            frameTimeSum = 0;
            frameTimeMax = 0;
            slowFrameCount = 0;
            return info;
        }
    }

    /**
     * Once 500 lines are queued, further lines are dropped. The stamp is elapsed milliseconds cut
     * to tenths of a second: 12345 ms gives 123 / 10.0, written as "t+12.3s".
     */
    private static void append(String message) {
        synchronized (logLines) {
            if (logLines.size() < 500)
                logLines.addElement("t+" + ((System.currentTimeMillis() - startTime) / 100) / 10.0d + "s "
                        + message);
        }
    }

    private static String memoryInfo() {
        Runtime rt = Runtime.getRuntime();
        return "RAM trống=" + (rt.freeMemory() / 1024L)
                + "KB/tổng=" + (rt.totalMemory() / 1024L) + "KB luồng=" + Thread.activeCount();
    }

    /**
     * Mở (hoặc tạo) tệp log trong thư mục đã cho, ghi nối vào cuối tệp.
     */
    private static OutputStream openLogFile(String dir) throws Exception {
        FileConnection fc = (FileConnection) Connector
                .open(dir + "nst_e72_log_" + slotName + ".txt", 3);
        if (!fc.exists())
            fc.create();
        // Opening the stream at the current file size makes each session write after the earlier
        // content instead of over it.
        return fc.openOutputStream(fc.fileSize());
    }

    public void run() {
        // Chờ một chút rồi đọc tên slot từ thuộc tính của MIDlet.
        try {
            // The slot is read before openLogFile runs, because slotName becomes part of the file
            // name.
            Thread.sleep(1500);
            String slot = (midlet == null) ? null : midlet.getAppProperty("mer.slot");
            if (slot != null && slot.trim().length() > 0)
                slotName = slot.trim();
        } catch (Throwable ignored) {
        }
        append("tab=" + slotName);
        OutputStream out = null;
        try {
            // If the fixed path fails, the directory named by fileconn.dir.photos is tried. When
            // both fail the thread ends and the queue only fills up to its cap.
            out = openLogFile("file:///C:/Data/Images/");
        } catch (Throwable ignored) {
            try {
                String photos = System.getProperty("fileconn.dir.photos");
                if (photos != null)
                    out = openLogFile(photos);
            } catch (Throwable ignoredAgain) {
            }
        }
        if (out == null)
            return; // Không mở được tệp: dừng luồng.
        // Starting at 0 makes the first pass through the loop emit a statistics line at once.
        long lastStat = 0;
        while (true) {
            try {
                long now = System.currentTimeMillis();
                if (now - lastStat >= 5000) {
                    lastStat = now;
                    append(memoryInfo() + " " + buildFrameStats());
                }
                // Lines are copied and the queue emptied under the lock, then written outside it,
                // so callers of append never wait on file I/O. Lines already taken from the queue
                // are not put back if a write throws.
                Vector pending = new Vector();
                synchronized (logLines) {
                    for (int i = 0; i < logLines.size(); i++)
                        pending.addElement(logLines.elementAt(i));
                    logLines.removeAllElements();
                }
                for (int i = 0; i < pending.size(); i++)
                    out.write(((String) pending.elementAt(i) + "\r\n").getBytes("UTF-8"));
                if (pending.size() > 0)
                    out.flush();
                Thread.sleep(1000);
            } catch (Throwable t) {
                // Any failure in a pass only waits a second before the loop runs again, so once
                // the file is open the thread keeps running.
                try {
                    Thread.sleep(1000);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
