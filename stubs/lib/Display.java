/*
 * Stand-in for the launcher library's Display: hands on to the J2ME runtime's Display.
 */
package lib;

public final class Display {
    private Display() {}

    public static javax.microedition.lcdui.Display getDisplay(javax.microedition.midlet.MIDlet midlet) {
        return javax.microedition.lcdui.Display.getDisplay(midlet);
    }
}
