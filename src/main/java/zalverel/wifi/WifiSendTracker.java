package zalverel.wifi;

import com.torbedor.iReader.tools.LOG;

import app.httpserver.HttpExchange;
import app.httpserver.HttpHeaders;
import app.httpserver.HttpRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Wi-Fi transfer server the transfer page shows the address of (port 10123 on the phone's
 * Wi-Fi address): a computer or phone on the same network sends books to it and asks it for the
 * book list. Each connection carries one request, which HttpRouter hands to its handler.
 */
public class WifiSendTracker {

    public static final int PORT = 10123;
    public static final int SOCKET_TIMEOUT = 15000;

    private static WifiSendTracker instance;

    private final HttpRouter router = new HttpRouter();
    private ServerSocket serverSocket;
    private ExecutorService executor;

    public static synchronized WifiSendTracker getInstance() {
        if (instance == null) {
            instance = new WifiSendTracker();
        }
        return instance;
    }

    public synchronized boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /** Starts listening; does nothing while already running. */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        final ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            LOG.e(e);
            return;
        }
        serverSocket = server;
        executor = Executors.newCachedThreadPool();
        final ExecutorService workers = executor;
        Thread acceptThread = new Thread("WifiSendServer") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Stops listening; requests already being served finish. */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.e(e);
            }
            serverSocket = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    private void serve(Socket socket) {
        HttpExchange exchange = new HttpExchange();
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT);
            InputStream in = socket.getInputStream();
            exchange.setSocket(socket);
            exchange.setInputStream(in);
            exchange.setOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            exchange.setRequest(new HttpRequest(readLine(in)));
            HttpHeaders headers = new HttpHeaders();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            exchange.setRequestHeaders(headers);
            exchange.setResponseHeaders(new HttpHeaders());
            exchange.setRouter(router);
            router.route(exchange);
            exchange.getOutputStream().flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            exchange.close();
        }
    }

    /**
     * One header line without its CRLF, read byte by byte so the body stays in the stream; null
     * at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, "UTF-8");
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }
}
