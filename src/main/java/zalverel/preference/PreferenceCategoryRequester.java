/*
 * Requests preference category data from the server and reports the outcome through a
 * PreferenceCategoryCallback. A map is passed to BaseLoginTask.signParams and then encoded into
 * the GET URL. An anonymous HttpEventCallback turns the finish or error event into exactly one
 * onSuccess or onFailure call. The listener is set before get is called so that no event is
 * missed.
 */
package zalverel.preference;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取偏好类别
 */
public class PreferenceCategoryRequester {
    public static final String TAG = "TouFang";

    /**
     * callback may be null, and every branch checks it before calling. Events other than
     * finish-string and error are ignored, so the callback may then never be called.
     */
    public void fetchCategory(final PreferenceCategoryCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        Map<String, String> map = new HashMap<String, String>();
        BaseLoginTask.signParams(map);
        httpChannel.setEventCallback(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest request, int event, Object param) {
                switch (event) {
                    // 请求完成,返回数据
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        String json = (String) param;
                        try {
                            JSONObject object = new JSONObject(json);
                            int code = object.optInt("code", -1);
                            String msg = object.optString("msg", "");
                            LOG.D(TAG, "result " + " " + json);
                            if (code == 0) {
                                // Only a code of 0 leads to success. The body string is parsed
                                // with fastjson into PreferenceResponse, and any parse error falls
                                // to the catch below as a failure.
                                PreferenceResponse response = JSON.parseObject(object.optString("body"), PreferenceResponse.class);
                                LOG.D(TAG, "onSuccess");
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } else {
                                LOG.E(TAG, "requestPreferenceCategory exception" + (!TextUtils.isEmpty(msg) ? msg
                                        : ""));
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }

                        } catch (Exception e) {
                            LOG.E(TAG, "requestPreferenceCategory exception" + e.getMessage());
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                        break;
                    // 请求出错
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // The error param is logged only when it is a String.
                        if (param instanceof String) {
                            LOG.E("http error", (String) param);
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                        break;
                }
            }
        });
        String url;
        try {
            // The signed parameters are appended to the base address before appendURLParam adds
            // its own parameters. An exception while building the URL or starting the request
            // reports onFailure.
            url = URL.appendURLParam(URL.URL_NEW_USER_PROMOTE + Util.getUrledParamStr(map));
            LOG.I(TAG, "requestPreferenceCategory " + url);
            httpChannel.get(url);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure();
            }
            LOG.E(TAG, "requestPreferenceCategory exception" + e.getMessage());
        }

    }


    public interface PreferenceCategoryCallback {
        void onFailure();

        void onSuccess(PreferenceResponse response);
    }
}
