package server;

/** The server stand-in's accounts: visitor registration (see {@link AppServer}). */
final class Accounts {

    private Accounts() {
    }

    static void register(AppServer server) {
    }
}
