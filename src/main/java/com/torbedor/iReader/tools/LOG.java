package com.torbedor.iReader.tools;

import android.util.Log;

import com.torbedor.iReader.app.PATH;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * App log, written through android.util.Log. The one-argument forms use the tag "iReader".
 */
public class LOG {

    public static final String TAG = "iReader";
    public static final String TAG_APM = "APM_";
    public static final String LOG_FILE = "request.log";

    /**
     * Time of the previous time() call, so each call logs the gap since the one before.
     */
    public static long sLastTime;

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void D(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    /**
     * Performance monitor log: the tag gets the APM_ prefix.
     */
    public static void APM_D(String tag, String msg) {
        Log.d(TAG_APM + tag, String.valueOf(msg));
    }

    /**
     * Logs the message with the milliseconds passed since the previous call.
     */
    public static void time(String msg) {
        long now = System.currentTimeMillis();
        long gap = sLastTime == 0 ? 0 : now - sLastTime;
        sLastTime = now;
        Log.d(TAG, msg + " time:" + now + " +" + gap + "ms");
    }

    public static void log2File(String url) {
        log2File(url, null);
    }

    /**
     * Appends the request url and its parameters to request.log in the log dir.
     */
    public static synchronized void log2File(String url, Map<String, String> params) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        line.append(' ').append(url);
        if (params != null) {
            line.append(' ').append(params.toString());
        }
        line.append('\n');
        Log.d(TAG, line.toString());
        FileWriter writer = null;
        try {
            FILE.createDir(PATH.getLogDir());
            writer = new FileWriter(PATH.getLogDir() + LOG_FILE, true);
            writer.write(line.toString());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            FILE.close(writer);
        }
    }
}
