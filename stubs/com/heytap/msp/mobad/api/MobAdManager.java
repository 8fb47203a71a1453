// Stand-in for the HeyTap (OPPO) mobad SDK (com.heytap.msp.mobad), which no public registry serves:
// init reports success at once; the stand-in has no ads to give.
package com.heytap.msp.mobad.api;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.IInitListener;

public class MobAdManager {

    private static final MobAdManager INSTANCE = new MobAdManager();

    private String appId;

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params, IInitListener listener) {
        this.appId = appId;
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
