// Stand-in for the Maplehaze ad SDK (com.maplehaze.adsdk), which no public registry serves:
// it initialises and has no ads to give.
package com.maplehaze.adsdk;

import android.content.Context;

public class MaplehazeSDK {

    private static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }
}
