/*
 * Backs a debug configuration page that starts from the environment settings now in effect
 * (EnvConfig, Device, URL) and lets them be edited. saveConfig writes the fields to a private
 * SharedPreferences file and then calls EnvConfig.initEnv(false). clearConfig empties that file
 * and makes the same call. A topic of -1 means no topic was chosen, and that key is not written.
 */
package app.maintab.recommend;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.core.EnvConfig;

/**
 * @Description: DG参数配置页面Presenter
 */
public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    public int urlType;
    public int configId;
    public int topic;
    public String channel;
    public String innerVersion;
    public String customHost;
    public boolean ignoreLogin;
    /**
     * Maps the urlType codes 1 to 4 to display labels. It stays null until onCreate runs
     * initEnvNames.
     */
    public SparseArray<String> envNames;

    public DgConfigPresenter(DgConfigFragment view) {
        super(view);
        urlType = EnvConfig.urlType;
        configId = EnvConfig.configure;
        channel = Device.CHANNEL;
        innerVersion = Device.APP_UPDATE_VERSION;
        customHost = URL.URL_BASE_PHP;
        topic = -1;
        ignoreLogin = EnvConfig.loginIgnore;
    }

    private void initEnvNames() {
        envNames = new SparseArray<String>();
        envNames.put(1, "灰度");
        envNames.put(2, "仿真");
        envNames.put(3, "正式");
        envNames.put(4, "沙盒");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEnvNames();
    }

    public void saveConfig(String configId, String channel, String innerVersion, String customHost) {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode());
        SharedPreferences.Editor editor = sp.edit();
        // urlType is always saved, while the other settings are saved only when they hold a value.
        editor.putInt("com.torbedor.iReader.UrlType", this.urlType);
        // configId is parsed and stored only for urlType 2; a non-numeric string makes
        // Integer.parseInt throw NumberFormatException before apply runs.
        if (urlType == 2 && !TextUtils.isEmpty(configId)) {
            this.configId = Integer.parseInt(configId);
            editor.putInt("com.torbedor.iReader.configure", this.configId);
        }
        // Empty strings are skipped, so the value saved earlier under that key stays in the file.
        if (!TextUtils.isEmpty(channel)) {
            editor.putString("com.torbedor.iReader.channel", channel);
        }
        if (!TextUtils.isEmpty(innerVersion)) {
            editor.putString("com.torbedor.iReader.innerversion", innerVersion);
        }
        if (!TextUtils.isEmpty(customHost)) {
            editor.putString("com.torbedor.iReader.custom_host", customHost);
        }
        editor.putBoolean("com.torbedor.iReader.login_ignore", ignoreLogin);
        if (topic != -1) {
            editor.putInt("com.torbedor.iReader.topic", topic);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // initEnv runs only after the edit is in memory.
        editor.apply();
        EnvConfig.initEnv(false);
    }

    public void clearConfig() {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode());
        // Removes every key in this preference file, not only the keys that saveConfig writes.
        sp.edit().clear().apply();
        EnvConfig.initEnv(false);
    }

}
