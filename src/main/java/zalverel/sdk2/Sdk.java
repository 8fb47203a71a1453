/*
 * Process-wide holder for the application context and device details. init must run first with a
 * non-null context. It keeps the application context and builds DeviceInfo once. The getters for
 * device id, user agent, channel id and network type all delegate to that DeviceInfo.
 */
package zalverel.sdk2;

import android.content.Context;

import zalverel.core.DeviceInfo;
import zalverel.core.GlobalConfig;

public final class Sdk {
    /**
     * State codes are numeric strings, with -1 for unknown.
     */
    public static final String STATE_CANCELLED = "6";
    public static final String STATE_FINISHED = "5";
    public static final String STATE_PAUSED = "4";
    public static final String STATE_PENDING = "3";
    public static final String STATE_RUNNING = "2";
    public static final String STATE_UNKNOWN = "-1";
    public Context context;
    public DeviceInfo deviceInfo;
    public static final Sdk INSTANCE = new Sdk();
    
    private void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return this.context;
    }

    public Sdk init(Context context) {
        // A null context throws instead of leaving the singleton half set up. A repeat call
        // refreshes the context but keeps the first DeviceInfo.
        if (context != null) {
            setContext(context);
            if (this.deviceInfo == null) {
                this.deviceInfo = DeviceInfo.create(context);
            }
            return INSTANCE;
        }
        throw new RuntimeException("parameter error");
    }
    
    public void setDebugMode(boolean enable) {
        GlobalConfig.getInstance().setDebugMode(enable);
    }

    public String getDeviceId() {
        return this.deviceInfo.getDeviceId();
    }

    public String getUserAgent() {
        return this.deviceInfo.getUserAgent();
    }

    public String getChannelId() {
        return this.deviceInfo.getChannelId();
    }

    public int getNetworkType() {
        return this.deviceInfo.getNetworkType();
    }

    public String getVersion() {
        return "2.0";
    }
}
