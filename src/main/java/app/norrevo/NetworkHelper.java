package app.norrevo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import zalverel.util.Log2;

/**
 * The network state of the push connection. A connectivity change is passed on to the socket
 * threads, which connect only on Wi-Fi.
 */
public class NetworkHelper {

    private static volatile NetworkHelper instance;

    public volatile int networkType = -1;
    public volatile String apn = "";
    public volatile boolean connected;

    public static NetworkHelper getInstance() {
        if (instance == null) {
            synchronized (NetworkHelper.class) {
                if (instance == null) {
                    instance = new NetworkHelper();
                }
            }
        }
        return instance;
    }

    /** Reads the current network. */
    public void init() {
        update();
    }

    public void onConnectivityChanged(Intent intent) {
        update();
        SocketThreadManager.getInstance().onConnChanged(connected);
    }

    private void update() {
        NetworkInfo info = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) AppContext.getInstance().getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                info = manager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            Log2.e(e);
        }
        if (info != null && info.isConnected()) {
            connected = true;
            networkType = info.getType();
            apn = info.getExtraInfo() == null ? "" : info.getExtraInfo();
        } else {
            connected = false;
            networkType = -1;
            apn = "";
        }
    }

    public boolean isWifiType() {
        return networkType == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isWifiAvailable() {
        return connected && isWifiType();
    }

    public String getApn() {
        return apn;
    }
}
