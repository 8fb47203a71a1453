/*
 * Initializes the ad SDK once per process and hands out its client. init passes the config from
 * buildConfig to QySdk.init, and sets the static initialized flag only if that call returns
 * without throwing. buildConfig reads the app id and the oaid from SPHelperTemp storage.
 * getAdClient throws until the flag is set, so init must be called first.
 */
package zalverel.ad2;

import android.content.Context;
import android.text.TextUtils;

import com.mcto.sspsdk.QyClient;
import com.mcto.sspsdk.QyCustomMade;
import com.mcto.sspsdk.QySdk;
import com.mcto.sspsdk.QySdkConfig;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

/**
 * 爱奇艺广告SDK初始化相关
 * 注意：使用前需要先调用 {@link QyAdManager#init} 方法初始化
 */
public class QyAdManager {

    public static boolean initialized;

    /**
     * 初始化广告sdk
     */
    public static void init(Context context) {
        if (!initialized) {
            try {
                QySdk.init(context, buildConfig(context));
                // Set only after QySdk.init succeeds, so a call that threw leaves the flag false
                // and a later init call tries again.
                initialized = true;
            } catch (Exception e) {
                LOG.e("QyAdManagerHolder 初始化异常", e);
            }
        }
    }

    /**
     * 获取用来创建广告对象的client，未初始化时抛出异常
     */
    public static QyClient getAdClient() {
        if (!initialized) {
            throw new RuntimeException("QySdk is not init, please check.");
        }
        return QySdk.getAdClient();
    }

    /**
     * 配置参数：appid 与 oaid
     * <p>
     * 爱奇艺 SDK 可以把通过第三方获取到的 oaid 设置到 SDK
     */
    public static QySdkConfig buildConfig(Context context) {

        String appId = SPHelperTemp.getInstance().getString("sp_key_aqy_appid", "");

        LOG.I("QyAdManagerHolder appId 从sp取出:", "appId = " + appId);

        // When no app id is stored, a single space is used instead; being non-empty, it passes the
        // inner check and is written back under the same key, so later calls read it from storage.
        if (TextUtils.isEmpty(appId)) {
            appId = " ";
            if (!TextUtils.isEmpty(appId)) {
                SPHelperTemp.getInstance().setString("sp_key_aqy_appid", appId);
                LOG.I("QyAdManagerHolder appId 存入sp:", "appId = " + appId);
            }
        }

        return QySdkConfig.newAdConfig()
                .appId(appId)
                .qyCustomMade(new QyCustomMade() {
                    @Override
                    public String getOaid() {

                        //oaid 由 miithelper获取到，存入sp中
                        return SPHelperTemp.getInstance().getString(
                                "sp_key_miithelper_oaid", "");
                    }

                    @Override
                    public boolean alist() {
                        return true;
                    }
                })
                .debug(true)
                .build();
    }
}
