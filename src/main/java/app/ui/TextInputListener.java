/*
 * Returns from the text box to the menu canvas. Every command restores the canvas in full-screen
 * mode and flags a repaint, and only the OK command passes the entered text to the owner's
 * applyText.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

/**
 * CommandListener for text input box.
 */
final class TextInputListener implements CommandListener {
    private ScrollMenu owner;
    private final TextBox textBox;

    TextInputListener(ScrollMenu owner, TextBox textBox) {
        this.owner = owner;
        this.textBox = textBox;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getLabel().equals(Labels.okLabel)) {
            owner.applyText(textBox.getString());
        }
        Display.getDisplay(ScrollMenu.midlet).setCurrent(ScrollMenu.canvas);
        ScrollMenu.canvas.setFullScreenMode(true);
        owner.repaintNeeded = true;
    }

}
