/*
 * Command handler for a text box that collects a name. The OK command passes the typed text to the
 * screen's submit; every command then restores the previously shown display full screen and marks
 * the screen finished.
 */
package game.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

final class NameInputListener implements CommandListener {
    private Cursor screen;
    private final TextBox textBox;

    NameInputListener(Cursor screen, TextBox textBox) {
        this.screen = screen;
        this.textBox = textBox;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The command is identified by comparing its label with the resource string, not by
        // command identity.
        if (command.getLabel().equals(Resources.okLabel)) {
            this.screen.submit(this.textBox.getString());
        }
        // Runs for every command, including cancel, so the game display always comes back.
        Display.getDisplay(Cursor.midlet).setCurrent(Cursor.lastDisplayable);
        Cursor.lastDisplayable.setFullScreenMode(true);
        this.screen.finished = true;
    }
}
