/*
 * Handles commands from a text box opened by a ScrollMenu. Only a command labeled Labels.confirm
 * passes the entered string to the owner's onTextEntered, but every command then puts
 * ScrollMenu.canvas back on screen in full-screen mode and sets the owner's returned flag.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

final class TextBoxCommandListener implements CommandListener {
   private final TextBox textBox;
   private ScrollMenu owner;


   TextBoxCommandListener(ScrollMenu owner, TextBox textBox) {
      this.owner = owner;
      this.textBox = textBox;
   }


   public final void commandAction(Command command, Displayable displayable) {
      if(command.getLabel().equals(Labels.confirm)) {
         owner.onTextEntered(this.textBox.getString());
      }

      Display.getDisplay(ScrollMenu.midlet).setCurrent(ScrollMenu.canvas);
      ScrollMenu.canvas.setFullScreenMode(true);
      owner.returned = true;
   }
}
