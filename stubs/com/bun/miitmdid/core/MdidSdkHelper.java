// Stand-in for the MSA device-id SDK (com.bun.miitmdid), which no public registry serves:
// no device here offers the ids, so InitSdk answers "device not supported" and calls no listener,
// and no certificate is accepted.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /**
     * Version of this stand-in.
     */
    public static final int SDK_VERSION_CODE = 0;

    public static final int DEVICE_NOT_SUPPORTED = 1008611;

    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        return DEVICE_NOT_SUPPORTED;
    }

    public static boolean InitCert(Context context, String cert) {
        return false;
    }
}
