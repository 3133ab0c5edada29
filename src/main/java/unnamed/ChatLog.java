/*
 * Holds the recent lines of one named chat channel in a shared vector, wrapping incoming text to a
 * width of 160. Author headers get a "c3@" prefix and message lines a "c0" prefix, while appended
 * system text is stored without a prefix. After each addition the list is cut back to 50 entries.
 * The open chat view is refreshed only if it shows this log and its selection was on the last line
 * before the addition.
 */
package unnamed;

public final class ChatLog {
    public int index;
    public String name;
    public SyncVector lines;

    public ChatLog(String name, int index) {
        this.lines = new SyncVector();
        this.name = name;
        this.index = index;
    }

    public final void addEntry(String author, String text) {
        boolean shouldRefresh = false;
        // Checked before anything is added; with 10 lines, for example, the view follows the new
        // lines only if selectedLine was 9.
        if (AnimationTable.chatOpen && ScreenManager.current().getChatLog() == this && AnimationTable.selectedLine == this.lines.size() - 1) {
            shouldRefresh = true;
        }
        this.lines.addElement("c3@" + author);
        SyncVector wrappedLines = Fonts.lineWrapper.wrap(text, 160);
        for (int i = 0; i < wrappedLines.size(); i++) {
            this.lines.addElement("c0" + wrappedLines.elementAt(i));
        }
        this.trim();
        if (shouldRefresh) {
            AnimationTable.getState().refreshChat();
        }
    }

    /**
     * Removes from index 1 rather than 0, so the first entry is never dropped; with 53 lines,
     * three removals at index 1 bring the size down to 50.
     */
    private void trim() {
        while (this.lines.size() > 50) {
            this.lines.removeElementAt(1);
        }
    }

    public final void appendText(String text) {
        boolean shouldRefresh = false;
        if (AnimationTable.chatOpen && ScreenManager.current().getChatLog() == this && AnimationTable.selectedLine == this.lines.size() - 1) {
            shouldRefresh = true;
        }
        SyncVector wrappedLines = Fonts.lineWrapper.wrap(text, 160);
        for (int i = 0; i < wrappedLines.size(); i++) {
            this.lines.addElement(wrappedLines.elementAt(i));
        }
        this.trim();
        if (shouldRefresh) {
            AnimationTable.getState().refreshChat();
        }
    }
}
