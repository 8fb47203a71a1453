// Stand-in for the Tencent GDT ad SDK (com.qq.e), which no public registry serves:
// it initialises and has no ads to give.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    private static String appId;

    public static void init(Context context, String id) {
        appId = id;
    }
}
