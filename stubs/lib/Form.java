/*
 * Stand-in for the launcher library's Form: the J2ME runtime's Form under the launcher's name.
 */
package lib;

public class Form extends javax.microedition.lcdui.Form {
    public Form(String title) {
        super(title);
    }
}
