package app.device;

import com.torbedor.iReader.tools.LOG;

/**
 * Log of the ad module and the JS bridge: messages by tag and the results of bridge calls.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        LOG.D(tag, msg);
    }

    public static void info(String tag, String msg) {
        LOG.I(tag, msg);
    }

    public static void logSuccess(String json, String tag) {
        LOG.I(tag, "success: " + json);
    }

    public static void logFailure(String json, String tag) {
        LOG.E(tag, "failure: " + json);
    }
}
