package com.torbedor.net;

import android.os.Handler;
import android.os.Looper;

/**
 * A server answer of the form {"code":..,"msg":..,"body":..}; body keeps the JSON text of the
 * answer's body.
 */
public class NetResponse {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public int code;
    public String msg;
    public String body;

    /**
     * Runs r on the main thread (at once when already there).
     */
    public void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN_HANDLER.post(r);
        }
    }
}
