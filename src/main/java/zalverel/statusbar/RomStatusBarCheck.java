package zalverel.statusbar;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * Whether the system is EMUI on Android 5.x, which colours its status bar icons itself so the bar
 * may stay translucent (StatusBarUtil's MODE_ROM_CHECK).
 */
public class RomStatusBarCheck {

    public static boolean isSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return false;
        }
        return getSystemProperty("ro.build.version.emui").length() > 0;
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
