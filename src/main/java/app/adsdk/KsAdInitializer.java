/*
 * Starts the Kuaishou ad SDK at most once while the static initialized flag stays true, after
 * resolving its app ID from SPHelperTemp with a persisted default. The SdkConfig turns debug mode
 * off, shows download notifications and plugs in a KsCustomController that decides which device
 * data the SDK may collect. Location, MAC, installed packages, storage and IMEI/Android ID are
 * refused or blank, phone state and OAID follow FeatureSwitch, and the OAID value itself comes
 * from DeviceInfor.
 */
package app.adsdk;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsCustomController;
import com.kwad.sdk.api.SdkConfig;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

import zalverel.config.FeatureSwitch;

import java.util.List;

/**
 * 封装快手广告 SDK 初始化逻辑
 */
public class KsAdInitializer {

    private static final String SP_KEY_KS_APPID = "sp_key_ks_appid";
    private static final String DEFAULT_KS_APPID = "YOUR_KS_APP_ID";
    /**
     * Becomes true only after KsAdSDK.init returns without throwing; a failed attempt leaves it
     * false so the next call tries again.
     */
    public static boolean initialized;

    /**
     * 初始化快手广告 SDK，重复调用只会初始化一次
     */
    public static void init(Context context) {
        try {
            if (!initialized) {
                String appId = SPHelperTemp.getInstance().getString(SP_KEY_KS_APPID, "");
                LOG.I("KsAdManagerHolder appId 从sp取出:", "appId = " + appId);
                // A missing or empty preference value selects DEFAULT_KS_APPID and stores it, so
                // the preference is already filled on later launches.
                if (TextUtils.isEmpty(appId)) {
                    appId = DEFAULT_KS_APPID;
                    if (!TextUtils.isEmpty(appId)) {
                        SPHelperTemp.getInstance().setString(SP_KEY_KS_APPID, appId);
                        LOG.I("KsAdManagerHolder appId 存入sp:", "appId = " + appId);
                    }
                }
                KsAdSDK.init(context, new SdkConfig.Builder()
                        .appId(appId)
                        .showNotification(true)      // 是否展示下载通知栏
                        .debug(false)                 // 是否开启调试模式
                        .customController(new KsCustomController() {
                            // Each override below answers one of the SDK's permission or data
                            // queries; a false, empty or null answer withholds that data.
                            @Override
                            public boolean canReadLocation() {
                                return false;
                            }

                            @Override
                            public boolean canUsePhoneState() {
                                // Returns the current FeatureSwitch answer whenever the SDK asks,
                                // rather than a value fixed when init ran.
                                return FeatureSwitch.isPhoneStateAllowed();
                            }

                            @Override
                            public String getImei() {
                                // Blank strings here and for Android ID and MAC below give the SDK
                                // no identifier even when it asks for one.
                                return "";
                            }

                            @Override
                            public String getAndroidId() {
                                return "";
                            }

                            @Override
                            public boolean canUseMacAddress() {
                                return false;
                            }

                            @Override
                            public boolean canUseNetworkState() {
                                // Network state is the only query handed back to the
                                // KsCustomController default.
                                return super.canUseNetworkState();
                            }

                            @Override
                            public Location getLocation() {
                                return null;
                            }

                            @Override
                            public String getMacAddress() {
                                return "";
                            }

                            @Override
                            public boolean canUseOaid() {
                                return FeatureSwitch.isOaidAllowed();
                            }

                            @Override
                            public boolean canReadInstalledPackages() {
                                return false;
                            }

                            @Override
                            public boolean canUseStoragePermission() {
                                return false;
                            }

                            @Override
                            public String[] getImeis() {
                                return null;
                            }

                            @Override
                            public String getOaid() {
                                // Supplies the OAID from DeviceInfor without checking canUseOaid
                                // itself; acting on that switch is left to the SDK.
                                return DeviceInfor.getOaid();
                            }

                            @Override
                            public List<String> getInstalledPackages() {
                                return null;
                            }

                        })
                        .build());

                initialized = true;
            }
        } catch (Throwable e) {
            // Throwables from preference access or SDK init are logged, not rethrown.
            LOG.e("KsAdManagerHolder 初始化异常：", e);
        }
    }

}
