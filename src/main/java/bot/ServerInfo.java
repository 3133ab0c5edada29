/*
 * Plain record describing one server. The constructor takes the port as a byte, so only values
 * from -128 to 127 can be passed in; they are widened into the int field.
 */
package bot;

public final class ServerInfo {
    public int port;
    public int maxPlayers;
    public int playerCount;
    public String host;
    public String displayName;
    public int flags;
    public int ping;
    
    public ServerInfo(byte p, int maxPlayers, int playerCount, String host, String displayName, int flags, int ping) {
        this.maxPlayers = maxPlayers;
        this.playerCount = playerCount;
        this.port = p;
        this.host = host;
        this.displayName = displayName;
        this.flags = flags;
        this.ping = ping;
    }
}
