/*
 * Initializes the Maplehaze ad SDK once per process. MaplehazeSDK.init takes only the context.
 * Before it runs, the code writes a fixed value to the "sp_key_fenglan_appid" preference when that
 * key is empty.
 */
package app.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.maplehaze.adsdk.MaplehazeSDK;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class MaplehazeSdkManagerHolder {

    public static boolean initialized;

    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString("sp_key_fenglan_appid","");
                LOG.I("MaplehazeSDKManagerHolder appId 从sp取出:","appId = " + appId);
                if (TextUtils.isEmpty(appId)) {
                    if (!TextUtils.isEmpty(" ")) {
                        SPHelperTemp.getInstance().setString("sp_key_fenglan_appid",  " ");
                        LOG.I("MaplehazeSDKManagerHolder appId 存入sp:","appId = " + " ");
                    }
                }
                MaplehazeSDK.init(context);
                // Reached only if MaplehazeSDK.init does not throw. Any Throwable goes to the
                // catch below, which logs it and leaves the flag false so a later call retries.
                initialized = true;
            }
        } catch (Throwable e) {
            LOG.e("MaplehazeSDKManagerHolder 初始化异常：", e);
        }
    }
}
