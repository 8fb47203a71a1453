// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no public registry serves:
// it initialises at once and every load answers that no ad is available.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdManager adManager;

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        adManager = new TTAdManager() {
            @Override
            public TTAdNative createAdNative(Context context) {
                return new TTAdNative() {
                    @Override
                    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
                        TTAdNative.reportNoAd(listener);
                    }
                };
            }
        };
        if (callback != null) {
            callback.success();
        }
    }

    /**
     * Null until init has run.
     */
    public static TTAdManager getAdManager() {
        return adManager;
    }
}
