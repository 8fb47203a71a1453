/*
 * Server end of the connection. start runs an accept loop on a pool thread, giving each connection
 * its own ClientReader and ClientWriter and keeping the writers keyed by peer address. send
 * broadcasts one message to every stored writer. SERVER_EXIT starts a two-stage shutdown: new
 * tasks are refused at once, and 500 ms later every writer is stopped, the map is cleared and the
 * listening socket is closed.
 */
package zalverel.socket;

import android.os.Handler;

import com.torbedor.iReader.tools.LOG;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer implements Channel {

    public int port;

    public volatile ServerSocket serverSocket;

    public volatile boolean stopped;

    /**
     * Keyed by the peer's address string, so a second connection from the same host replaces the
     * earlier writer in the map.
     */
    public ConcurrentHashMap<String, ClientWriter> clients = new ConcurrentHashMap<>();

    public ExecutorService executor;

    public Handler handler;

    public SocketServer(int port) {
        this.port = port;
        executor = Executors.newFixedThreadPool(10);
        handler = new Handler();
    }

    public void start() {
        executor.submit(new AcceptTask());
    }

    public void stop() {
        send(SocketMessages.SERVER_EXIT);
    }

    @Override
    public void send(String message) {
        for (ClientWriter writer : clients.values()) {
            writer.send(message);
        }

        if (SocketMessages.SERVER_EXIT.equals(message)) {
            shutDown();
            // Give the exit message time to go out before closing everything
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (ClientWriter writer : clients.values()) {
                            writer.stop();
                        }
                        clients.clear();
                        serverSocket.close();
                        executor.shutdown();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void shutDown() {
        // MessageHandler calls this too when a peer's exit frame is handled; the flag is only read
        // between accept calls.
        stopped = true;
        executor.shutdown();
    }

    public class AcceptTask implements Runnable {

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(port);
                // After executor.shutdown, submitting a new connection's tasks throws, which is
                // caught below and also ends the loop.
                while (!stopped) {
                    Socket socket = serverSocket.accept();
                    ClientWriter writer = new ClientWriter(socket);
                    ClientReader reader = new ClientReader(socket, writer, SocketServer.this);
                    executor.submit(reader);
                    executor.submit(writer);
                    // Added only after both tasks are submitted, so a broadcast reaches only
                    // writers whose threads have been queued.
                    clients.put(socket.getInetAddress().toString(), writer);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
