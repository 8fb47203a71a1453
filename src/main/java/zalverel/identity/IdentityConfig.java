package zalverel.identity;

/**
 * 设备标识模块构建配置
 */
public final class IdentityConfig {

    /** 当前构建类型 */
    public static final String BUILD_TYPE = "release";

    /** 模块包名 */
    public static final String LIBRARY_PACKAGE = "com.torbedor.iReader.app.identity";

    /** 是否为调试版本 */
    public static final boolean IS_DEBUG = false;

}
