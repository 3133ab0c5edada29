package server;

/** A login and its three character slots. */
final class Account {
    static final int SLOTS = 3;
    final String user;
    /** changed by the console command passwd */
    String pass;
    final Hero[] chars = new Hero[SLOTS];
    Session online;

    Account(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }
}
