/*
 * Stand-in for the launcher library's Connector: hands on to the J2ME runtime's Connector.
 */
package lib;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Connector {

    private Connector() {}

    public static Connection open(String name) throws IOException {
        return javax.microedition.io.Connector.open(name);
    }

    public static Connection open(String name, int mode) throws IOException {
        return javax.microedition.io.Connector.open(name, mode);
    }
}
