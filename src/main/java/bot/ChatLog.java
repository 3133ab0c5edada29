/*
 * Keeps one chat channel's lines, word-wrapped at width 160 and capped at 50 entries. It scrolls
 * the panel to the end only when the reader was already on the last line.
 */
package bot;

public final class ChatLog {
    public int id;

    public String title;

    public SyncVector lines;

    public ChatLog(String title, int id) {
        this.lines = new SyncVector();
        this.title = title;
        this.id = id;
    }

    public final void addMessage(String tag, String text) {
        boolean wasAtEnd = false;
        // Checked before adding, so scrolling follows new text only when this log is shown and
        // focused with its last line selected.
        if (GameCanvas.chatFocused && ChatManager.current().getLog() == this && GameCanvas.selectedLine == this.lines.size() - 1) {
            wasAtEnd = true;
        }

        // A message adds a tagged header line, then body lines prefixed with "c0"; addText adds
        // its lines without a prefix.
        this.lines.addElement(new StringBuffer().append("c3@").append(tag).toString());
        SyncVector wrapped = Font.wordWrapper.wrap(text, 160);

        int i;
        for (i = 0; i < wrapped.size(); i++) {
            this.lines.addElement(new StringBuffer().append("c0").append(wrapped.elementAt(i)).toString());
        }

        this.trimHistory();
        if (wasAtEnd) {
            GameCanvas.getChatPanel().scrollToEnd();
        }
    }

    private void trimHistory() {
        // Removes from index 1, so element 0 always stays. For example, 50 lines plus 3 new ones
        // drop entries 1 to 3.
        while (this.lines.size() > 50) {
            this.lines.removeElementAt(1);
        }
    }

    public final void addText(String text) {
        boolean wasAtEnd = false;
        if (GameCanvas.chatFocused && ChatManager.current().getLog() == this && GameCanvas.selectedLine == this.lines.size() - 1) {
            wasAtEnd = true;
        }

        SyncVector wrapped = Font.wordWrapper.wrap(text, 160);

        for (int i = 0; i < wrapped.size(); i++) {
            this.lines.addElement(wrapped.elementAt(i));
        }

        this.trimHistory();
        if (wasAtEnd) {
            GameCanvas.getChatPanel().scrollToEnd();
        }
    }
}
