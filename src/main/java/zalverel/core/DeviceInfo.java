package zalverel.core;

import android.content.Context;

import com.torbedor.iReader.app.Device;

import app.device.DeviceUtils;

/**
 * The device facts the SDK reports: device id, user agent, channel and network type.
 */
public class DeviceInfo {

    public Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DeviceInfo create(Context context) {
        return new DeviceInfo(context);
    }

    public String getDeviceId() {
        return Device.getDeviceId();
    }

    public String getUserAgent() {
        return DeviceUtils.getUserAgent(context);
    }

    public String getChannelId() {
        return Device.getChannelId();
    }

    /** -1 without a network (see Device.getNetType). */
    public int getNetworkType() {
        return Device.getNetType(context);
    }
}
