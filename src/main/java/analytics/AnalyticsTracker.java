/*
 * Sends app analytics through the shared SensorsDataAPI instance. init configures and starts the
 * SDK, registers static and per-event super properties, and then writes two user profile values.
 * After that, track and the book and button helpers build JSON property objects and hand them to
 * track. Install tracking, Android ID collection and orientation tracking depend on FeatureSwitch.
 * Every call goes through sharedInstance, so init should run before the rest.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.analytics.SAConfigOptions;
import com.torbedor.analytics.SensorsDataAPI;
import com.torbedor.analytics.SensorsDataDynamicSuperProperties;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.config.FeatureSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper around the SensorsDataAPI shared instance. Most methods catch and log exceptions
 * so tracking failures stay inside; flushEvents, flushEventsSync, login and
 * setNetworkRequestEnabled do not.
 */
public class AnalyticsTracker {

    public static final String saUrlPrefix = "https://sadata.analytics.example/sa?project=";
    public static final String saUrlZhuiDu = "https://sadata.analytics.example/sa?project=ZhuiDu";

    public static final String abTestResultUrl ="https://abdata.analytics.example/api/v2/abtest/online/results?project-key=YOUR_PROJECT_KEY";

    public static void trackInstall() {
        try {
            // While the switch is off no install event is sent; any exception, including one from
            // the switch check itself, is logged instead of thrown.
            if (!FeatureSwitch.isEnabled()) {
                return;
            }
            SensorsDataAPI.sharedInstance().trackAppInstall(null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * SDK 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        //神策初始化
        SAConfigOptions saConfigOptions = new SAConfigOptions(saUrlZhuiDu);
        // Events are flushed in batches of 100 or at an interval of 15 * 1000 = 15,000, and the
        // local cache is capped at 32 * 1024 * 1024 = 33,554,432 bytes; Android ID and screen
        // orientation are collected only while the feature switch is on.
        saConfigOptions
                .setAutoTrackEventType(3)
                .enableLog(false)
                .enableJavaScriptBridge(false)
                .enableCollectAndroidId(FeatureSwitch.isEnabled())
                .setFlushBulkSize(100)
                .setFlushInterval(15 * 1000)
                .setMaxCacheSize(32 * 1024 * 1024L)
                .enableTrackScreenOrientation(FeatureSwitch.isEnabled());
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions);
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions);

        // Super properties are registered right after startup, so events tracked later carry them.
        registerSuperProperties();
        //用户属性
        setProfileValue("channel_id", Device.channelId);
        // Notification state is read through the application context from APP, not the context
        // passed to init.
        setProfileValue("is_open_notification", Util.isNotificationEnabled(APP.getAppContext()));
    }

    public static void setProfile(JSONObject properties) {
        try {
            // Only exceptions are caught and printed; the properties object is passed on as given,
            // null included.
            SensorsDataAPI.sharedInstance().profileSet(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户属性
     */
    public static void setProfileValue(String key, Object value) {
        // A null or empty key writes nothing. With org.json a null value removes the key, so an
        // empty object still reaches profileSet. Only JSONException is caught here, so SDK
        // exceptions reach the caller.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            SensorsDataAPI.sharedInstance().profileSet(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void track(String code, JSONObject properties) {
        try {
            // Events with a null or empty code are dropped silently; the properties object may be
            // null and is passed on unchanged.
            if (TextUtils.isEmpty(code)) {
                return;
            }
            SensorsDataAPI.sharedInstance().track(code, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 强制立刻发送数据到服务器
     */
    public static void flushEvents() {
        // There is no try/catch here, so SDK exceptions reach the caller, as they do in
        // flushEventsSync below.
        SensorsDataAPI.sharedInstance().flush();
    }


    /**
     * 强制立刻发送数据到服务器
     */
    public static void flushEventsSync() {
        SensorsDataAPI.sharedInstance().flushSync();
    }


    /**
     * 作品 曝光
     */
    public static void trackBookShow(String bookId, String name, String authorName, String book_show_source) {
        try {
            // org.json drops keys whose value is null, so trackBookShow("42", null, "A", "home")
            // sends only book_id, author_name and book_show_source.
            JSONObject properties = new JSONObject();
            properties.put("book_show_source", book_show_source);
            properties.put("author_name", authorName);
            properties.put("book_name", name);
            properties.put("book_id", bookId);
            track("bookShow", properties);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void login(String id) {
        // Empty ids are ignored. Unlike track, exceptions from the SDK login are not caught.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        SensorsDataAPI.sharedInstance().login(id);
    }

    /**
     * 加入书架
     */
    public static void trackAddBookShelf(String book_id, String book_name, String add_way) {
        try {

            JSONObject properties = new JSONObject();
            properties.put("book_id", book_id);
            properties.put("book_name", book_name);
            properties.put("add_way", add_way);
            track("addBookShelf", properties);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setNetworkRequestEnabled(boolean isEnabled) {
        SensorsDataAPI.sharedInstance().enableNetworkRequest(isEnabled);
    }

    /**
     * 默认属性
     */
    public static void registerSuperProperties() {

        try {
            JSONObject properties = new JSONObject();
            // version_code is a fixed string built from the literal, not read from the installed
            // package.
            properties.put("inner_version", Device.APP_UPDATE_VERSION);
            properties.put("version_code", String.valueOf(78116));
            SensorsDataAPI.sharedInstance().registerSuperProperties(properties);

        } catch (JSONException e) {
            LOG.e(e);
        }
        // This runs even if the static registration above failed, because that catch ends before
        // this call.
        SensorsDataAPI.sharedInstance().registerDynamicSuperProperties(new SensorsDataDynamicSuperProperties() {
            /**
             * 在这里定义属性值并将其放回 JSONObject 中
             * @return JSONObject 每次调用都可以返回不同的值
             */
            @Override
            public JSONObject getDynamicSuperProperties() {
                try {
                    JSONObject  jsonObject =new JSONObject();
                    // Values are read each time the callback runs, so a login after init shows up
                    // in later events.
                    jsonObject.put("channel_id", Device.channelId);
                    jsonObject.put("is_login",PluginRely.isLoginSuccess());
                    // login_id is added only for a non-empty user name, so events without a user
                    // name carry no login_id key instead of an empty string.
                    if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
                        jsonObject.put("login_id", Account.getInstance().getUserName());
                    }
                    return jsonObject;

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the callback returns null rather than a partly filled object.
                    return null;
                }
            }
        });
    }

    public static void trackButtonClick(String screenName, String button, String subButton) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Each argument is added only when non-empty, under the keys screenName, content and
            // value. When all three are empty, buttonClick is still tracked with an empty object.
            if(!TextUtils.isEmpty(screenName)){
                jsonObject.put("screenName",screenName);
            }
            if(!TextUtils.isEmpty(button)){
                jsonObject.put("content",button);
            }
            if(!TextUtils.isEmpty(subButton)){
                jsonObject.put("value",subButton);
            }

            track("buttonClick", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
