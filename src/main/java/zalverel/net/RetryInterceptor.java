/*
 * OkHttp interceptor that repeats chain.proceed after an IOException, up to context.maxRetries
 * attempts in total, with 300 ms between attempts. It gives up at once if the call was cancelled.
 * The first failure sets bit 0x10 of context.flags. When the attempts run out, error details from
 * HttpUtils.fillErrorInfo are stored on the context and the exception is rethrown. Like
 * RedirectInterceptor, it first copies host, path and scheme from the URL into the HttpRequest2
 * tag.
 */
package zalverel.net;

import com.torbedor.net.HttpUtils;

import zalverel.http2.HttpRequest2;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpRequest2 context = (HttpRequest2) request.tag();
        if (request.url() != null) {
            context.charset = request.url().host();
            context.contentType = request.url().encodedPath();
            context.method = request.url().scheme();
        }

        Response response = null;
        boolean retrying = true;
        int retryCount = 0;

        // With maxRetries 3, two failures each sleep and loop, and a third failure raises
        // retryCount to 3 and throws. If maxRetries is 0 or less, no attempt is made and null is
        // returned.
        while (retrying && retryCount < context.maxRetries) {
            try {
                response = chain.proceed(request);
                retrying = false;
            } catch (IOException e) {
                boolean cancelled = false;
                try {
                    // If the cancellation check itself throws, the call is treated as not
                    // cancelled.
                    cancelled = chain.call().isCanceled();
                } catch (Throwable t) {

                }

                if (cancelled) {
                    throw e;
                }

                if (retryCount == 0) {
                    context.flags |= 0x10;
                }
                retryCount++;
                if (retryCount < context.maxRetries) {
                    try {
                        // Catching an interruption clears the thread's interrupt status, and the
                        // loop still retries.
                        Thread.sleep(300);
                        HttpUtils.printLog(context.bytesSent, false, "Retry: " + retryCount);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    retrying = true;
                    continue;
                } else {
                    JSONObject errorJson = new JSONObject();
                    HttpUtils.fillErrorInfo(e, errorJson);
                    // The detail text goes to both userAgent and exceptionMessage, and the error
                    // name goes to referer.
                    context.userAgent = errorJson.optString("error_detail");
                    context.referer = errorJson.optString("error_name");
                    context.exceptionMessage = errorJson.optString("error_detail");

                    throw e;
                }
            } catch (NoSuchElementException e) {
                // Only the message is carried over; the original exception is not attached as the
                // cause.
                throw new IOException(e.getMessage());
            }
        }
        return response;
    }
}
