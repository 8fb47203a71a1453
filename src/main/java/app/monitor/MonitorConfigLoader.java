package app.monitor;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * Applies a monitor config (the bundled inner_monitor_config.txt or /sdcard/monitor.conf) to
 * ChannelErrorMonitor. It is a JSON object with the keys of the server's connect-error config:
 * uploadSwitch ("Y" turns upload on), uploadTime in minutes, uploadMaxSize in KB, uploadUrl.
 */
public class MonitorConfigLoader {

    public void loadConfig(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(text);
            ChannelErrorMonitor.setUploadEnabled("Y".equals(config.optString("uploadSwitch")));
            if (config.has("uploadTime")) {
                ChannelErrorMonitor.setTimeout(config.optInt("uploadTime") * 60 * 1000L);
            }
            ChannelErrorMonitor.setMaxSize(config.optInt("uploadMaxSize") * 1024);
            ChannelErrorMonitor.setUploadUrl(config.optString("uploadUrl"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
