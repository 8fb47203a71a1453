// Stand-in for ConnectivityChecker of sentry-android-core 6.x (io.sentry.android.core), which the
// Sentry 7.14 on the class path no longer has and which the callers call with their own provider:
// it reads the network state from the system's ConnectivityManager.
package io.sentry.android.core.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {

    public enum Status {
        CONNECTED,
        NOT_CONNECTED,
        NO_PERMISSION,
        UNKNOWN
    }

    /**
     * The provider is the caller's own and is not needed to read the state.
     */
    public static Status getConnectionStatus(Context context, Object provider) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return Status.NO_PERMISSION;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return Status.UNKNOWN;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return Status.NOT_CONNECTED;
        }
        return info.isConnected() ? Status.CONNECTED : Status.NOT_CONNECTED;
    }
}
