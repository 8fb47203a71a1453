/*
 * Sends one signed message-API call over HttpChannel and passes the raw response text to a
 * ResponseCallback. The constructor copies and signs the caller's parameters. get puts them in the
 * URL query string, and post sends them as a UTF-8 request body. Both methods return at once. The
 * callback later receives onComplete with the text or onError with a NetworkErrorException, and
 * other channel events are ignored.
 */
package zalverel.message;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Sent as the size parameter of each list page request. It is a String because params holds
     * only strings.
     */
    public static final String PAGE_SIZE = "20";
    public static final String PATH_DELETE = "/zybk/api/message/delete";
    public static final String PATH_GROUPS = "/zybk/api/message/groups";
    public static final String PATH_HAS_NEW = "/zybk/api/message/hasNew";
    public static final String PATH_INIT = "/zybk/api/message/init";
    public static final String PATH_LIST_BY_GROUP = "/zybk/api/message/listByGroup";
    public static final String PATH_SET_READ = "/zybk/api/message/setRead";
    public static final String PATH_SET_READ_ALL = "/zybk/api/message/setReadAll";
    public static final String QUERY_DEL_ALL = "?ca=ClientApi_Message.DelAll";
    public static final String QUERY_DEL_BATCH = "?ca=ClientApi_Message.DelBatch";
    public String path;
    public Map<String, String> params = new HashMap<>();

    /**
     * Copying into a fresh map keeps the caller's map untouched by signing. A null map is allowed,
     * and signing then starts from an empty map.
     */
    public HttpRequest(String path, Map<String, String> map) {
        this.path = path;
        if (map != null) {
            this.params.putAll(map);
        }
        // Signing runs after the copy so it sees every caller-supplied entry. Entries added to
        // params later are not covered by it.
        BaseLoginTask.signParams(this.params);
    }

    /**
     * Sends the parameters in the URL query and returns 0 straight away. The result arrives only
     * through responseCallback, which is used without a null check.
     */
    public int get(final ResponseCallback<String> responseCallback) {
        String urledParamStr = Util.getUrledParamStr(this.params);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(zalverel.http2.HttpRequest task, int event, Object data) {
                // 0: request failed, 5: response text received
                switch (event) {
                    case 0:
                        responseCallback.onError(new NetworkErrorException());
                        return;
                    case 5:
                        responseCallback.onComplete((String) data);
                        return;
                    default:
                        return;
                }
            }
        });
        httpChannel.getUrlString(URL.appendURLParamNoSign(URL.URL_BASE_PHP + this.path) + "&" + urledParamStr);
        return 0;
    }

    /**
     * Follows the same flow as get, but the encoded parameters travel as the request body. It
     * returns 0 in every path.
     */
    public int post(final ResponseCallback<String> responseCallback) {
        String urledParamStr = Util.getUrledParamStr(this.params);
        HttpChannel httpChannel = new HttpChannel();
        try {
            httpChannel.setOnHttpEventListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(zalverel.http2.HttpRequest task, int event, Object data) {
                    // 0: request failed, 5: response text received
                    switch (event) {
                        case 0:
                            responseCallback.onError(new NetworkErrorException());
                            return;
                        case 5:
                            responseCallback.onComplete((String) data);
                            return;
                        default:
                            return;
                    }
                }
            });
            httpChannel.postUrlBytes(URL.appendURLParamNoSign(URL.URL_BASE_PHP + this.path), urledParamStr.getBytes("UTF-8"));
            return 0;
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            responseCallback.onError(e);
            return 0;
        }
    }
}
