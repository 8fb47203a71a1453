package zalverel.util;

import android.util.Log;

/**
 * Log of the push connection: messages and errors under one tag, so the push socket can be
 * followed on its own.
 */
public class Log2 {

    public static final String TAG = "Norrevo";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void logError(Throwable e) {
        e(e);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
    }

    public static void error(String msg, Throwable e) {
        e(msg, e);
    }
}
