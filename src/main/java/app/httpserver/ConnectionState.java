package app.httpserver;

/**
 * Whether a connection of the Wi-Fi transfer server has been closed by either side.
 */
public interface ConnectionState {

    boolean isClosed();
}
