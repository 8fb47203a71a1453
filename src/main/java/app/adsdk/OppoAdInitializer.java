/*
 * Starts the OPPO mobile ad SDK with debug off, using the app ID stored in SPHelperTemp or one of
 * two defaults. The outcome arrives through IInitListener and is only logged. There is no
 * initialized flag, so every call runs MobAdManager init again.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.listener.IInitListener;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

/**
 * 封装 OPPO 广告初始化逻辑
 */
public class OppoAdInitializer {

    private static final String SP_KEY_OPPO_APPID = "sp_key_oppo_appid";
    private static final String DEFAULT_OPPO_APPID = "YOUR_OPPO_APP_ID";
    private static final String DEFAULT_OPPO_APPID_NORMAL = "YOUR_OPPO_FALLBACK_APP_ID";

    public static void init(Context context) {
        // DEFAULT_OPPO_APPID covers a missing key, while a stored but empty string falls through
        // to DEFAULT_OPPO_APPID_NORMAL.
        String appId = SPHelperTemp.getInstance().getString(SP_KEY_OPPO_APPID, DEFAULT_OPPO_APPID);
        if (TextUtils.isEmpty(appId)) appId = DEFAULT_OPPO_APPID_NORMAL;
        // The preference read above sits outside this try, so an exception from it reaches the
        // caller.
        try {
            InitParams params = (new InitParams.Builder()).setDebug(false).build();
            MobAdManager.getInstance().init(context, appId, params, new IInitListener() {
                @Override
                public void onSuccess() {
                    LOG.I("MobAdManager_init", "onSuccess");

                }

                @Override
                public void onFailed(String msg) {
                    LOG.I("MobAdManager_init", "onFailed: " + msg);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
