/*
 * Starts the AiClkAdManager ad SDK once, guarded by the static initialized flag, after resolving
 * and persisting an app ID under the QTT preference key. The SDK init call receives only the
 * context and a fixed version string.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.qumeng.advlib.api.AiClkAdManager;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class QttAdInitializer {

    private static final String SP_KEY_QTT_APPID = "sp_key_qtt_appid";
    /**
     * A single space counts as non-empty for TextUtils.isEmpty, so this default is written to
     * preferences whenever none is stored.
     */
    private static final String DEFAULT_QTT_APPID = " ";
    public static boolean initialized;

    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString(SP_KEY_QTT_APPID, "");
                LOG.I("QttAdManagerHolder appId 从sp取出:", "appId = " + appId);
                if (TextUtils.isEmpty(appId)) {
                    appId = DEFAULT_QTT_APPID;
                    if (!TextUtils.isEmpty(appId)) {
                        SPHelperTemp.getInstance().setString(SP_KEY_QTT_APPID, appId);
                        LOG.I("QttAdManagerHolder appId 存入sp:", "appId = " + appId);
                    }
                }
                AiClkAdManager.getInstance().init(context, "1.1.6");
                initialized = true;
            }
        } catch (Throwable e) {
            LOG.e("QttAdManagerHolder 初始化异常：", e);
        }
    }

}
