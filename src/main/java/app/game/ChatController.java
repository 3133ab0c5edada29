/*
 * Keeps one shared chat input box with a send button and a delete button, which both report back
 * through onAction as events 8000 and 8001. activate opens the box for a recipient when no overlay
 * is up, and draw shows it only while active is set. A send passes the text and recipient to owner
 * at most once per second, then clears the box. Deleting closes chat once the box is empty.
 */
package app.game;

public final class ChatController implements Listener {
	private long lastSendTime;
	private static ChatController instance;
	public ScrollMenu input;
	public boolean active;
	public ActorList owner;
	public MenuItem deleteButton;
	public MenuItem centerButton;
	public MenuItem sendButton;
	public String recipient;

	/**
	 * Both buttons sit on the bottom row: send at x=1 and delete 53 pixels in from the right edge.
	 * Each takes this as listener, with ids that match the cases in onAction.
	 */
	protected ChatController() {
		this.active = false;
		this.lastSendTime = 0;
		this.sendButton = new MenuItem(Labels.at, this,
				8000, null, 1, GameCanvas.screenHeight
						- LayoutMetrics.buttonHeight + 1);
		this.deleteButton = new MenuItem(Labels.T, this, 8001,
				null, GameCanvas.screenWidth - 53, GameCanvas.screenHeight
						- LayoutMetrics.buttonHeight + 1);
		this.centerButton = null;
		this.input = new ScrollMenu();
		this.input.tag = "chat";
		this.input.rowHeight = 16;
		this.input.width = GameScreen.screen.getWidth() - 32;
		this.input.top = LayoutMetrics.menuBarHeight + 2;
		this.input.multiline = true;
		this.input.setMaxLength(40);
	}

	/**
	 * Builds the instance on the first call only, so input text, owner and the send timestamp
	 * carry over between chat sessions.
	 */
	public static ChatController getInstance() {
		if (ChatController.instance == null) {
			ChatController.instance = new ChatController();
		}
		return ChatController.instance;
	}

	/**
	 * Sets owner and active only when the box already holds text and no overlay is shown.
	 * Otherwise only the mode, recipient and hint change.
	 */
	public final void activate(int inputMode, ActorList owner, String recipient) {
		this.deleteButton.textId = Labels.E;
		this.recipient = recipient;
		this.input.setMode(inputMode);
		if (!this.input.getText().equals("")) {
			if (GameCanvas.overlay == null) {
				this.owner = owner;
				this.active = true;
			}
		}
		this.input.hint = recipient;
	}

	/**
	 * This overload never sets owner, so a send does nothing unless an earlier call set one.
	 */
	public final void activate(String recipient) {
		this.deleteButton.textId = Labels.E;
		this.recipient = recipient;
		if (GameCanvas.overlay == null) {
			this.active = true;
			if (GameCanvas.showInput) {
				this.input.show();
			}
		}
		this.input.hint = recipient;
	}

	public final void draw(GraphicsCanvas g) {
		if (this.active) {
			this.input.draw(g);
		}
	}

	public final void onAction(int eventId, Object data) {
		switch (eventId) {
		case 8000: {
			if (this.owner != null) {
				long now = System.currentTimeMillis();
				// chan gui nhieu tin nhan
				if (now - this.lastSendTime < 1000) {
					return;
				}
				// The timestamp moves only on a real send. Presses at 0 and 600 ms send once; a
				// press at 1000 ms sends again.
				this.lastSendTime = now;
				this.owner.sendMessage(this.input.getText(), this.recipient);
				this.input.setText("");
				this.deleteButton.textId = Labels.E;
				break;
			}
			break;
		}
		case 8001: {
			// Deleting only closes chat once the input becomes empty. onChatClosed is then called
			// on owner when one is set.
			this.input.deleteChar();
			if (!this.input.getText().equals("")) {
				return;
			}
			this.active = false;
			if (this.owner != null) {
				this.owner.onChatClosed();
			}
		}
		default:
			break;
		}
	}
}
