// Stand-in for the Umeng/agoo vendor push channels (org.android.agoo), which no public registry serves:
// no OPPO push channel is present, so nothing is registered.
package org.android.agoo.oppo;

import android.content.Context;

public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
    }
}
