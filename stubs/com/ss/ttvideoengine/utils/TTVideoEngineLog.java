// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// its log, written to the Android log.
package com.ss.ttvideoengine.utils;

import android.util.Log;

public class TTVideoEngineLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
