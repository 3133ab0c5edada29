package app.ui;

public final class ChatLog {
   public int index;
   public String title;
   public SyncVector lines = new SyncVector();

   public ChatLog(String title, int index) {
      this.title = title;
      this.index = index;
   }

   public final void addLine(String sender, String message) {
      // Keep the view at the newest line if it was already showing the end.
      boolean follow = false;
      // Checked before appending, because the size changes afterwards.
      if(GameState.chatVisible && ChatManager.getInstance().getActiveLog() == this && GameState.chatScrollIndex == this.lines.size() - 1) {
         follow = true;
      }

      this.lines.addElement("c3@" + sender);
      // Message lines get a "c0" prefix under a "c3@" sender line. Text from addText is stored
      // without a prefix.
      SyncVector wrapped = Fonts.chatFont.wrapLines(message, 160);

      for(int i = 0; i < wrapped.size(); ++i) {
         String line = "c0" + wrapped.elementAt(i);
         this.lines.addElement(line);
      }

      // Runs before the scroll, so the scroll sees the trimmed size.
      this.trim();
      if(follow) {
         GameState.getInstance().scrollChatToEnd();
      }
   }

   // Drops the oldest lines after the first one until at most 50 remain.
   private void trim() {
      // Element 0 is never removed; with 53 lines, what were indexes 1 to 3 go.
      for(; this.lines.size() > 50; this.lines.removeElementAt(1)) {
         ;
      }

   }

   public final void addText(String text) {
      boolean follow = false;
      if(GameState.chatVisible && ChatManager.getInstance().getActiveLog() == this && GameState.chatScrollIndex == this.lines.size() - 1) {
         follow = true;
      }

      SyncVector wrapped = Fonts.chatFont.wrapLines(text, 160);

      for(int i = 0; i < wrapped.size(); ++i) {
         this.lines.addElement(wrapped.elementAt(i));
      }

      this.trim();
      if(follow) {
         GameState.getInstance().scrollChatToEnd();
      }
   }
}
