// Stand-in for the Umeng/agoo vendor push channels (org.android.agoo), which no public registry serves:
// no vivo push channel is present, so nothing is registered or unregistered.
package org.android.agoo.vivo;

import android.content.Context;

public class VivoRegister {

    public static void register(Context context) {
    }

    public static void unregister() {
    }
}
