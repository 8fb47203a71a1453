/*
 * Decides, for Sentry's transport, whether events may be sent now. Nothing passes until the
 * feature switch first allows uploads. After that, every check asks ConnectivityChecker and treats
 * uncertain states as online.
 */
package zalverel.crashreport;

import android.content.Context;

import zalverel.config.FeatureSwitch;

import io.sentry.ILogger;
import io.sentry.transport.ITransportGate;

import io.sentry.android.core.internal.util.ConnectivityChecker;

public class ConnectivityGate implements ITransportGate {
    public final Context appContext;
    public final ILogger checker;
    public boolean checkedOnce;

    public ConnectivityGate(Context context, ILogger connectivityProvider) {
        appContext = context;
        checker = connectivityProvider;
    }

    /**
     * CONNECTED, UNKNOWN and NO_PERMISSION all count as online, so a missing permission or an
     * unknown state does not hold events back. Every other status does.
     */
    public boolean isStatusOk(ConnectivityChecker.Status status) {
        switch (status) {
            case CONNECTED:
            case UNKNOWN:
            case NO_PERMISSION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Once uploading has been allowed, it stays allowed
        if (!checkedOnce && !FeatureSwitch.isUploadAllowed()) {
            return false;
        }
        // Latched before the network check, so later calls skip FeatureSwitch even when that check
        // returns false.
        checkedOnce = true;
        ConnectivityChecker.Status status = ConnectivityChecker.getConnectionStatus(appContext, checker);
        return isStatusOk(status);
    }
}
