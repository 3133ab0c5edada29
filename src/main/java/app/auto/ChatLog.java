/*
 * Stores the wrapped lines of one titled chat channel, capped at 50 entries. Both add methods
 * first check whether the view shows this log scrolled to its last line. They then append the
 * wrapped text and trim the log. The screen is refreshed only when that first check held.
 */
package app.auto;

public final class ChatLog {
   public int color;
   public String title;
   public SyncVector lines = new SyncVector();

   public ChatLog(String title, int color) {
      this.title = title;
      this.color = color;
   }

   public final void addMessage(String sender, String message) {
      boolean scrolledToEnd = false;
      // Checked before appending, because lines.size() grows below and the old last index would no
      // longer match.
      if(Game2.chatFocused && ChatTabs.current().getActiveLog() == this && Game2.chatScroll == this.lines.size() - 1) {
         scrolledToEnd = true;
      }

      // A message becomes one sender entry prefixed "c3@" plus body entries prefixed "c0", with
      // the body wrapped at 160.
      this.lines.addElement("c3@" + sender);
      SyncVector wrapped = Font.chatFont.wrapList(message, 160);

      for(int i = 0; i < wrapped.size(); ++i) {
         this.lines.addElement("c0" + wrapped.elementAt(i));
      }

      this.trimLines();
      if(scrolledToEnd) {
         Game2.getScreen().refresh();
      }
   }

   // keeps at most 50 lines, always preserving the first one
   private void trimLines() {
      // Example: 49 lines plus a sender entry and two wrapped lines makes 52, so index 1 is
      // removed twice and later lines shift down.
      while(this.lines.size() > 50) {
         this.lines.removeElementAt(1);
      }

   }

   public final void addLine(String text) {
      boolean scrolledToEnd = false;
      if(Game2.chatFocused && ChatTabs.current().getActiveLog() == this && Game2.chatScroll == this.lines.size() - 1) {
         scrolledToEnd = true;
      }

      // Unlike addMessage, these entries get no prefix and no sender entry.
      SyncVector wrapped = Font.chatFont.wrapList(text, 160);

      for(int i = 0; i < wrapped.size(); ++i) {
         this.lines.addElement(wrapped.elementAt(i));
      }

      this.trimLines();
      if(scrolledToEnd) {
         Game2.getScreen().refresh();
      }
   }
}
