// Stand-in for the Qumeng ad SDK (com.qumeng.advlib), which no public registry serves.
// It initialises and has no ads to give.
package com.qumeng.advlib.api;

import android.content.Context;

public class AiClkAdManager {

    private static final AiClkAdManager INSTANCE = new AiClkAdManager();

    private String version;

    public static AiClkAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String version) {
        this.version = version;
    }
}
