/*
 * Contract for a route: canHandle tests the raw request path, and handle writes the complete
 * response to the exchange for a path it accepted.
 */
package app.httpserver;

public interface RequestHandler {
    boolean canHandle(String path);

    void handle(String path, HttpExchange exchange) throws Exception;
}
