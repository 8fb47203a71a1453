package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;

/**
 * Facts about the device from the Android API: screen, network, ids and versions.
 */
public class DeviceInfor {

    public static final String TAG = "DeviceInfor";

    /** Network types: none, mobile through a wap proxy, other mobile, Wi-Fi. */
    public static final int NET_TYPE_NONE = -1;
    public static final int NET_TYPE_MOBILE_WAP = 1;
    public static final int NET_TYPE_MOBILE = 2;
    public static final int NET_TYPE_WIFI = 3;

    public static final String PREF_NAME = "device_infor";
    public static final String KEY_LAST_NET_TYPE = "last_net_type";
    public static final String KEY_OAID = MiitHelper.SP_KEY_OAID;

    public enum ScreenType {
        PHONE, PAD
    }

    /** The screen's diagonal, rounded to the sizes the reader has layouts for. */
    public enum ScreenInch {
        THREE, FOUR, FIVE, SIX, SEVEN, TEN
    }

    public static String mModelNumber = Build.MODEL;
    public static String mBrand = Build.BRAND;
    public static ScreenType mScreenType = ScreenType.PHONE;

    public static volatile int mNetType = NET_TYPE_NONE;
    public static volatile boolean mNetTypeRead = false;
    public static String mProxyHost;
    public static int mProxyPort;

    public static String mAndroidId;
    public static String mOaid;
    public static int mOaidErrCode = -1;
    public static MiitHelper.OaidListener mOaidUpdater;

    public static DisplayMetrics getMetrics(Context context) {
        Context ctx = context != null ? context : APP.getAppContext();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
        } else {
            dm.setTo(ctx.getResources().getDisplayMetrics());
        }
        return dm;
    }

    public static int DisplayWidth() {
        return DisplayWidth(APP.getAppContext());
    }

    public static int DisplayWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int DisplayHeight() {
        return DisplayHeight(APP.getAppContext());
    }

    public static int DisplayHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /** Diagonal of the screen in inches. */
    public static double getScreenInches(Context context) {
        DisplayMetrics dm = getMetrics(context);
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    public static ScreenInch getScreenInch() {
        double inch = getScreenInches(APP.getAppContext());
        if (inch < 4) {
            return ScreenInch.THREE;
        } else if (inch < 5) {
            return ScreenInch.FOUR;
        } else if (inch < 6) {
            return ScreenInch.FIVE;
        } else if (inch < 7) {
            return ScreenInch.SIX;
        } else if (inch < 9) {
            return ScreenInch.SEVEN;
        }
        return ScreenInch.TEN;
    }

    /** A large or bigger screen layout counts as a tablet. */
    public static boolean isTabletDevice() {
        int layout = APP.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen density bucket, sent as p5. */
    public static int getLCDType() {
        return APP.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.lowMemory || am.isLowRamDevice();
    }

    // ---- system bars ----

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /** Gesture navigation (no button bar), reported by the system setting navigation_mode 2. */
    public static boolean hasGestureNavMode() {
        try {
            return Settings.Secure.getInt(APP.getAppContext().getContentResolver(), "navigation_mode", 0) == 2;
        } catch (Exception e) {
            return false;
        }
    }

    /** Full-screen content under the system bars needs KitKat's immersive mode. */
    public static boolean isCanImmersive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // ---- network ----

    /** Reads the type of the network in use now and keeps it as the current type. */
    public static int getNetTypeImmediately(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return getNetTypeImmediately(context, info);
    }

    public static int getNetTypeImmediately(Context context, NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
                if (active == null || !active.isConnected()) {
                    return NET_TYPE_NONE;
                }
                info = active;
            } else {
                return NET_TYPE_NONE;
            }
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NET_TYPE_WIFI;
        }
        String extra = info.getExtraInfo();
        if (extra != null && extra.toLowerCase().contains("wap")) {
            return NET_TYPE_MOBILE_WAP;
        }
        return NET_TYPE_MOBILE;
    }

    /** The type kept since the last connectivity change, read once when nothing is kept. */
    public static int getNetType(Context context) {
        if (!mNetTypeRead) {
            setNetType(getNetTypeImmediately(context));
        }
        return mNetType;
    }

    public static void setNetType(int type) {
        mNetType = type;
        mNetTypeRead = true;
        getPrefs(APP.getAppContext()).edit().putInt(KEY_LAST_NET_TYPE, type).apply();
    }

    /** The type stored before the latest change, also across starts. */
    public static int getLastNetType(Context context) {
        if (mNetTypeRead) {
            return mNetType;
        }
        return getPrefs(context).getInt(KEY_LAST_NET_TYPE, NET_TYPE_NONE);
    }

    /**
     * The network as 1 Wi-Fi, 2 2G, 3 3G, 4 4G or later, -1 none.
     */
    public static int parserNetType() {
        Context context = APP.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            default:
                return 4;
        }
    }

    /** The network type with the mobile generation: 1 Wi-Fi, 2 2G, 3 3G, 4 4G or later, -1 none. */
    public static int getNetAndApnType(Context context) {
        return parserNetType();
    }

    /**
     * Keeps the proxy of a wap network, which requests go through; other networks have none.
     */
    public static void setURL(Context context) {
        int type = getNetType(context);
        if (type == NET_TYPE_MOBILE_WAP) {
            mProxyHost = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            try {
                mProxyPort = TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port);
            } catch (NumberFormatException e) {
                mProxyPort = 80;
            }
        } else {
            mProxyHost = null;
            mProxyPort = 0;
        }
    }

    public static String getSimType() {
        TelephonyManager tm = (TelephonyManager) APP.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String op = tm.getSimOperator();
        return op == null ? "" : op;
    }

    public static String getLocalMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            LOG.E(TAG, "mac: " + e);
        }
        WifiManager wm = (WifiManager) APP.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    // ---- ids ----

    public static String getAndroidId() {
        if (mAndroidId == null) {
            String id = Settings.Secure.getString(APP.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            mAndroidId = id == null ? "" : id;
        }
        return mAndroidId;
    }

    /**
     * The id this device is known by. Apps cannot read the IMEI since Android Q, so it is the
     * Android id.
     */
    public static String getOriginIMEI() {
        return getAndroidId();
    }

    public static String getDeviceId() {
        return getOriginIMEI();
    }

    /** The device id as its MD5, as it goes to the server. */
    public static String getEncryptDeviceId() {
        String id = getOriginIMEI();
        return TextUtils.isEmpty(id) ? "" : MD5.getMD5(id);
    }

    /** Reads the device id once, now that the phone permission may have been granted. */
    public static void initIMEI(Context context) {
        mAndroidId = null;
        getAndroidId();
    }

    /** The ROM's build id. */
    public static String getRomId() {
        return Build.DISPLAY;
    }

    /**
     * The OAID stands in for the IMEI, which apps can read only before Android Q; before Q it is
     * not asked for.
     */
    public static boolean forbidLoadOaid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static String getOaid() {
        if (mOaid == null) {
            mOaid = getPrefs(APP.getAppContext()).getString(KEY_OAID, "");
        }
        return mOaid;
    }

    public static int getOAIDErrCode() {
        return mOaidErrCode;
    }

    /** Gets whoever waits for the OAID when it arrives; null stops that. */
    public static void setOAIdsUpdater(MiitHelper.OaidListener updater) {
        mOaidUpdater = updater;
    }

    /** Asks the device's id service for the OAID; the answer is kept and passed on. */
    public static void initOaid() {
        if (forbidLoadOaid()) {
            return;
        }
        MiitHelper helper = new MiitHelper(new MiitHelper.OaidListener() {
            @Override
            public void onOaidReceived(String oaid) {
                mOaid = oaid;
                getPrefs(APP.getAppContext()).edit().putString(KEY_OAID, oaid).apply();
                MiitHelper.OaidListener updater = mOaidUpdater;
                if (updater != null) {
                    updater.onOaidReceived(oaid);
                }
            }
        });
        mOaidErrCode = helper.getDeviceIds(APP.getAppContext());
    }

    // ---- app ----

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getApkPackageName() {
        return APP.getAppContext().getPackageName();
    }

    /**
     * The parameters every report carries about device and app: p2 platform, p3 version, p4 device,
     * p5 screen, p16 model, p26 system version.
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("p2", Device.PLATFORM_ID);
        params.put("p3", Device.APP_UPDATE_VERSION);
        params.put("p4", Device.p4);
        params.put("p5", String.valueOf(getLCDType()));
        params.put("p16", urlEncode(mModelNumber));
        params.put("p26", String.valueOf(Build.VERSION.SDK_INT));
        params.put("channel_id", Device.CHANNEL_ID);
        return params;
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** Screen type from the screen size, set once the first activity exists. */
    public static void init(Activity activity) {
        mScreenType = isTabletDevice() ? ScreenType.PAD : ScreenType.PHONE;
        getNetType(activity);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
    }
}
