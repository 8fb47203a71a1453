package zalverel.wifi;

import com.torbedor.iReader.tools.LOG;

import app.httpserver.BooksListHandler;
import app.httpserver.DoActionHandler;
import app.httpserver.HttpExchange;
import app.httpserver.RequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands each request of the Wi-Fi transfer server to the first handler that takes its target
 * (path and query): the transfer actions (?doAction=...) and the book list (?action=getBooksList).
 * A request no handler takes is answered 404.
 */
public class HttpRouter {

    public final List<RequestHandler> handlers = new ArrayList<>();

    public HttpRouter() {
        handlers.add(new DoActionHandler());
        handlers.add(new BooksListHandler());
    }

    public void route(HttpExchange exchange) throws IOException {
        String target = exchange.getRequest() == null ? "" : exchange.getRequest().getUri();
        for (RequestHandler handler : handlers) {
            if (handler.canHandle(target)) {
                try {
                    handler.handle(target, exchange);
                } catch (Exception e) {
                    LOG.e(e);
                }
                return;
            }
        }
        OutputStream out = exchange.getOutputStream();
        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
        out.flush();
    }
}
