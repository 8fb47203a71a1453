/*
 * Holds fixed build values (build type, version name and code, debug flag), a package-name string
 * and an empty-string constant as static finals.
 */
package app.config3;

public final class AppConstants {
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = false;
    public static final String DEVICE_ID_PACKAGE = "com.miui.deviceid";
    public static final String EMPTY_STRING = "";
    public static final int VERSION_CODE = 1;
}
