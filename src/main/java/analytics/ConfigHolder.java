/*
 * Holds three process-wide static strings that setConfig overwrites together, so the most recent
 * call wins for every reader.
 */
package analytics;

public class ConfigHolder {
    public static String extraParam;
    public static String appId;
    public static String appChannel;

    public static void setConfig(String insteanAppId, String shuConfig, String flag){
        appId = insteanAppId;
        appChannel = shuConfig;
        extraParam = flag;
    }
}
