/*
 * Initializes the Baidu ad SDK behind the static initialized flag. It reads the app ID from
 * SPHelperTemp, falls back to a built-in default and writes that default back. It then builds and
 * starts BDAdConfig and enables device-ID and app-list reading.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class BaiduAdInitializer {

    private static final String SP_KEY_BD_APPID = "sp_key_bd_appid";
    private static final String DEFAULT_BD_APPID = "YOUR_BD_APP_ID";
    /**
     * Set only after every SDK call succeeds, so while it is false each init call retries. It is
     * public, so other code can read or reset it.
     */
    public static boolean initialized;

    /**
     * 初始化百度联盟
     */
    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString(SP_KEY_BD_APPID, "");
                LOG.I("BDAdManagerHolder appId 从sp取出:", "appId = " + appId);
                // An empty or missing stored ID selects DEFAULT_BD_APPID, which is saved so later
                // runs read it back from preferences.
                if (TextUtils.isEmpty(appId)) {
                    appId = DEFAULT_BD_APPID;
                    if (!TextUtils.isEmpty(appId)) {
                        SPHelperTemp.getInstance().setString(SP_KEY_BD_APPID, appId);
                        LOG.I("BDAdManagerHolder appId 存入sp:", "appId = " + appId);
                    }
                }
                LOG.I("BDAdManagerHolder", "appId = " + appId);
                new BDAdConfig.Builder().setAppsid(appId).build(context).init();
                MobadsPermissionSettings.setPermissionReadDeviceID(true);  // 开启设备id的读取
                MobadsPermissionSettings.setPermissionAppList(true);//开启应用列表信息的读取
                initialized = true;
            }
        } catch (Throwable e) {
            LOG.e("BDAdManagerHolder 初始化异常：", e);
        }
    }

}
