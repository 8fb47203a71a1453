package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's server, which can't be had: a small HTTP server on a free loopback port.
 * The app's server bases point at it through EnvConfig's custom_host setting, and every other http
 * host the app names reaches it through the HTTP proxy setting, so requests arrive in absolute
 * form. It dispatches on the request's {@code ca} parameter, else on its path, to the handlers
 * that each area registers ({@link Accounts}, ...); what no handler takes answers 404. The state
 * the handlers keep lives as long as this server.
 */
public final class AppServer {

    /** One endpoint: answers the request, or returns false to let it be 404. */
    public interface Handler {
        boolean handle(Request request) throws IOException;
    }

    /** The folder of the server's data (the catalogue's books), beside this file. */
    public static final File DATA = new File("stubs/server/data");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> byCa = new ConcurrentHashMap<>();
    private final Map<String, Handler> byPath = new ConcurrentHashMap<>();

    /**
     * The port of the last server: the app keeps its first base in final constants (e.g.
     * PluginRely.URL_BASE_PHP) as long as its classes live, which the tests' sandbox shares, so a
     * new server takes the same port when it is free.
     */
    private static int lastPort;

    private AppServer() throws IOException {
        HttpServer bound;
        try {
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
        } catch (java.net.BindException e) {
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        http = bound;
        lastPort = port();
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        Accounts.register(this);
        Books.register(this);
        Fonts.register(this);
        Updates.register(this);
        ShelfHead.register(this);
        BookLists.register(this);
        Messages.register(this);
        BookLinks.register(this);
    }

    /** Starts a server with fresh state on a free loopback port. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer();
        server.http.start();
        return server;
    }

    /** The base the app's bases point at, e.g. http://127.0.0.1:40123. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Registers the handler of a {@code ca} value (e.g. "Account.Regist"); returns the one it replaces. */
    public Handler onCa(String ca, Handler handler) {
        return byCa.put(ca, handler);
    }

    /** Registers the handler of a path (e.g. "/zybk/api/message/groups"). */
    public void onPath(String path, Handler handler) {
        byPath.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(this, exchange);
            Handler handler = request.ca() == null ? null : byCa.get(request.ca());
            if (handler == null) {
                handler = byPath.get(request.path());
            }
            if (handler == null || !handler.handle(request)) {
                request.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** A request as the handlers read it: path, {@code ca}, the query and form parameters, the body. */
    public static final class Request {
        public final AppServer server;
        public final HttpExchange exchange;
        public final URI uri;
        public final byte[] body;
        private final Map<String, String> params = new LinkedHashMap<>();

        Request(AppServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.uri = exchange.getRequestURI();
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            this.body = read(in);
            parse(uri.getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String text) {
            if (text == null) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.putIfAbsent(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    params.putIfAbsent(name, value);
                }
            }
        }

        public String path() {
            return uri.getPath();
        }

        /** The {@code ca} parameter, e.g. "Chap.Fee", or null. */
        public String ca() {
            return params.get("ca");
        }

        /** A query or form parameter, or null. */
        public String param(String name) {
            return params.get(name);
        }

        public Map<String, String> params() {
            return params;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The base of this server as the app reached it, for addresses in answers. */
        public String base() {
            return server.base();
        }

        /** Answers {@code {code, msg, body}}, the app's usual envelope. */
        public void envelope(int code, String msg, Object body) throws IOException {
            try {
                JSONObject json = new JSONObject().put("code", code).put("msg", msg);
                if (body != null) {
                    json.put("body", body);
                }
                json(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void json(JSONObject json) throws IOException {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void send(int status, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
