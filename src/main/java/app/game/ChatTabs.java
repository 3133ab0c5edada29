package app.game;

/**
 * The chat tabs: one ChatLog per channel (0 map, 1 private, 2 world, 3 system, as the server
 * sends them), created when the channel first has a message. channel is the ChatLog whose tab is
 * open (ChatLog scrolls along with new lines only on the open tab); the first tab made is opened.
 */
public final class ChatTabs {
    private static final String[] NAMES = {"Khu vực", "Riêng", "Thế giới", "Hệ thống"};
    private static final ChatTabs current = new ChatTabs();
    private static final SyncVector logs = new SyncVector();

    public ChatLog channel;

    public static ChatTabs getCurrent() {
        return current;
    }

    public ChatLog getChannel() {
        return this.channel;
    }

    /** Adds a message from a player (or the server) to its channel's log. */
    public static void addMessage(int channel, String from, String text) {
        logFor(channel).addTaggedMessage(from, text);
    }

    /** Opens the tab `step` places after the open one (negative: before), wrapping around. */
    public static synchronized void next(int step) {
        int n = logs.size();
        if (n == 0) {
            return;
        }
        int i = logs.indexOf(current.channel);
        current.channel = (ChatLog) logs.elementAt(((i + step) % n + n) % n);
    }

    /** The log of a channel, made on first use. */
    public static synchronized ChatLog logFor(int channel) {
        for (int i = 0; i < logs.size(); i++) {
            ChatLog log = (ChatLog) logs.elementAt(i);
            if (log.channel == channel) {
                return log;
            }
        }
        String name = channel >= 0 && channel < NAMES.length ? NAMES[channel] : "Kênh " + channel;
        ChatLog log = new ChatLog(name, channel);
        logs.addElement(log);
        if (current.channel == null) {
            current.channel = log;
        }
        return log;
    }
}
