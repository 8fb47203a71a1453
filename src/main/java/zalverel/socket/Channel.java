/*
 * Minimal contract shared by SocketClient and SocketServer: send a message, or shut down.
 */
package zalverel.socket;

public interface Channel {

    void send(String message);

    void shutDown();
}
