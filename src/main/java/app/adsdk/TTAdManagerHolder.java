/*
 * Initializes the Pangle (TTAdSdk) ad SDK and hands out its TTAdManager. buildConfig reads or
 * seeds the app id in preferences and builds a TTAdConfig. Its TTCustomController withholds
 * location, IMEI and OAID, and gates the other permissions on privacy consent. initSdk runs the
 * SDK init once and records it in sdkInited. getAdManager first runs the delayed init group, then
 * requires that flag.
 */
package app.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTLocation;
import com.qq.e.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import zalverel.config.FeatureSwitch;
import zalverel.delayedrun.DelayedRunnableManager;

/**
 * 穿山甲sdk初始化类
 */
public class TTAdManagerHolder {

    /**
     * Set as soon as TTAdSdk.init returns without throwing, whether the callback later reports
     * success or fail.
     */
    public static boolean sdkInited;
    public static final String rewardTag = "ttReward";

    /**
     * 先执行穿山甲初始化所在的延时组，未初始化时抛出异常
     */
    public static TTAdManager getAdManager() {
        // Running the group before the check lets an init that is still queued there set
        // sdkInited, so callers need not know whether the deferred init has fired yet.
        DelayedRunnableManager.getInstance().runGroup("group_id_ttad_sdk_init");
        if (!sdkInited) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * Seeds the preference with the built-in id when it is empty, so every later call reads the
     * same stored id.
     */
    public static TTAdConfig buildConfig(Context context) {
        String appId = SPHelperTemp.getInstance().getString("sp_key_csj_appid","");
        LOG.I("TTAdManagerHolder appId 从sp取出:","appId = " + appId);
        if (TextUtils.isEmpty(appId)) {
            appId = "YOUR_CSJ_APP_ID";
            if (!TextUtils.isEmpty("YOUR_CSJ_APP_ID")) {
                SPHelperTemp.getInstance().setString("sp_key_csj_appid",  "YOUR_CSJ_APP_ID");
                LOG.I("TTAdManagerHolder appId 存入sp:","appId = " + "YOUR_CSJ_APP_ID");
            }
        }
        LOG.I("TTAdManagerHolder", "appId = " + appId);
        return new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(true)
                .appName(getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .directDownloadNetworkType(4)
                .supportMultiProcess(false)
                .customController(new TTCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public TTLocation getTTLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        // Example: with consent given, API 29 returns true, while API 30
                        // (Build.VERSION_CODES.R) or higher returns false.
                        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && FeatureSwitch.isPrivacyAgreed();
                    }

                    @Override
                    public String getDevImei() {
                        return null;
                    }

                    @Override
                    public boolean alist() {
                        return FeatureSwitch.isPrivacyAgreed();
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return FeatureSwitch.isPrivacyAgreed();
                    }

                    @Override
                    public String getDevOaid() {
                        return null;
                    }

                })
                .build();
    }

    /**
     * 初始化sdk
     *
     */
    public static void initSdk(Context context) {
        try {
            if (!sdkInited) {

                // buildConfig runs inside the try, so preference or config errors are also caught
                // and logged, and sdkInited stays false.
                TTAdSdk.init(context, buildConfig(context), new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void fail(int code, String msg) {

                    }
                });
                sdkInited = true;
            }
        } catch (Throwable e) {
            LOG.e("TTAdManagerHolder sdk初始化异常", e);
        }
    }

    /**
     * 以包名作为app名称，取不到时使用资源中的应用名
     *
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException falls back to the app_name string. Other exceptions
            // propagate through buildConfig to initSdk's catch.
            return context.getResources().getString(R.string.app_name);
        }
    }

    /**
     * Same as initSdk, so it matches the init(Context) entry point of the other holders.
     */
    public static void init(Context context) {
        initSdk(context);
    }

}
