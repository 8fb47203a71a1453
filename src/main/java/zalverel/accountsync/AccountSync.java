package zalverel.accountsync;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.plugin.BatchDownloadTask;

/**
 * Acts on what the timed config channel and the web pages hand over: the plugin versions the
 * server offers (task 17), and app downloads a page asks for.
 */
public class AccountSync {

    /**
     * value is the server's plugin list, entries {"type": plugin id, "version", ...}; each plugin
     * that is older here is updated.
     */
    public static void handleAccountSync(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONArray plugins = new JSONArray(value);
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject plugin = plugins.optJSONObject(i);
                if (plugin == null) {
                    continue;
                }
                String pluginId = plugin.optString("type");
                double version = plugin.optDouble("version", 0);
                if (!TextUtils.isEmpty(pluginId) && PluginManager.getPluginVersion(pluginId) < version) {
                    BatchDownloadTask.getInstance().requestUpdate(pluginId, version, false);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /** Starts the download of the app a page offers. */
    public static void sync(Activity activity, FileDownloadInfor info) {
        zalverel.download.AccountSync.startDownload(activity, info);
    }
}
