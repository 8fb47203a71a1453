package vip;

import com.torbedor.iReader.app.URL;

/**
 * Pages of the VIP membership.
 */
public class VipUrls {

    /** The VIP page of the store. */
    public static String vipCenterUrl = URL.URL_CHANNEL_VIP;
}
