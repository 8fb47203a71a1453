/*
 * Extends HttpRequest into a request that carries a tag, a timeout and a slot for its Result,
 * which setResponse fills and waitForResponse blocks on. Both methods synchronize on the request,
 * so the notify in setResponse wakes a thread parked in wait. The static factories mirror
 * HttpRequest's, one per HTTP method, but return AsyncRequest so chained setters keep the subtype.
 */
package zalverel.http;

import org.json.JSONObject;

public class AsyncRequest extends HttpRequest {

  public String tag;
  public Result response;
  /**
   * Only read back through getTimeout; waitForResponse takes its own timeout argument instead of
   * this field.
   */
  public long timeout;

  public AsyncRequest(String tag, String method, String url) {
    super(method, url);
    this.tag = tag;
  }

  public AsyncRequest setTag(String tag) {
    this.tag = tag;
    return this;
  }

  public static AsyncRequest optionsAsync(String tag, String url) {
    return new AsyncRequest(tag, "OPTIONS", url);
  }

  public static AsyncRequest headAsync(String tag, String url) {
    return new AsyncRequest(tag, "HEAD", url);
  }

  public static AsyncRequest deleteAsync(String tag, String url) {
    return new AsyncRequest(tag, "DELETE", url);
  }

  public static AsyncRequest getAsync(String tag, String url) {
    return new AsyncRequest(tag, "GET", url);
  }

  public static AsyncRequest postAsync(String tag, String url) {
    return new AsyncRequest(tag, "POST", url);
  }

  public static AsyncRequest putAsync(String tag, String url) {
    return new AsyncRequest(tag, "PUT", url);
  }

  public static AsyncRequest patchAsync(String tag, String url) {
    return new AsyncRequest(tag, "PATCH", url);
  }

  public AsyncRequest setTimeout(long timeout) {
    this.timeout = timeout;
    return this;
  }

  /**
   * Calling execute on this type always throws UnsupportedOperationException, so the synchronous
   * JSON path of HttpRequest is unavailable here.
   */
  @Override
  public JSONObject execute() {
    throw new UnsupportedOperationException("u kidding!");
  }

  public synchronized void setResponse(Result response) {
    this.response = response;
    // wait and notify both require holding this object's monitor, which the synchronized modifiers
    // on both methods provide.
    notify();
  }

  public Result getResponse() {
    return response;
  }

  public String getTag() {
    return tag;
  }

  public long getTimeout() {
    return timeout;
  }

  // Blocks until a response is set or the timeout (ms) has elapsed.
  public synchronized Result waitForResponse(long timeout) {
    // Remaining time is measured from the start so early wakeups don't stretch the total: with
    // timeout 1000, a wakeup after 300 ms leaves rest 700 and waits again.
    long past = System.currentTimeMillis();
    long rest = timeout;
    while (response == null) {
      try {
        // A timeout of 0 makes wait(0) block with no time limit until notified.
        wait(rest);
      } catch (InterruptedException e) {
        break;
      }
      rest = timeout - (System.currentTimeMillis() - past);
      if (rest <= 0) {
        break;
      }
    }
    // Null means no response arrived within the limit or the wait was interrupted.
    return response;
  }
}
