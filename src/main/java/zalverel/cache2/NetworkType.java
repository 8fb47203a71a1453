package zalverel.cache2;

import android.content.Context;

import app.util2.NetworkUtil;

/**
 * How fast the network is, for choosing when images load while a list scrolls: 3 fast (Wi-Fi,
 * 4G and up), 2 medium (3G or unknown mobile), 1 slow (2G), 0 none.
 */
public class NetworkType {

    public static int getNetworkType(Context context) {
        switch (NetworkUtil.getNetworkClassCode(context)) {
            case NetworkUtil.NETWORK_WIFI:
            case NetworkUtil.NETWORK_4G:
            case NetworkUtil.NETWORK_5G:
                return 3;
            case NetworkUtil.NETWORK_3G:
            case NetworkUtil.NETWORK_MOBILE:
                return 2;
            case NetworkUtil.NETWORK_2G:
                return 1;
            default:
                return 0;
        }
    }

    public static int getType(Context context) {
        return getNetworkType(context);
    }
}
