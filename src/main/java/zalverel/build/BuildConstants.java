/*
 * Compile-time build settings: release type, library group, debugging off, empty flavor fields and
 * -1 as the invalid version.
 */
package zalverel.build;

public final class BuildConstants {

    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_GROUP = "android.arch.core";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final int INVALID_VERSION = -1;
    public static final String FLAVOR_DIMENSION = "";

}
