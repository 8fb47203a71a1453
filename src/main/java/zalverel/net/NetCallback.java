/*
 * Callback contract that receives an OkHttp Request and, separately, a Response.
 */
package zalverel.net;

import okhttp3.Request;
import okhttp3.Response;

public interface NetCallback {
    void onRequest(Request request);
    void onResponse(Response response);
}
