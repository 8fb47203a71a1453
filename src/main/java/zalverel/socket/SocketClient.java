/*
 * Client end of the connection. connect opens the socket on a pool thread and starts a
 * ClientWriter and a ClientReader on it, then greets the server with ENTER shortly after. send
 * forwards to the writer once it exists, and sending CLIENT_EXIT also shuts the pool down.
 */
package zalverel.socket;

import android.os.Handler;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient implements Channel {

    public String host;

    public int port;

    public ClientWriter writer;

    public ClientReader reader;

    public ExecutorService executor;

    public Handler handler;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
        executor = Executors.newFixedThreadPool(10);
        // The no-argument Handler binds to the constructing thread's Looper, so this object has to
        // be built on a thread that has one.
        handler = new Handler();
    }

    public void connect() {
        executor.submit(new ConnectTask());
        // Sent after 100 ms, and only if ConnectTask has set writer by then; a slower connect
        // skips the greeting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (writer != null) {
                    writer.send(SocketMessages.ENTER);
                }
            }
        }, 100);
    }

    public void disconnect() {
        send(SocketMessages.CLIENT_EXIT);
    }

    @Override
    public void send(String message) {
        // Before the connection is made, writer is null and the message is dropped.
        if (writer != null) {
            writer.send(message);
            if (SocketMessages.CLIENT_EXIT.equals(message)) {
                // shutdown refuses new tasks but lets the writer that is already running send the
                // queued exit.
                shutDown();
            }
        }
    }

    @Override
    public void shutDown() {
        executor.shutdown();
    }

    public class ConnectTask implements Runnable {

        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket(host, port);
            } catch (IOException e) {
                LOG.e(e);
                // On failure writer stays null, so later send calls do nothing.
                return;
            }
            writer = new ClientWriter(socket);
            reader = new ClientReader(socket, writer, SocketClient.this);
            executor.submit(writer);
            executor.submit(reader);
        }
    }
}
