package zalverel.download;

import android.content.Context;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import zalverel.http2.StringResultCallback;

/**
 * A plain file download request (no signing, no cache): the video cache uses it for ranges of a
 * stream and for its length.
 */
public class HttpDownloadTask extends HttpRequest {

    public HttpDownloadTask(Context context) {
        super();
    }

    public HttpDownloadTask(NetworkTypeProvider provider) {
        super(provider);
    }

    @Override
    public StringResultCallback createLogger() {
        return new StringResultCallback() {
            @Override
            public void onSuccess(String tag, String text) {
                LOG.I(tag, text);
            }

            @Override
            public void onFailure(String tag, String text) {
                LOG.E(tag, text);
            }
        };
    }

    @Override
    public NetworkTypeProvider createNetworkTypeProvider() {
        return new NetworkTypeProvider() {
            @Override
            public int getNetworkType() {
                return Device.getNetType();
            }
        };
    }
}
