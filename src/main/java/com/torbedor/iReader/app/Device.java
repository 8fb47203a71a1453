package com.torbedor.iReader.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's identity towards the server (platform, version, channel, client keys, environment)
 * and the device's network state.
 */
public class Device {

    /** The client platform, sent as p2. */
    public static final String PLATFORM_ID = "1";
    public static final String P2 = PLATFORM_ID;
    public static final String CLIENT_ID = PLATFORM_ID;
    public static final String APP_PLATFORM = "android";
    public static final String CLIENT_SOURCE = "android";

    /** Server side app ids: the one this app registered under first and the current one. */
    public static final String APP_ID = "1";
    public static final String ORIGIN_APP_ID = APP_ID;
    public static final String NEW_APP_ID = APP_ID;

    /** Secret that request signatures start with (same as the account's). */
    public static final String SIGN_SECRET = com.torbedor.iReader.account.Account.SIGN_SECRET;

    /** Environment names that EnvConfig sends as env / envParam. */
    public static final String envValueOnline = "online";
    public static final String envValueGray = "gray";
    public static final String envValueSandbox = "sandbox";
    public static final String envParamOnline = "";
    public static final String envParamGray = "&env=gray";
    public static final String envParamSandbox = "&env=sandbox";

    /** Models on which device ids are not read. */
    public static final Set<String> blockedModels = new HashSet<>(Arrays.asList(new String[]{}));

    /** The meta-data entry of the manifest that names the channel the app was shipped through. */
    public static final String CHANNEL_META_KEY = "CHANNEL_ID";
    public static final String DEFAULT_CHANNEL = "0";

    public static String APP_UPDATE_VERSION = readVersionCode();
    public static String channel = readChannel();
    public static String CHANNEL_ID = channel;
    public static String channelId = channel;
    public static String CHANNEL = channel;
    public static String APP_CHANNEL = channel;

    public static String clientId = "";
    public static String clientKey = "";
    public static String appId = APP_ID;
    public static String appKey = "";
    public static String envValue = envValueOnline;
    public static String envParam = envParamOnline;
    public static String pluginId = PLATFORM_ID;

    public static String deviceId = "";
    public static String deviceModel = Build.MODEL;
    /** The device as sent in p4: maker and model. */
    public static String p4 = Build.MANUFACTURER + "_" + Build.MODEL;

    private static String readVersionCode() {
        Context context = APP.getAppContext();
        if (context == null) {
            return "0";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    private static String readChannel() {
        Context context = APP.getAppContext();
        if (context == null) {
            return DEFAULT_CHANNEL;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(CHANNEL_META_KEY) != null) {
                return String.valueOf(meta.get(CHANNEL_META_KEY));
            }
        } catch (Exception e) {
        }
        return DEFAULT_CHANNEL;
    }

    /** Takes the current channel and ids, after EnvConfig or the settings changed them. */
    public static void init() {
        CHANNEL_ID = channel;
        channelId = channel;
        CHANNEL = channel;
        APP_CHANNEL = channel;
        deviceId = DeviceInfor.getDeviceId();
        DeviceInfor.setNetType(DeviceInfor.getNetTypeImmediately(APP.getAppContext()));
    }

    public static void update() {
        init();
    }

    public static void refreshParams() {
        init();
    }

    public static void updateDeviceInfo() {
        init();
    }

    // ---- network ----

    /** -1 none, 1 wap, 2 other mobile, 3 Wi-Fi (see DeviceInfor). */
    public static int getNetType() {
        return DeviceInfor.getNetType(APP.getAppContext());
    }

    public static int getNetType(Context context) {
        return DeviceInfor.getNetType(context);
    }

    public static int getNetworkType() {
        return getNetType();
    }

    public static int getNetState() {
        return getNetType();
    }

    public static int getDeviceState() {
        return getNetType();
    }

    /** Asks the system rather than the type kept since the last change. */
    public static int getCurrentNetType() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    public static int getType() {
        return getNetType();
    }

    public static int getDeviceType() {
        return getNetType();
    }

    /** 1 phone, 2 tablet. */
    public static int getDeviceType(Context context) {
        return DeviceInfor.isTabletDevice() ? 2 : 1;
    }

    // ---- identity ----

    public static String getDeviceId() {
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = DeviceInfor.getDeviceId();
        }
        return deviceId;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getP3() {
        return APP_UPDATE_VERSION;
    }

    public static String getVersionId() {
        return APP_UPDATE_VERSION;
    }

    public static String getAppVersion() {
        return APP_UPDATE_VERSION;
    }

    /** The version name of the installed package. */
    public static String getVersionName() {
        Context context = APP.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersion() {
        return getVersionName();
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getPackageName() {
        return APP.getAppContext().getPackageName();
    }
}
