/*
 * Stand-in for the launcher library's TextBox: the J2ME runtime's TextBox under the launcher's name.
 */
package lib;

public class TextBox extends javax.microedition.lcdui.TextBox {
    public TextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }
}
