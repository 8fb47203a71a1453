/*
 * Initializes the Kuaishou ad SDK at most once. It reads the app id from preferences and falls
 * back to a built-in id without saving it, then builds the SdkConfig that KsAdSDK.init uses.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

/**
 * 快手sdk初始化类
 */
public class KuaiShouAdManagerHolder {

    public static boolean initialized;

    public static void init(final Context context) {
        // There is no try/catch here, so an exception from KsAdSDK.init reaches the caller and
        // leaves initialized false.
        if (!initialized) {
            String appId = SPHelperTemp.getInstance().getString("sp_key_ks_appid","");
            if (TextUtils.isEmpty(appId)) {
                appId = "YOUR_KS_APP_ID";
            }
            LOG.I("KuaiShouAdManagerHolder", "appId = " + appId);
            // Turns off MAC address and ICCID reads, turns on debug mode and notifications.
            KsAdSDK.init(context, new SdkConfig.Builder()
                    .appId(appId)
                    .showNotification(true)
                    .canReadMacAddress(false)
                    .debug(true)
                    .canReadICCID(false)
                    .build());
            initialized = true;
        }
    }
}
