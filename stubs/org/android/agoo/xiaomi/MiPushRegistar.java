// Stand-in for the Umeng/agoo vendor push channels (org.android.agoo), which no public registry serves:
// no Xiaomi push channel is present, so nothing is registered or unregistered.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }

    public static void unregister(Context context) {
    }
}
