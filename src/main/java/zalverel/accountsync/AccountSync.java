package zalverel.accountsync;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.plugin.BatchDownloadTask;
import zalverel.slide.SlideManager;

/**
 * Acts on what the timed config channel and the web pages hand over: the user's profile (task
 * 13), a new check of the sign-in (task 20), the plugin versions the server offers (task 17), and
 * app downloads a page asks for.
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

    /** Task 13: value is the signed-in user's profile (nick, avatar, phone). */
    public static void handleAccountData(String value) {
        if (TextUtils.isEmpty(value) || !Account.getInstance().isLoggedIn()) {
            return;
        }
        Account.getInstance().updateProfile(value);
    }

    /** Task 20: the server asks for the sign-in to be checked again. */
    public static void handleAccountUpdate(String value) {
        SlideManager.getInstance().refreshLoginState();
    }

    /** Starts the download of the app a page offers. */
    public static void sync(Activity activity, FileDownloadInfor info) {
        zalverel.download.AccountSync.startDownload(activity, info);
    }
}
