/*
 * Maps the numeric platform codes 1 and 2 to lowercase names through a SparseArray that is filled
 * once, when the class loads.
 */
package zalverel.push3;

import android.util.SparseArray;

public class Platform {

    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_IOS = 2;

    public static final SparseArray<String> platformNames;

    static {
        platformNames = new SparseArray<>();
        platformNames.put(PLATFORM_ANDROID, "android");
        platformNames.put(PLATFORM_IOS, "ios");
    }

    /**
     * 是否是已知设备(只兼容Android和IOS)
     */
    public static boolean isKnownPlatform(int platform) {
        // indexOfKey returns a negative number for an absent key, so only codes 1 and 2 count as
        // known.
        return platformNames.indexOfKey(platform) >= 0;
    }

    /**
     * 获取设备名
     */
    public static String getPlatformName(int platform) {
        // Returns null for an unregistered code such as 3.
        return platformNames.get(platform);
    }
}
