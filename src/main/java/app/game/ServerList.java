/*
 * Loads the server list by fetching comma-separated text over HTTP with a 14-second limit, falling
 * back to a built-in list when nothing arrives. Each entry is split into name, host, port and tab
 * and stored as parallel arrays on GameMidlet. The result is then saved and pushed to the canvas
 * and server menu. Problems come back as message strings that the caller shows as a notice.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import lib.Connector;

public class ServerList {
    // built-in list used when the remote list cannot be fetched
    private static final String DEFAULT_SERVERS = "Bokken:s1.game.example:14444:0:0,Shuriken:s2.game.example:14444:0:0,Tessen:s2.game.example:14444:1:0,Kunai:s4.game.example:14444:0:0,Katana:s3.game.example:14444:0:0,Tone:s5.game.example:14444:0:0,Sanzu:s5.game.example:14444:1:0,Sensha:203.0.113.1:14444:0:0,Fukiya:s5.game.example:14444:3:0,Tekkan:203.0.113.2:14445:0:0,Daisho:203.0.113.3:14444:0:0,Bisento:203.0.113.4:14444:0:0,Hirosaki:s6.game.example:14444:0:0,Haruna:s8.game.example:14444:0:0,Local:127.0.0.1:14444:0:0";

    private static final String SERVER_LIST_URL = "http://servers.example/ipsv.txt";

    private static volatile boolean ready;

    private static volatile boolean done;

    private static volatile String result;

    public static void reset() {
        Notices.entries.addElement("NST");
    }

    public void showServerDown() {
        GameCanvas.showDialog("Máy chủ chưa được mở",
                new MenuItem(
                        "OK",
                        GameCanvas.getInstance(),
                        2042002,
                        null));
    }

    public void init() {
    }


    public static ServerList instance = new ServerList();

    /**
     * Blocks the calling thread for up to 14 seconds while the fetch runs.
     */
    public static void refreshServerList() {
        String raw = fetchServerList();

        reset();
        GameCanvas.serverStatus = null;

        String message = buildServerText(raw);
        if (message != null) GameCanvas.showNotice(message);
    }

    /**
     * Applies the fetched list (or the built-in one when null).
     *
     * @return an error message to show, or null on success
     */
    static String buildServerText(String raw) {
        // A failed fetch installs the built-in list, and its error, if any, is returned without
        // the prefix.
        if (raw == null) return applyServerList(DEFAULT_SERVERS);

        String error = applyServerList(raw);
        return error == null
                ? null
                : "Danh sách máy chủ: " + error;
    }

    public static boolean isReady() {
        return done;
    }

    public static String pollServerList() {
        String[] take = takeResult();
        return take == null ? null : buildServerText(take[0]);
    }

    /**
     * Synchronized so each result is taken only once; wrapping it in an array lets a null body be
     * told apart from no result yet.
     */
    private static synchronized String[] takeResult() {
        if (!done) return null;
        String data = result;
        result = null;
        done = false;
        ready = false;
        return new String[]{data};
    }

    static String fetchServerList() {
        return fetchUrl(SERVER_LIST_URL);
    }

    /**
     * Fetches the URL on a background thread, waiting at most 14 seconds.
     *
     * @return the response body, or null on error or timeout
     */
    public static String fetchUrl(final String url) {
        // One-element arrays act as mutable boxes shared with the worker thread, and result also
        // serves as the lock and wait monitor.
        final String[] result = new String[1];
        final boolean[] finished = new boolean[1];
        new Thread(new Runnable() {
            private final String address = url;
            private final String[] resultBox = result;
            private final boolean[] finishedBox = finished;

            public void run() {
                String data = null;
                try {
                    // Any failure, including a non-200 status, leaves data null, so the waiter
                    // returns null.
                    data = ServerList.httpGet(address);
                } catch (Throwable _t) {
                }
                synchronized (resultBox) {
                    resultBox[0] = data;
                    finishedBox[0] = true;
                    resultBox.notifyAll();
                }
            }
        }).start();

        long deadline = System.currentTimeMillis() + 14000L;
        synchronized (result) {
            while (!finished[0]) {
                // The remaining time is recomputed after each wake-up, so spurious wake-ups don't
                // stretch the 14-second limit. On timeout the worker keeps running and its late
                // result is dropped.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) return null;
                try {
                    result.wait(left);
                } catch (InterruptedException _e) {
                    return null;
                }
            }
            return result[0];
        }
    }

    /**
     * @return the response body with line breaks removed, or null if the status is not 200
     */
    static String httpGet(String url) throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) return null;

            is = ((InputConnection) conn).openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int len;
            while ((len = is.read(buf)) != -1) {
                for (int i = 0; i < len; i++) {
                    // Drops every CR and LF byte so the list reads as one line; UTF-8 multi-byte
                    // sequences never contain these bytes, so decoding is unaffected.
                    if (buf[i] == 10 || buf[i] == 13) continue;
                    out.write(buf[i]);
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            if (is != null) try {
                is.close();
            } catch (Exception _e) {
            }
            ;
            if (conn != null) try {
                conn.close();
            } catch (Exception _e) {
            }
            ;
        }
    }


    static String applyServerList(String raw) {
        String[] names;
        String[] hosts;
        short[] ports;
        byte[] tabs;
        int[] order;
        try {
            // Everything is parsed into local arrays first; the first bad entry aborts parsing and
            // leaves the current lists untouched.
            String[] entries = GameClient.splitString(raw, ",");
            names = new String[entries.length];
            hosts = new String[entries.length];
            ports = new short[entries.length];
            tabs = new byte[entries.length];
            order = new int[entries.length];
            for (int i = 0; i < entries.length; i++) {
                String[] f = GameClient.splitString(entries[i].trim(), ":");
                if (f.length < 4) throw new Exception("dòng " + (i + 1) + " thiếu trường");
                names[i] = f[0];
                hosts[i] = f[1];
                // Ports must fit a signed short, so any port above 32767 fails to parse and the
                // whole list is rejected. For example, entry A:h:14444:1 gives name A, host h,
                // port 14444 and tab 1.
                ports[i] = Short.parseShort(f[2]);
                tabs[i] = Byte.parseByte(f[3]);
                // order holds the identity mapping 0, 1, 2 and so on for the new list.
                order[i] = i;
            }
        } catch (Exception _e) {
            return "sai định dạng, giữ nguyên danh sách cũ (" + _e.getMessage() + ")";
        }

        // Reached only after every entry has parsed, so the five arrays are swapped together.
        GameMidlet.itemNames = names;
        GameMidlet.itemCodes = hosts;
        GameMidlet.itemLevels = ports;
        GameMidlet.itemFlags = tabs;
        GameMidlet.itemCounts = order;

        // A failure here returns a different message, but the new arrays are already in place.
        try {
            GameMidlet.saveItemList();
            ConfigStore.save();
            GameCanvas.refresh();
            GameCanvas.serverMenu.reload();
            return null;
        } catch (Exception _e) {
            return "đã đổi được danh sách nhưng áp dụng lỗi (" + _e.getMessage() + ")";
        }
    }

}
