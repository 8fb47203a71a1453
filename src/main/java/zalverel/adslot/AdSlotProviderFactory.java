/*
 * Chooses which AdSlotProvider to build. An empty or null channel yields AdSlotConfigLegacy; any
 * other channel is decided by the running app's package name.
 */
package zalverel.adslot;

import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * 广告位提供者工厂
 * 根据当前应用包名返回对应的广告位 ID 实现：
 * - com.vellelor.iReaderFree15 → AdSlotConfig
 * - 其他 → AdSlotConfigLegacy
 * channel 为空时返回 AdSlotConfigLegacy。
 */
public class AdSlotProviderFactory {

    public static final String FREE_PACKAGE_NAME = "com.vellelor.iReaderFree15";

    public static AdSlotProvider createProvider(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return new AdSlotConfigLegacy();
        }
        // With only a default branch, every non-empty channel value leads to the same package
        // check.
        switch (channel) {
            default:
                return isFreeReaderInstalled() ? new AdSlotConfig() : new AdSlotConfigLegacy();
        }
    }

    public static boolean isFreeReaderInstalled() {
        return FREE_PACKAGE_NAME.equals(IreaderApplication.getInstance().getPackageName());
    }
}
