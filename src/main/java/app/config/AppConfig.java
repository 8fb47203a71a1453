/*
 * Build-time constants: application id, release build type with DEBUG off, an empty flavor,
 * version code 1 and version name "1.0".
 */
package app.config;

public final class AppConfig {

    public static final String APPLICATION_ID = "com.example.aacplayer";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "com.example.aacplayer";
}
