/*
 * Stand-in for the launcher library's MIDlet class (the launcher that ran several copies of
 * the client side by side cannot be had). It adds nothing: the J2ME runtime's MIDlet does the work.
 */
package lib;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
