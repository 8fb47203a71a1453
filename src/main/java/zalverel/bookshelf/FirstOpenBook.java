/*
 * Runs a one-time server lookup that may return a book to open on first launch. isFirstLoad reads
 * a stored flag that defaults to true and is cleared by markFirstLoadDone. fetchFirstOpenBook
 * clears that flag first, sends a signed GET carrying device ids, and on a usable reply posts
 * navigation to the caller's Handler.
 */
package zalverel.bookshelf;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.bookshelf.links.BookShelfNavigator;
import app.util2.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirstOpenBook {

    public static final String TAG = "FirstOpenBookManager";

    public static final String KEY_IS_FIRST_LOAD = "FirstOpenBookHelper_IS_FIRST_LOAD_OPEN_BOOK";

    public static final String URL_TOUTIAO_EXTENSION = PluginRely.URL_BASE_PHP + "/zybk/api/extension/toutiao?";

    /**
     * This is true only when the plugin reports no account first load and the flag has never been
     * cleared; a missing preference counts as true.
     */
    public static boolean isFirstLoad() {
        return !PluginRely.hasAccountFirstLoad() && SPHelperTemp.getInstance().getBoolean(KEY_IS_FIRST_LOAD, true);
    }

    public static void fetchFirstOpenBook(@Nullable final Handler handler) {
        // Without a user name nothing happens and the flag stays set, so a later call can still
        // try.
        if (TextUtils.isEmpty(Account.getInstance().getUserName())) {
            return;
        }
        // The flag is cleared before the request, so a failed or empty reply is not retried.
        markFirstLoadDone();
        Map<String, String> logMap = new HashMap<>();
        // Null ids become empty strings, so the map holds no nulls when it is signed.
        logMap.put("aId", StringUtils.trimNullToEmpty(DeviceInfor.getAndroidId()));
        logMap.put("mId", StringUtils.trimNullToEmpty(DeviceInfor.getOriginIMEI()));
        PluginRely.addSignParam(logMap);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setHttpEventCallback(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest request, int msgType, Object obj) {
                // Only a finished string response is handled; every other event type is ignored.
                if (msgType == PluginRely.HTTP_EVENT_ON_FINISH_STRING && obj instanceof String) {
                    try {
                        JSONObject jObj = new JSONObject((String) obj);
                        // A reply without a body object leaves body null, and the exception that
                        // follows is caught and logged below.
                        JSONObject body = jObj.optJSONObject("body");
                        final int bookId = body.optInt("bookId");
                        final String encStr = body.optString("encStr");
                        // Navigation runs only for a positive bookId, a non-empty encStr and a
                        // non-null handler. Posting moves it from the network callback onto the
                        // handler's thread.
                        if (bookId > 0 && !TextUtils.isEmpty(encStr) && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    BookShelfNavigator.fetchAndRunCommand(bookId, encStr, false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        LOG.E(TAG, e.getMessage(), e);
                    }
                }
            }
        });
        httpChannel.sendGetRequest(URL.appendURLParam(URL_TOUTIAO_EXTENSION + Util.getUrledParamStr(logMap)));
    }

    public static void markFirstLoadDone() {
        SPHelperTemp.getInstance().setBoolean(KEY_IS_FIRST_LOAD, false);
    }
}
