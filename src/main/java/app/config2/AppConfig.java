/*
 * Compile-time build constants: a package name string, an update channel, a build type and a debug
 * flag.
 */
package app.config2;

public final class AppConfig {
    public static final    String packageName    = "com.qumeng.advlib" ;
    public static final    String updateChannel = "update" ;
    public static final    String buildType      = "release" ;
    public static final    boolean debug      = false ;
}
