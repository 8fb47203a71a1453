package oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

/**
 * Tells the maker of the device (by Build.MANUFACTURER and Build.BRAND), which decides where
 * OaidManager asks for the advertising id.
 */
public final class DeviceBrandChecker {

    private DeviceBrandChecker() {
    }

    private static boolean is(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuawei() {
        return is("HUAWEI");
    }

    public static boolean isHonor() {
        return is("HONOR");
    }

    public static boolean isXiaomi() {
        return is("XIAOMI");
    }

    public static boolean isRedmi() {
        return is("REDMI");
    }

    public static boolean isPoco() {
        return is("POCO");
    }

    public static boolean isVivo() {
        return is("VIVO");
    }

    public static boolean isMeizu() {
        return is("MEIZU");
    }

    public static boolean isNubia() {
        return is("NUBIA");
    }

    /** 酷赛 phones, whose KeyguardManager gives the id. */
    public static boolean isCoolpadPhone() {
        return is("COOSEA");
    }

    public static boolean isOppo() {
        return is("OPPO");
    }

    public static boolean isRealme() {
        return is("REALME");
    }

    public static boolean isLenovo() {
        return is("LENOVO");
    }

    public static boolean isZui() {
        return is("ZUK") || !TextUtils.isEmpty(getSystemProperty("ro.zui.version"));
    }

    public static boolean isSamsung() {
        return is("SAMSUNG");
    }

    public static boolean isAsus() {
        return is("ASUS");
    }

    /** 酷派: the device carries Coolpad's id service. */
    public static boolean isCoolpad(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 卓易 (Freeme OS). */
    public static boolean isCreator() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.freeme.label"));
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }
}
