/*
 * Initializes the GDT ad SDK once per process. It reads the app id from the SPHelperTemp
 * preferences. When none is stored, it falls back to a built-in id and saves that id for later
 * reads. It passes the privacy-consent flag to GlobalSetting before calling GDTAdSdk.init, and it
 * logs any failure instead of rethrowing it.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import zalverel.config.FeatureSwitch;

public class GDTAdManagerHolder {

    /**
     * Set only after GDTAdSdk.init returns normally, so an exception leaves it false and the next
     * call tries again.
     */
    public static boolean initialized;

    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString("sp_key_gdt_appid","");
                LOG.I("GDTAdManagerHolder appId 从sp取出:","appId = " + appId);
                // An empty stored id triggers the fallback, and writing it back means later
                // launches read the same id from preferences.
                if (TextUtils.isEmpty(appId)) {
                    appId = "YOUR_GDT_APP_ID";
                    if (!TextUtils.isEmpty("YOUR_GDT_APP_ID")) {
                        SPHelperTemp.getInstance().setString("sp_key_gdt_appid",  "YOUR_GDT_APP_ID");
                        LOG.I("GDTAdManagerHolder appId 存入sp:","appId = " + "YOUR_GDT_APP_ID");
                    }
                }
                LOG.I("GDTAdManagerHolder", "appId = " + appId);
                // Set before GDTAdSdk.init so the SDK starts with the current consent value.
                GlobalSetting.setAgreePrivacyStrategy(FeatureSwitch.isPrivacyAgreed());
                GDTAdSdk.init(context, appId);
                initialized = true;
            }
        } catch (Throwable e) {
            LOG.e("GDTAdManagerHolder 初始化异常：", e);
        }
    }

}
