/*
 * Receives numbered events from an HttpRequest; ProgressResponseBody sends event 4 with a
 * ProgressInfo.
 */
package zalverel.http2;

public interface HttpEventCallback
{
    void onHttpEvent(HttpRequest channel, int event, Object bundle);
}
