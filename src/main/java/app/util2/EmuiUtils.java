/*
 * Detects whether the device runs EMUI and at which API level by reading two system properties and
 * caching them in static fields. initEmuiVersion fills sEmuiVersion and sEmuiSdkInt under the
 * class lock and then normalizes the level, and each query method reaches it first through isEmui.
 * A level of -1 and a version of "NONE" mark the unread state; values are read once unless the
 * version could not be read, in which case each call tries again, and after initialization the
 * level is never -1.
 */
package app.util2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * EMUI 系统版本检测工具类。
 */
public class EmuiUtils {

    public static int sEmuiSdkInt = -1;

    public static String sEmuiVersion = "NONE";
    public static final String EMUI_3_0_VERSION = "EmotionUI_3.0";

    public static final String MODULE_NAME = "Utils";

    public static final String EMUI_PREFIX = "EmotionUI_";

    /**
     * Judge if Current Android OS is Emui OS
     *
     * @return the true is emui os
     */
    public static boolean isEmui() {
        initEmuiVersion();
        // A positive level alone is enough; otherwise the version string must contain
        // "EmotionUI_".
        if (sEmuiSdkInt > 0) {
            return true;
        }
        if (sEmuiVersion.contains(EMUI_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * to set emui version
     */
    public static void initEmuiVersion() {
        synchronized (EmuiUtils.class) {
            // Runs whenever either field still holds its unread marker, so a failed reflection
            // read is retried on the next call.
            if (sEmuiSdkInt == -1 || "NONE".equals(sEmuiVersion)) {
                // read the EMUI version and API level from the system properties via reflection
                try {
                    // SystemProperties is a hidden platform class reached by reflection; missing
                    // properties come back as the defaults "" and 0.
                    Class<?> clz = Class.forName("android.os.SystemProperties");
                    Method getMethod = clz.getDeclaredMethod("get", String.class, String.class);
                    Method getIntMethod = clz.getDeclaredMethod("getInt", String.class, int.class);

                    sEmuiVersion = (String) getMethod.invoke(null, "ro.build.version.emui", "");
                    sEmuiSdkInt = (int) getIntMethod.invoke(null, "ro.build.hw_emui_api_level", 0);

                    // A property value of -1 is mapped to 0.
                    sEmuiSdkInt = sEmuiSdkInt == -1 ? 0 : sEmuiSdkInt;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a failed read, so an unread level becomes 0.
                    sEmuiSdkInt = sEmuiSdkInt == -1 ? 0 : sEmuiSdkInt;
                    // With level 0 and a version string read, the level becomes 7 if isEmui3
                    // matches the version, else stays 0; that call re-enters initEmuiVersion under
                    // the same reentrant lock and returns at once, since neither marker remains.
                    sEmuiSdkInt = sEmuiSdkInt == 0 && !"NONE".equals(sEmuiVersion) ? (isEmui3() ? 7 : 0) : sEmuiSdkInt;
                    // A level still 0 on API 24 (VERSION_CODES.N) becomes EMUI_LEVEL_11 whatever
                    // the version string, e.g. an empty version on API 24 ends as level 11, after
                    // which isEmui returns true.
                    sEmuiSdkInt = (sEmuiSdkInt == 0 && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N) ? EmuiApiLevel.EMUI_LEVEL_11 : sEmuiSdkInt;
                }

                String log = "EMUI_VERSION = " + sEmuiVersion + " EMUI_SDK_INT = " + sEmuiSdkInt;
            }
        }
    }

    /**
     * Check if current emui api level is at least 20
     *
     * @return if is emui sdk at least
     */
    public static boolean isEmuiSdkAtLeast20() {
        return isEmui() && sEmuiSdkInt >= 20;
    }

    /**
     * Judge if Current Emui version is Emui 3.0
     *
     * @return the true if emui is emui 3 0
     */
    public static boolean isEmui3() {
        boolean isEmui3 = isEmui();
        if (isEmui3) {
            // If the sdk version is 7, then it must be emui 3.
            isEmui3 = sEmuiSdkInt == EmuiApiLevel.EMUI_LEVEL_7;

            // Otherwise falls back to the version string containing "EmotionUI_3.0".
            isEmui3 = isEmui3 ? true : sEmuiVersion.contains(EMUI_3_0_VERSION);
        }
        return isEmui3;
    }

    /**
     * Named EMUI API level values; within this class only EMUI_LEVEL_7 and EMUI_LEVEL_11 are read,
     * and EMUI_LEVEL_8 and EMUI_LEVEL_8_ALT share the value 8.
     */
    public static class EmuiApiLevel {
        public static final int EMUI_LEVEL_7 = 7;
    	public static final int EMUI_LEVEL_6 = 6;
        public static final int EMUI_LEVEL_5 = 5;
        public static final int EMUI_LEVEL_9 = 9;
        public static final int EMUI_LEVEL_15 = 15;
        public static final int EMUI_LEVEL_16 = 16;
        public static final int EMUI_LEVEL_17 = 17;
        public static final int EMUI_LEVEL_8 = 8;
        public static final int EMUI_LEVEL_8_ALT = 8;
        public static final int EMUI_LEVEL_4 = 4;
        public static final int EMUI_LEVEL_1 = 1;
        public static final int EMUI_LEVEL_2 = 2;
        public static final int EMUI_LEVEL_3 = 3;
        public static final int EMUI_LEVEL_0 = 0;
        public static final int EMUI_LEVEL_10000 = 10000;
        public static final int EMUI_LEVEL_10 = 10;
        public static final int EMUI_LEVEL_12 = 12;
        public static final int EMUI_LEVEL_20 = 20;
        public static final int EMUI_LEVEL_14 = 14;
        public static final int EMUI_LEVEL_19 = 19;
        public static final int EMUI_LEVEL_11 = 11;
    }
}
