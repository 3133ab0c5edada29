/*
 * Fetches a comma-separated server list over HTTP and installs it in the GameMidlet server arrays,
 * falling back to a built-in list when the download yields nothing. Each entry has the form
 * name:host:number:type. applyServerList parses every row before replacing any array, then saves
 * the list and refreshes settings and screens. It returns a message on failure and null on
 * success. fetchWithTimeout runs the download on its own thread and waits at most 14 seconds. A
 * pending/ready handoff through takePending lets pollServerList apply a list once ready is true.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import lib.Connector;

public class ServerList {

    public static ServerList instance = new ServerList();

    /**
     * Cleared together with ready whenever a pending list is taken.
     */
    private static volatile boolean busy;

    private static volatile boolean ready;

    /**
     * List text waiting for pollServerList; takePending reads and clears it under the class lock.
     */
    private static volatile String pending;

    public static void addNstTag() {
        TagList.tags.addElement("NST");
    }

    public void showServerUnavailable() {
        Game.showAlert("M\u00e1y ch\u1ee7 ch\u01b0a \u0111\u01b0\u1ee3c m\u1edf", new SmsCallback("OK", Game.mainScreen, 2042002, null));
    }

    public void onPause() {
    }

    /**
     * Blocks the calling thread for up to 14 seconds while fetching. A message is shown only when
     * applying fails, since success returns null.
     */
    public static void refreshServers() {
        String raw = fetchServerListUrl();
        addNstTag();
        Game.lastError = null;
        String msg = formatServerList(raw);
        if (msg != null) {
            Game.showMessage(msg);
        }
    }

    static String formatServerList(String raw) {
        // A null download (a failure, a non-200 status or a timeout) uses the built-in list, and
        // its result is returned without the prefix that the downloaded case adds.
        if (raw == null) {
            return applyServerList("Bokken:server1.example:14444:0:0,"
                    + "Shuriken:server2.example:14444:0:0,"
                    + "Tessen:server2.example:14444:1:0,"
                    + "Kunai:server4.example:14444:0:0,"
                    + "Katana:server3.example:14444:0:0,"
                    + "Tone:server5.example:14444:0:0,"
                    + "Sanzu:server5.example:14444:1:0,"
                    + "Sensha:203.0.113.1:14444:0:0,"
                    + "Fukiya:server5.example:14444:3:0,"
                    + "Tekkan:203.0.113.2:14445:0:0,"
                    + "Daisho:203.0.113.3:14444:0:0,"
                    + "Bisento:203.0.113.4:14444:0:0,"
                    + "Hirosaki:server6.example:14444:0:0,"
                    + "Haruna:server8.example:14444:0:0,"
                    + "Local:127.0.0.1:14444:0:0");
        }
        String applied = applyServerList(raw);
        return applied == null ? null : new StringBuffer()
                .append("Danh s\u00e1ch m\u00e1y ch\u1ee7: ").append(applied).toString();
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Returns null when nothing is ready; otherwise it formats and applies the taken list, and a
     * null list falls back to the built-in one.
     */
    public static String pollServerList() {
        String[] batch = takePending();
        return batch == null ? null : formatServerList(batch[0]);
    }

    /**
     * Synchronized so that the pending value and its flags are taken and reset together. The
     * String[] wrapper tells "nothing ready" apart from a list that is ready but null.
     */
    private static synchronized String[] takePending() {
        if (!ready) {
            return null;
        }
        String serverList = pending;
        pending = null;
        ready = false;
        busy = false;
        return new String[]{serverList};
    }

    static String fetchServerListUrl() {
        return fetchWithTimeout("http://list.example/ipsv.txt");
    }

    /**
     * Returns null on timeout, on interruption or when the download fails. The worker thread is
     * not stopped on timeout, and its late result is dropped.
     */
    public static String fetchWithTimeout(final String address) {
        final String[] resultBox = new String[1];
        final boolean[] doneFlag = new boolean[1];
        new Thread(new Runnable() {
            private final String url = address;
            private final String[] box = resultBox;
            private final boolean[] flag = doneFlag;

            public void run() {
                String text = null;
                try {
                    text = ServerList.downloadText(url);
                } catch (Throwable ex) {
                }
                // The result and the done flag are written under the box lock and then notifyAll
                // is called, pairing with the wait loop below.
                synchronized (box) {
                    box[0] = text;
                    flag[0] = true;
                    box.notifyAll();
                }
            }
        }).start();
        long deadline = System.currentTimeMillis() + 14000L;
        synchronized (resultBox) {
            // Looping covers early wakeups and recomputes the wait against a fixed 14-second
            // deadline.
            while (!doneFlag[0]) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    return null;
                }
                try {
                    resultBox.wait(remaining);
                } catch (InterruptedException ex) {
                    return null;
                }
            }
            return resultBox[0];
        }
    }

    /**
     * Any status other than 200 gives null. Every CR and LF byte is dropped, so lines run together
     * and entries must be separated by commas.
     */
    static String downloadText(String url) throws IOException {
        HttpConnection http = null;
        InputStream in = null;
        try {
            http = (HttpConnection) Connector.open(url);
            http.setRequestMethod("GET");
            if (http.getResponseCode() != 200) {
                return null;
            }
            in = ((InputConnection) http).openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int read;
            while ((read = in.read(chunk)) != -1) {
                for (int i = 0; i < read; i++) {
                    // Removing these byte values before UTF-8 decoding cannot split a multibyte
                    // character, since continuation bytes are always 0x80 or above.
                    if (chunk[i] != 10 && chunk[i] != 13) {
                        buffer.write(chunk[i]);
                    }
                }
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (http != null) {
                try {
                    ((Connection) http).close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static String applyServerList(String raw) {
        String[] nameArr;
        String[] ipArr;
        short[] onlineArr;
        byte[] serverTypeArr;
        int[] sortOrder;
        try {
            // Rows are split on commas, and each trimmed row on colons; fields after the fourth
            // are ignored, so "A:h:7:1:0" gives name A, host h, number 7 and type 1.
            String[] rows = BotActions.split(raw, ",");
            String[] nameArr2 = new String[rows.length];
            String[] ipArr2 = new String[rows.length];
            short[] onlineArr2 = new short[rows.length];
            byte[] serverTypeArr2 = new byte[rows.length];
            int[] sortOrder2 = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
                String[] fields = BotActions.split(rows[i].trim(), ":");
                // A row with fewer than four fields aborts the whole parse, and so does a third or
                // fourth field that is not numeric; the current arrays then stay untouched.
                if (fields.length < 4) {
                    throw new Exception(new StringBuffer()
                            .append("d\u00f2ng ").append(i + 1)
                            .append(" thi\u1ebfu tr\u01b0\u1eddng").toString());
                }
                nameArr2[i] = fields[0];
                ipArr2[i] = fields[1];
                onlineArr2[i] = Short.parseShort(fields[2]);
                serverTypeArr2[i] = Byte.parseByte(fields[3]);
                // Order is the identity: row i gets i.
                sortOrder2[i] = i;
            }
            // The locals are copied out only after every row has parsed, so the shared arrays are
            // replaced all at once.
            nameArr = nameArr2;
            ipArr = ipArr2;
            onlineArr = onlineArr2;
            serverTypeArr = serverTypeArr2;
            sortOrder = sortOrder2;
        } catch (Exception e) {
            return new StringBuffer()
                    .append("sai \u0111\u1ecbnh d\u1ea1ng, gi\u1eef nguy\u00ean danh s\u00e1ch c\u0169 (")
                    .append(e.getMessage()).append(")").toString();
        }
        // Name, host, number, type and order share one index, so position i describes the same
        // server in every array.
        GameMidlet.itemNames = nameArr;
        GameMidlet.itemLabels = ipArr;
        GameMidlet.itemCodes = onlineArr;
        GameMidlet.itemKinds = serverTypeArr;
        GameMidlet.itemCounts = sortOrder;
        // If saving or refreshing throws, the new arrays stay in place and the message says the
        // list changed but applying it failed.
        try {
            GameMidlet.saveItemList();
            SettingsStore.reload();
            Game.refreshScreen();
            Game.menuState.refresh();
            return null;
        } catch (Exception e) {
            return new StringBuffer()
                    .append("\u0111\u00e3 \u0111\u1ed5i \u0111\u01b0\u1ee3c danh s\u00e1ch nh\u01b0ng \u00e1p d\u1ee5ng l\u1ed7i (")
                    .append(e.getMessage()).append(")").toString();
        }
    }
}
