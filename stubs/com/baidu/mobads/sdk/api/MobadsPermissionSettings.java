// Stand-in for the Baidu mobads SDK (com.baidu.mobads), which no public registry serves.
// The flags are kept; the stand-in reads nothing either way.
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {

    private static boolean readDeviceId;
    private static boolean appList;

    public static void setPermissionReadDeviceID(boolean allow) {
        readDeviceId = allow;
    }

    public static void setPermissionAppList(boolean allow) {
        appList = allow;
    }
}
