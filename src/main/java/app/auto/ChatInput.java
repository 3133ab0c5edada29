/*
 * Keeps one shared chat entry box that is drawn only while active, with two buttons that raise
 * events 8000 and 8001 back into handleEvent. open and setText store a pending text and switch the
 * right button label to ENTER. Event 8000 passes the typed text and the pending text to the owning
 * Game2 and clears the box. Event 8001 deletes a character and, once the box is empty, deactivates
 * it and tells the owner.
 */
package app.auto;

public final class ChatInput implements Listener {
   private static ChatInput instance;
   public InputScreen input;
   public boolean active;
   public Game2 owner;
   private long lastSendTime;
   public Button sendTimer;
   public Button blinkTimer;
   public Button pendingTimer;
   public String pendingText;

   /**
    * Creates the instance on the first call and returns that same object afterwards.
    */
   public static ChatInput getInstance() {
      return instance == null?(instance = new ChatInput()):instance;
   }

   protected ChatInput() {
      this.active = false;
      this.lastSendTime = 0L;
      this.sendTimer = new Button(Labels.SEND, this, 8000, null, 1, Game.screenHeight - GameScreen.buttonHeight + 1);
      this.blinkTimer = new Button(Labels.BACK, this, 8001, null, Game.screenWidth - 53, Game.screenHeight - GameScreen.buttonHeight + 1);
      this.pendingTimer = null;
      this.input = new InputScreen();
      this.input.name = "chat";
      this.input.maxLength = 16;
      this.input.x = AppHost.display.getWidth() - 32;
      this.input.y = GameScreen.barHeight + 2;
      this.input.visible = true;
      this.input.setWidth(40);
   }

   public final void open(int key, Game2 owner, String text) {
      this.blinkTimer.label = Labels.ENTER;
      this.pendingText = text;
      // The key is applied first so that the emptiness check sees the text after it; owner and
      // active are set only if something is left and no overlay is up, and the box text is
      // replaced by text in every case.
      this.input.handleInput(key);
      if(!this.input.getText().equals("") && Game.overlay == null) {
         this.owner = owner;
         this.active = true;
      }

      this.input.text = text;
   }

   public final void setText(String text) {
      this.blinkTimer.label = Labels.ENTER;
      this.pendingText = text;
      if(Game.overlay == null) {
         this.active = true;
         // active turns on without Game.inputActive; only reopening the input depends on it.
         if(Game.inputActive) {
            this.input.open();
         }
      }

      this.input.text = text;
   }

   public final void draw(Graphics g) {
      if(this.active) {
         this.input.draw(g);
      }

   }

   public final void handleEvent(int eventId, Object data) {
      switch(eventId) {
      case 8000:
         if(this.owner != null) {
            long now;
            // at most one message per second
            if((now = System.currentTimeMillis()) - this.lastSendTime < 1000L) {
               return;
            }

            this.lastSendTime = now;
            this.owner.sendChat(this.input.getText(), this.pendingText);
            this.input.setText("");
            this.blinkTimer.label = Labels.ENTER;
         }
         break;
      case 8001:
         this.input.deleteChar();
         // The box closes only when this deletion empties it; owner stays null until open accepts
         // text, hence the guard.
         if(this.input.getText().equals("")) {
            this.active = false;
            if(this.owner != null) {
               this.owner.onChatClosed();
            }
         }
         break;
      default:
         break;
      }

   }
}
