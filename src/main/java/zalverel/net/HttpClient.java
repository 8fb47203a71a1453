package zalverel.net;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.http2.NetworkTypeProvider;
import zalverel.http2.StringResultCallback;
import zalverel.http2.UrlHelper;

/**
 * The plain request client: events go to the listener as (event, data); nothing is cached (see
 * CacheHttpClient for the caching one). URLs are moved to https like the other clients do.
 */
public class HttpClient extends AbstractHttpClient {

    public HttpClient(HttpEventListener listener) {
        super(listener);
    }

    @Override
    public StringResultCallback createLogger() {
        return new StringResultCallback() {
            @Override
            public void onSuccess(String tag, String msg) {
                LOG.I(tag, msg);
            }

            @Override
            public void onFailure(String tag, String msg) {
                LOG.E(tag, msg);
            }
        };
    }

    @Override
    public NetworkTypeProvider createNetworkTypeProvider() {
        return new NetworkTypeProvider() {
            @Override
            public int getNetworkType() {
                return Device.getNetworkType();
            }
        };
    }

    @Override
    public String resolveUrl(String url) {
        return UrlHelper.rewriteToHttps(url);
    }
}
