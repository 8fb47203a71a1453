package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;

/**
 * The kind of network that is connected: Wi-Fi or mobile, and its name for diagnostics.
 */
public class NetworkUtil2 {

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable() {
        return activeInfo(APP.getAppContext()) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "WIFI", the mobile subtype (e.g. "LTE"), or "NONE". */
    public static String getNetTypeName(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        String sub = info.getSubtypeName();
        return sub == null || sub.length() == 0 ? info.getTypeName() : sub;
    }
}
