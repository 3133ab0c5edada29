/*
 * Handles commands from a text box opened by a ScrollMenu: the confirm command passes the entered
 * text to the owner, and every command then restores ScrollMenu.previousScreen in full-screen mode
 * and sets the owner's textInputOpen flag.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

final class TextBoxListener implements CommandListener {
	private final TextBox textBox;
	private ScrollMenu owner;

	TextBoxListener(ScrollMenu owner, TextBox textBox) {
		this.owner = owner;
		this.textBox = textBox;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getLabel().equals(Labels.confirm)) {
			this.owner.applyText(this.textBox.getString());
		}

		Display.getDisplay(ScrollMenu.midlet).setCurrent(ScrollMenu.previousScreen);
		ScrollMenu.previousScreen.setFullScreenMode(true);
		this.owner.textInputOpen = true;
	}
}
