/*
 * Holds one chat channel's scrollback as display lines. Each message is wrapped to width 160
 * before its lines are appended, and the log is then trimmed to 50 lines. Auto-scroll is decided
 * before appending: the open chat view must show this log with its index on the last line. The
 * view is refreshed after the append.
 */
package app.game;

public final class ChatLog {
    public int channel;
	public String name;
	public SyncVector lines = new SyncVector();

	public ChatLog(String chatName, int chan) {
		this.name = chatName;
		this.channel = chan;
	}

	public final void addTaggedMessage(String tag, String msgBody) {
		boolean autoScroll = false;
		if (ActorList.chatOpen
				&& ChatTabs.getCurrent().getChannel() == this) {
			if (ActorList.chatIndex == this.lines.size() - 1) {
				autoScroll = true;
			}
		}
		// The tag gets a line of its own ahead of the body lines, and every line carries a prefix.
		this.lines.addElement("c3@" + tag);
		SyncVector wrappedLines = TextDrawer.wrapper.wrap(msgBody, 160);
		for (int i = 0; i < wrappedLines.size(); i++) {
			this.lines.addElement("c0" + wrappedLines.elementAt(i));
		}
		this.trimLines();
		if (autoScroll) {
			ActorList.getInstance().refresh();
		}
	}

	private void trimLines() {
		while (this.lines.size() > 50) {
			this.lines.removeElementAt(1);
		}
	}

	public final void addMessage(String msg) {
		boolean autoScroll = false;
		if (ActorList.chatOpen
				&& ChatTabs.getCurrent().getChannel() == this) {
			if (ActorList.chatIndex == this.lines.size() - 1) {
				autoScroll = true;
			}
		}
		SyncVector lines = TextDrawer.wrapper.wrap(msg, 160);
		for (int i = 0; i < lines.size(); i++) {
			this.lines.addElement(lines.elementAt(i));
		}
		this.trimLines();
		if (autoScroll) {
			ActorList.getInstance().refresh();
		}
	}
}
