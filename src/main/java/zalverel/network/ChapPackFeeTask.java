/*
 * Sends a Request2 in three ways: as a raw transport response, as a Response2 returned directly,
 * or as a Future with a Handler and callback.
 */
package zalverel.network;

import android.os.Handler;

import java.util.concurrent.Future;

public interface ChapPackFeeTask {
    zalverel.transport.RawResponse sendRaw(Request2 request, Object context);

    Response2 send(Request2 request, Object context);
    
    Future<Response2> sendAsync(Request2 request, Object context, Handler handler, Callback2 callback);
}
