// Stand-in for the Umeng/agoo vendor push channels (org.android.agoo), which no public registry serves:
// no Huawei push channel is present, so nothing is registered.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}
