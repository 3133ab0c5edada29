package server;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Random;

/** One connected client: does the key exchange, then hands every frame to the world. */
final class Session implements Runnable {
    private static final Random RANDOM = new Random();

    final Conn conn;
    final World world;
    Account account;
    Hero hero;

    Session(Conn conn, World world) {
        this.conn = conn;
        this.world = world;
    }

    public void run() {
        try {
            conn.handshake(RANDOM);
            conn.startWriter();
            world.log(this, "key sent");
            Msg m;
            while ((m = conn.read()) != null) {
                world.handle(this, m);
            }
        } catch (EOFException | SocketException e) {
            // client went away
        } catch (IOException e) {
            world.log(this, "link error: " + e.getMessage());
        } finally {
            world.disconnect(this);
            conn.close();
        }
    }

    void send(int cmd, byte[] body) {
        conn.send(cmd, body);
    }

    String tag() {
        StringBuilder b = new StringBuilder("#").append(conn.id);
        if (account != null) {
            b.append(' ').append(account.user);
        }
        if (hero != null) {
            b.append('/').append(hero.name);
        }
        return b.toString();
    }
}
