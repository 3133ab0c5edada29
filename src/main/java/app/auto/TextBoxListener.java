/*
 * Handles a command chosen on a native TextBox. The box's text reaches the owning InputScreen only
 * when the command label equals the OK label, and every command restores the full-screen game
 * canvas and sets owner.returned.
 */
package app.auto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

final class TextBoxListener implements CommandListener {
    private InputScreen owner;
    private final TextBox textBox;

    TextBoxListener(InputScreen owner, TextBox textBox) {
        this.owner = owner;
        this.textBox = textBox;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd.getLabel().equals(Labels.okLabel))
            owner.onInput(textBox.getString());
        Display.getDisplay(InputScreen.midlet).setCurrent(InputScreen.canvas);
        InputScreen.canvas.setFullScreenMode(true);
        owner.returned = true;
    }
}
