/*
 * Holds one shared configuration object with constant keys and names, plus the chosen push and
 * location platform names. The platform names are read from stored preferences by loadPlatforms or
 * reload, and the setters write them back. Changing the push platform also re-initializes the push
 * channel, while changing the location platform only stores it.
 */
package zalverel.sdk;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;

import zalverel.push.MultiPushAgent;

public class AppConfig {
    public static AppConfig instance = null;

    /**
     * Creates the instance lazily under the class lock; the constructor loads nothing, so both
     * platform fields are null until reload or loadPlatforms has run.
     */
    public static AppConfig getInstance() {
        synchronized (AppConfig.class) {
            if (instance == null) {
                instance = new AppConfig();
            }
        }

        return instance;
    }

    /**
     * 20 days in milliseconds is 1,728,000,000, which still fits below the int maximum of
     * 2,147,483,647.
     */
    public static final int TWENTY_DAYS_MILLIS = 20 * 24 * 60 * 60 * 1000;

    public static final String NAV_INDEX_KEY = "NavIndex";
    public static final String AUTHOR_TYPE_KEY = "AuthorType";
    public static final String ACTION_TYPE_KEY = "ActionType";
    public static final String URL_KEY = "Url";
    public static final String APP_KEY_NAME = "AppKey";
    public static final String APP_SECRET_NAME = "AppSecret";

    public static final String SIGN_KEY = "YOUR_SIGN_KEY";

    public static final String SHARE_APP_ID = "YOUR_SHARE_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String THIRD_APP_ID = "YOUR_THIRD_APP_ID";
    public static final String SINA_ACCOUNT_KEY = "THIRDPLATFORM_ACCOUNT_SINA";
    public static final String TENCENT_ACCOUNT_KEY = "THIRDPLATFORM_ACCOUNT_TENCENT";
    public static final String IREADER_NAME = "ireader";
    public static final String NORREVO_NAME = "norrevo";

    public static final String YOUMENG_NAME = "youmeng";
    public static final String GETUI_PUSH_NAME = "igexin";
    public static final String YOUMENG_OFF_NAME = "youmengoff";
    public static final String YUNBA_NAME = "yunba";
    public static final String BAIDU_LBS_NAME = "baidu";

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int ZERO = 0;
    public static final int FLAG_ONE = 1;

    public String pushPlatform;
    public String lbsPlatform;

    public void reload() {
        loadPlatforms();
    }

    public void loadPlatforms() {
        // Falls back to the youmeng push name and the baidu location name when nothing is stored.
        pushPlatform = SPHelper.getInstance().getString("EnablePlatformPush", YOUMENG_NAME);
        lbsPlatform = SPHelper.getInstance().getString("EnablePlatformLBS", BAIDU_LBS_NAME);
    }

    /**
     * Stores the new name first, then re-initializes the push channel with the application
     * context.
     */
    public void setPushPlatform(String mPushPlatform) {
        this.pushPlatform = mPushPlatform;
        SPHelper.getInstance().setString("EnablePlatformPush", pushPlatform);
        MultiPushAgent.getInstance().initChannel(APP.getAppContext());
    }

    /**
     * Unlike the push setter, this only stores the name and restarts nothing.
     */
    public void setLbsPlatform(String mLbsPlatform) {
        this.lbsPlatform = mLbsPlatform;
        SPHelper.getInstance().setString("EnablePlatformLBS", lbsPlatform);
    }

    public String getPushPlatform() {
        return pushPlatform;
    }

    public String getLbsPlatform() {
        return lbsPlatform;
    }

    public static final String getSignatureKey() {
        return SIGN_KEY;
    }
}
