/*
 * Settings facade whose setters forward a flag or number to a ConfigChanger instance or to static
 * CartoonHelper methods. Two URL settings are instead stored in a SharedPreferences file, but only
 * when they look like web URLs.
 */
package zalverel.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
    
    /**
     * This is the preference file name as spelled; changing it would make the helper read and
     * write a different file and lose the stored URLs.
     */
    public static final String PREF_NAME = "SettingHepler";
    
    public static final String AUTO_BUY_URL = "AutoBuyUrl";
    public static final String ACCOUNT_SAFETY_URL = "AccountSafetyUrl";
    
    /**
     * Each helper instance has its own ConfigChanger, and all reader-config setters below go
     * through it.
     */
    public ConfigChanger configChanger = new ConfigChanger();
    public SharedPreferences preferences;
    {
        // Opened in an instance initializer, so the app context must already be available whenever
        // a SettingHelper is constructed.
        preferences = APP.getAppContext().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
    }
    
    /**
     * The three cartoon setters write CartoonHelper's sensor, network-alert and double-click-zoom
     * flags, in that order.
     */
    public void setCartoonEnabled(boolean enabled) {
        CartoonHelper.setSensorEnable(enabled);
    }

    public void setCartoonAutoPlay(boolean enabled) {
        CartoonHelper.setCartoonNetworkAlert(enabled);
    }

    public void setCartoonAutoScroll(boolean enabled) {
        CartoonHelper.setCartoonDoubleClickZoom(enabled);
    }

    public void setVolumeKeyEnabled(boolean enabled) {
        configChanger.enableVolumeKey(enabled);
    }

    public void setMindTime(int time) {
        configChanger.restMindTimeTo(time);
    }

    public void setReadProgressStyle(int style) {
        configChanger.restReadProgStyleTo(style);
    }

    public void setAnimationDisabled(boolean disabled) {
        configChanger.disableAnimation(disabled);
    }

    public void setFullScreenNextPage(boolean enabled) {
        configChanger.enableFullScreenNextPage(enabled);
    }

    /**
     * The value is passed through unchanged and is treated as a number of minutes.
     */
    public void setCustomLightUpTime(final int timeIn_Minute) {
        configChanger.customLightUpTimeTo(timeIn_Minute);
    }
    
    public void setShowBatteryNumber(boolean enabled) {
        configChanger.enableShowBatteryNumber(enabled);
    }

    public void setShowTopInfoBar(boolean enabled) {
        configChanger.enableShowTopInfoBar(enabled);
    }

    public void setShowBottomInfoBar(boolean enabled) {
        configChanger.enableShowBottomInfoBar(enabled);
    }
    
    public void setShowSysBar(boolean enabled) {
        configChanger.enableShowSysBar(enabled);
    }

    public void setShowImmersive(boolean enabled) {
        configChanger.enableShowImmersive(enabled);
    }

    public void setTwoPageMode(boolean enabled) {
        configChanger.enableTwoPage(enabled);
    }
    
    public void setGlobalRealBook(boolean enabled) {
        configChanger.enableGlobalRealBook(enabled);
    }

    public void setCloudEnabled(boolean enabled) {
        configChanger.enableCloud(enabled);
    }

    public void setAutoBuyUrl(String newValue){
        if (!TextUtils.isEmpty(newValue)) {
            if (newValue.startsWith("http://") || newValue.startsWith("https://")) {
                Util.setSetting(preferences, AUTO_BUY_URL, newValue);
            }
        }
    }

    /**
     * Uses the same validation as setAutoBuyUrl, but stores the value under the account-safety
     * key.
     */
    public void setAccountSafetyUrl(String newValue){
        if (!TextUtils.isEmpty(newValue)) {
            if (newValue.startsWith("http://") || newValue.startsWith("https://")) {
                Util.setSetting(preferences, ACCOUNT_SAFETY_URL, newValue);
            }
        }
    }
    
    public String getEmptyUrl() {
        return "";
    }

}
