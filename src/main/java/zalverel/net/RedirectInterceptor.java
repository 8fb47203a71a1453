/*
 * OkHttp interceptor that forwards the request and then records URL parts into the HttpRequest2
 * carried as the request tag. It sets bit 8 of flags when ready is true. For a 300–303 status it
 * stores the code, passes the context to HttpUtils.handleRedirect and then resets it. The response
 * is returned unchanged.
 */
package zalverel.net;

import com.torbedor.net.HttpUtils;

import zalverel.http2.HttpRequest2;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // The tag must be an HttpRequest2; any other object fails the cast, and a null tag fails
        // at the first field write.
        HttpRequest2 context = (HttpRequest2) request.tag();
        if (request.url() != null) {
            // Host goes into charset, encoded path into contentType and scheme into method, using
            // the fields as named.
            context.charset = request.url().host();
            context.contentType = request.url().encodedPath();
            context.method = request.url().scheme();
        }
        if (context.ready) {
            context.flags |= 8;
        }

        int code = response.code();
        switch (code) {
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                // A 302, for example, stores 302 in retryCount; 307 and 308 fall to default and
                // are not handled.
                context.retryCount = response.code();
                HttpUtils.handleRedirect(context);
                context.reset();
                break;
            default:
                break;
        }

        return response;
    }
}
