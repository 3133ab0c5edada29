/*
 * Handles the text box opened from CharPreview. A command labelled Resources.ok passes the entered
 * text to the screen. Any command then restores the previous screen in full-screen mode and marks
 * the CharPreview active again.
 */
package bot;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

final class TextBoxCommandListener implements CommandListener {

    private CharPreview screen;
    private final TextBox txtText;

    TextBoxCommandListener(CharPreview screen, TextBox txtText) {
        this.screen = screen;
        this.txtText = txtText;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(Resources.ok)) {
            this.screen.setText(this.txtText.getString());
        }

        Display.getDisplay(CharPreview.midlet).setCurrent(CharPreview.previousScreen);
        CharPreview.previousScreen.setFullScreenMode(true);
        this.screen.active = true;
    }
}
