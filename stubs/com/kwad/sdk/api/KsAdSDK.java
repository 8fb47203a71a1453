// Stand-in for the Kuaishou ad SDK (com.kwad.sdk), which no public registry serves:
// it initialises and has no ads to give.
package com.kwad.sdk.api;

import android.content.Context;

public class KsAdSDK {

    private static SdkConfig config;

    public static boolean init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        return true;
    }
}
