/*
 * Keeps one shared chat input bar. show opens it, either by typing a key into it or by opening the
 * native editor, and paint draws it only while active. Its two soft keys call onMessage with ids
 * 8000 and 8001: 8000 sends the typed text and the stored title to the owning GameState's
 * sendChat, and 8001 deletes one character and closes the chat once the field is empty.
 */
package app.ui;

public final class ChatPanel implements Listener {
   private static ChatPanel instance;
   public ScrollMenu input;
   public boolean active = false;
   public GameState owner;
   private long lastSendTime = 0L;
   /**
    * Left soft key; its id 8000 selects the send branch in onMessage.
    */
   public SmsCallback sendTimer = new SmsCallback(Labels.send, this, 8000, (Object)null, 1, Game.screenHeight - Screen.softKeyHeight + 1);
   /**
    * Right soft key placed 53 pixels from the right edge; id 8001 selects delete, and show
    * relabels it from close to delete.
    */
   public SmsCallback pollTimer = new SmsCallback(Labels.close, this, 8001, (Object)null, Game.screenWidth - 53, Game.screenHeight - Screen.softKeyHeight + 1);
   public SmsCallback spareTimer = null;
   public String text;

   public static ChatPanel getInstance() {
      return instance == null?(instance = new ChatPanel()):instance;
   }

   protected ChatPanel() {
      this.input = new ScrollMenu();
      this.input.name = "chat";
      this.input.x = 16;
      this.input.width = MainMenu.instance.getWidth() - 32;
      this.input.height = Screen.rowHeight + 2;
      this.input.enabled = true;
      this.input.setMaxLength(40);
   }

   public final void show(int key, GameState state, String title) {
      this.pollTimer.label = Labels.delete;
      this.text = title;
      this.input.keyPressed(key);
      // The key is typed first, so the bar opens only when that key produced text and no dialog is
      // up; owner is set only in this variant.
      if(!this.input.getText().equals("") && Game.activeDialog == null) {
         this.owner = state;
         this.active = true;
      }

      this.input.title = title;
   }

   public final void show(String title) {
      this.pollTimer.label = Labels.delete;
      this.text = title;
      if(Game.activeDialog == null) {
         this.active = true;
         if(Game.nativeInput) {
            this.input.openNativeEditor();
         }
      }

      this.input.title = title;
   }

   public final void paint(Painter g) {
      if(this.active) {
         this.input.paint(g);
      }

   }

   public final void onMessage(int id, Object data) {
      switch(id) {
      case 8000:
         if(this.owner != null) {
            // At most one message per second.
            long now;
            // Example: after a send at 5000 ms, a press at 5600 is dropped and one at 6000 goes
            // through; dropped presses leave lastSendTime unchanged.
            if((now = System.currentTimeMillis()) - this.lastSendTime < 1000L) {
               return;
            }

            this.lastSendTime = now;
            this.owner.sendChat(this.input.getText(), this.text);
            this.input.setText("");
            this.pollTimer.label = Labels.delete;
         }
         break;
      case 8001:
         this.input.deleteChar();
         // Deleting the last character both hides the bar and tells the owner to close the chat.
         if(this.input.getText().equals("")) {
            this.active = false;
            if(this.owner != null) {
               this.owner.closeChat();
            }
         }
      }

   }
}
