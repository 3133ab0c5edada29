package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's server, serving only what the app.game client's jobs need.
 *
 * It speaks the client's framing and the commands of stubs/server/PROTOCOL.md, and keeps real state in
 * memory (accounts, characters, maps and zones, monsters, drops, bags, boxes, parties, trades) that
 * the requests change. Nothing is saved: a restart brings back the seeded world.
 *
 * Usage: java -cp CLASSES server.GameServer [port]   (or -Dserver.port=N; default 14444, 0 = any
 * free port). It listens on 127.0.0.1 only and prints "listening on 127.0.0.1:PORT" once ready,
 * then one line per request. Typed commands: "who", "kick USER" (closes that client's link),
 * "kill NAME" (an online character dies: a party member to revive), "passwd USER NEWPASS" (the
 * next login of USER needs NEWPASS), "sms USER" (offers USER an SMS top-up: SMS_REQUEST).
 */
public final class GameServer {
    public static final int DEFAULT_PORT = 14444;

    private final World world = new World();
    private final ServerSocket listener;
    private int nextConnId = 1;

    public GameServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Accepts clients until the listener is closed. */
    public void serve() {
        Thread ticker = new Thread(() -> {
            while (!listener.isClosed()) {
                world.tick();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ticker");
        ticker.setDaemon(true);
        ticker.start();
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(new Conn(socket, nextConnId++), world);
                world.connected(s);
                world.log(s, "connected from " + socket.getRemoteSocketAddress());
                Thread t = new Thread(s, "client-" + s.conn.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    public void close() throws IOException {
        listener.close();
    }

    /** Runs an operator command as typed on the console (who, kick, kill, passwd, sms); returns its answer. */
    public String command(String line) {
        return world.command(line);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("server.port", DEFAULT_PORT);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        GameServer server = new GameServer(port);
        System.out.println("game server stand-in listening on 127.0.0.1:" + server.port());
        System.out.println("accounts: test1/123456 (2 characters), test2/123456 (1), test3/123456 (none), test4/123456 (1, a healer), test5/123456 (1, level 35)");
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String answer = server.world.command(line);
                    if (!answer.isEmpty()) {
                        System.out.println(answer);
                    }
                }
            } catch (IOException e) {
                // no console
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        server.serve();
    }
}
