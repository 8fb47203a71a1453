/*
 * Static helpers that start the two settings screens from an activity.
 */
package zalverel.settings;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;

public class SettingNavigator {

    public static void openMySetting(Activity activity) {
        Intent intent = new Intent(activity, ActivityMySetting.class);
        activity.startActivity(intent);
    }
    
    /**
     * The activity serves only as the Intent context; the launch goes through
     * APP.startActivityForResult with request code 17, and the type is passed under the
     * "setting_type" extra.
     */
    public static void openReaderSetting(Activity activity, String settingType) {
        Intent intent = new Intent(activity, ActivityReaderSetting.class);
        intent.putExtra("setting_type", settingType);
        APP.startActivityForResult(intent, 17);
    }
    
}
