/*
 * Stand-in for the launcher library's Canvas: the J2ME runtime's Canvas under the launcher's name.
 */
package lib;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
