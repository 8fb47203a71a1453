/*
 * Resolves the SSP app ID once, guarded by the initialized flag. It reads the stored value, falls
 * back to DEFAULT_ZY_APPID and saves that default, then marks itself done without calling any ad
 * SDK.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

/**
 * 保存 SSP 广告的 appId，重复调用只会执行一次
 */
public class SspSdkInitializer {

    private static final String SP_KEY_ZY_APPID = "sp_key_zy_appid";
    private static final String DEFAULT_ZY_APPID = "YOUR_ZY_APP_ID";
    public static boolean initialized;

    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString(SP_KEY_ZY_APPID, "");
                LOG.I("SSPSdkManagerHolder appId 从sp取出:", "appId = " + appId);
                if (TextUtils.isEmpty(appId)) {
                    appId = DEFAULT_ZY_APPID;
                    if (!TextUtils.isEmpty(appId)) {
                        SPHelperTemp.getInstance().setString(SP_KEY_ZY_APPID, appId);
                        LOG.I("SSPSdkManagerHolder appId 存入sp:", "appId = " + appId);
                    }
                }

                // Set even though no SDK call is made here, so later calls skip the preference
                // read entirely.
                initialized = true;
            }
        } catch (Throwable e) {
            // A thrown error leaves initialized false, so the next call repeats the lookup.
            LOG.e("SSPSdkManagerHolder 初始化异常：", e);
        }
    }
}
