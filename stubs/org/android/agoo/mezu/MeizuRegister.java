// Stand-in for the Umeng/agoo vendor push channels (org.android.agoo), which no public registry serves:
// no Meizu push channel is present, so nothing is registered.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}
