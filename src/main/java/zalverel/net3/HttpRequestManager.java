/*
 * Implements the INetBinder network interface by starting requests on HttpChannel or
 * CacheHttpClient and returning an integer id that can later cancel them. Each request method
 * creates a channel, wraps the caller's IHttpListener in an adapter, starts the request, and
 * stores a weak reference in a concurrent map under the channel's hashCode. cancelHttpChannel
 * takes the entry out and cancels the request if it is still reachable. The adapters turn three
 * event payloads into the listener's DATA_ON_* beans and pass all other events through untouched.
 */
package zalverel.net3;

import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.HttpChannel;

import zalverel.http2.AbstractHttpClient;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.ConnInfo;
import zalverel.http2.HostEntry;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpEventListener;
import zalverel.http2.HttpRequest;
import zalverel.http2.ProgressInfo;
import zalverel.account.BaseLoginTask;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@VersionCode(761)
public class HttpRequestManager implements INetBinder {
    /**
     * Maps request ids to weak references so the map does not keep finished requests alive;
     * entries leave only through cancelHttpChannel.
     */
    public ConcurrentHashMap<Integer, WeakReference<HttpRequest>> channels = new ConcurrentHashMap<>();

    @Override
    public void addSignParam(Map<String, String> map) {
        BaseLoginTask.signParams(map);
    }

    @Override
    public String appendURLParamNoSign(String url) {
        return URL.appendURLParamNoSign(url);
    }

    /**
     * Removes before cancelling, so a repeated call with the same id finds no entry and does
     * nothing.
     */
    @Override
    public void cancelHttpChannel(int requestId) {
        WeakReference<HttpRequest> httpTemp = channels.remove(requestId);
        if (httpTemp != null && httpTemp.get() != null) {
            httpTemp.get().cancel();
        }
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    /**
     * The request is started before its id is stored, so callback events can arrive before this
     * method returns.
     */
    @Override
    public int getUrlByteArray(String url, byte[] postData, IHttpListener callback) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventCallback(createHttpEventAdapterEx(callback));
        channel.fetchBytes(URL.appendURLParam(url), postData);

        int requestId = channel.hashCode();
        channels.put(requestId, new WeakReference<HttpRequest>(channel));
        return requestId;
    }

    /**
     * Copies ConnInfo fields into the file event bean: url to lastModified, message to
     * filePathName, code to fileSize and level to fileWriteLength. A payload of another type makes
     * the cast throw inside the callback.
     */
    private DATA_ON_FILE toFileData(Object o) {
        DATA_ON_FILE result = new DATA_ON_FILE();
        ConnInfo info = (ConnInfo) o;
        result.lastModified = info.url;
        result.filePathName = info.message;
        result.fileSize = info.code;
        result.fileWriteLength = info.level;
        return result;
    }

    /**
     * Copies ProgressInfo totalBytes and readBytes into contentLength and recvLength for progress
     * event 4.
     */
    private DATA_ON_RECV toRecvData(Object o) {
        DATA_ON_RECV result = new DATA_ON_RECV();
        ProgressInfo info = (ProgressInfo) o;
        result.contentLength = info.totalBytes;
        result.recvLength = info.readBytes;
        return result;
    }

    /**
     * Copies HostEntry ttl into statusCode and host into data for event 11.
     */
    private DATA_ON_ERR_STATUS toErrStatus(Object o) {
        DATA_ON_ERR_STATUS result = new DATA_ON_ERR_STATUS();
        HostEntry entry = (HostEntry) o;
        result.statusCode = entry.ttl;
        result.data = entry.host;
        return result;
    }

    @Override
    public int getUrlFile(String url, String savePath, IHttpListener callback) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventCallback(createHttpEventAdapterEx(callback));
        channel.downloadTo(URL.appendURLParam(url), savePath);

        int requestId = channel.hashCode();
        channels.put(requestId, new WeakReference<HttpRequest>(channel));
        return requestId;
    }

    /**
     * A null body sends a fetchString request and any other body sends fetchPost. The int argument
     * is passed through unchanged, and the last argument is always 0.
     */
    @Override
    public int getUrlString(String s, byte[] bytes, int i, final IHttpListener callback) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventCallback(createHttpEventAdapterEx(callback));
        if (bytes == null) {
            channel.fetchString(URL.appendURLParam(s), i, 0);
        } else {
            channel.fetchPost(URL.appendURLParam(s), bytes, i, 0);
        }

        int requestId = channel.hashCode();
        channels.put(requestId, new WeakReference<HttpRequest>(channel));
        return requestId;
    }

    /**
     * Unlike the other fetch methods, the URL is submitted as given, without appendURLParam.
     */
    @Override
    public int getUrlString(String s, Map map, IHttpListener callback) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventCallback(createHttpEventAdapterEx(callback));
        channel.submitForm(s, map);

        int requestId = channel.hashCode();
        channels.put(requestId, new WeakReference<HttpRequest>(channel));
        return requestId;
    }

    /**
     * Returns null when no callback is given. Otherwise it converts payloads for events 7, 4 and
     * 11 and forwards every event number to the callback unchanged.
     */
    private HttpEventListener createHttpEventAdapter(final IHttpListener callback) {
        HttpEventListener listener = null;
        if (callback != null) {
            listener = new HttpEventListener() {
                @Override
                public void onHttpEvent(int event, Object o) {
                    switch (event) {
                        case 7:
                            o = toFileData(o);
                            break;
                        case 4:
                            o = toRecvData(o);
                            break;
                        case 11:
                            o = toErrStatus(o);
                            break;
                    }
                    callback.onHttpEvent(event, o);
                }
            };
        }
        return listener;
    }

    /**
     * Same payload conversion as createHttpEventAdapter, for callbacks that also receive the
     * request; the request argument is not passed on.
     */
    private HttpEventCallback createHttpEventAdapterEx(final IHttpListener callback) {
        HttpEventCallback listener = null;
        if (callback != null) {
            listener = new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int event, Object o) {
                    switch (event) {
                        case 7:
                            o = toFileData(o);
                            break;
                        case 4:
                            o = toRecvData(o);
                            break;
                        case 11:
                            o = toErrStatus(o);
                            break;
                    }
                    callback.onHttpEvent(event, o);
                }
            };
        }
        return listener;
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        return null;
    }

    @Override
    public Object transactObject(int i, Object o, Callback callback) {
        return null;
    }

    @Override
    public int onPost(String url, Map<String, String> map, IHttpListener callback) {
        AbstractHttpClient channel = new CacheHttpClient(createHttpEventAdapter(callback));
        channel.postAsync(url, map);

        int requestId = channel.hashCode();
        channels.put(requestId, new WeakReference<HttpRequest>(channel));
        return requestId;
    }
}
