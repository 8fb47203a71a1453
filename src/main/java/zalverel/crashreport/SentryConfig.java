/*
 * Holds Sentry-related settings as static fields: an error DSN, a debug flag, and several tag keys
 * and label strings.
 */
package zalverel.crashreport;

public class SentryConfig {
    public static String DSN_ERROR_URL = "https://ERROR_DSN_KEY_PLACEHOLDER@sentry.example/136";
    public static boolean debugEnabled = false;
    public static String EVENT_TAG_KEY = "android_event_tag";
    public static String PLATFORM_ANDROID = "android";
    public static String STRATEGY_WARNING_LABEL = "策略异常警报事件";
    public static String AD_RULE_ALERT_TAG = "android$$ad$$rule$$alert";
    public static final String HTTP_ERROR_TAG = "http_error";
}
