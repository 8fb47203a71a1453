// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no public registry serves:
// a splash load always ends in onError, on the main thread, because no ad is available.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public interface TTAdNative {

    int NO_AD = -1;
    String NO_AD_MSG = "no ad available";

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout);

    static void reportNoAd(final SplashAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD, NO_AD_MSG);
            }
        });
    }
}
