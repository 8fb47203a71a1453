package zalverel.server;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Http server on the loopback address through which web views and media players read the
 * resources of the open book (or the video cache): each request goes to the HighlightStore bound
 * last. The server starts with the first bind and keeps its port.
 */
public class PlayUrlBuilder {

    public static final String HOST = "127.0.0.1";

    private static volatile PlayUrlBuilder sInstance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile HighlightStore store;
    private ServerSocket serverSocket;
    private int port;

    public static PlayUrlBuilder getInstance() {
        if (sInstance == null) {
            synchronized (PlayUrlBuilder.class) {
                if (sInstance == null) {
                    sInstance = new PlayUrlBuilder();
                }
            }
        }
        return sInstance;
    }

    /**
     * Requests are answered from store from now on. port 0 takes any free port; it counts only
     * for the first bind, which starts the server.
     */
    public synchronized void bind(HighlightStore store, int port) {
        this.store = store;
        if (serverSocket == null) {
            start(port);
        }
    }

    /** True once the server listens. */
    public synchronized boolean isEnabled() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /** "http://127.0.0.1:port", without a closing slash. */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + port;
    }

    private void start(int wantedPort) {
        try {
            serverSocket = new ServerSocket(wantedPort, 16, InetAddress.getByName(HOST));
            port = serverSocket.getLocalPort();
        } catch (IOException e) {
            LOG.e(e);
            serverSocket = null;
            return;
        }
        final ServerSocket socket = serverSocket;
        Thread acceptThread = new Thread("PlayUrlBuilder") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        LOG.e(e);
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            String range = null;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring("range:".length()).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            HighlightStore current = store;
            if (parts.length < 2 || current == null || !current.isOpen()) {
                ResourceStreamUtils.writeNotFound(out, parts.length < 2 ? "" : parts[1]);
                return;
            }
            int start = -1;
            int end = -1;
            // "bytes=100-199" asks for bytes 100 to 199; end is passed as 200. An open end ("100-")
            // reads to the end of the resource.
            if (range != null && range.startsWith("bytes=") && current.isRangeSupported()) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                try {
                    start = Integer.parseInt(bounds[0].trim());
                    end = bounds.length > 1 && bounds[1].trim().length() > 0
                            ? Integer.parseInt(bounds[1].trim()) + 1 : Integer.MAX_VALUE;
                } catch (NumberFormatException e) {
                    start = -1;
                    end = -1;
                }
            }
            current.writeResource(out, parts[1], start, end);
            out.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
