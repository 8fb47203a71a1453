/*
 * Thin wrapper over android.util.Log: errors go to Log.e, and debug messages are dropped.
 */
package app.util3;

import android.util.Log;

/**
 * 写日志
 */
public class Logger {

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message)
    {
    	// 调试日志不输出
    }
}
