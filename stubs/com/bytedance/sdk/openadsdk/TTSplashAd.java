// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no public registry serves.
// The stand-in never loads a splash ad, so no object of this type is handed out.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTSplashAd {

    interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    View getSplashView();

    void setNotAllowSdkCountdown();

    void setSplashInteractionListener(AdInteractionListener listener);
}
