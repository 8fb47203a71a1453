/*
 * Receives a failing request together with its throwable and returns a boolean result.
 */
package zalverel.http2;

public interface ErrorHandler {
    boolean onError(HttpRequest channel, Throwable throwable);
}
