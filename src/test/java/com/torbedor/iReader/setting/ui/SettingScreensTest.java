package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.cata.bkyd.R;
import com.vellelor.cata.bkyd.LocalHostRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import zalverel.settings.SettingNavigator;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingScreensTest {

    @Rule
    public final LocalHostRule localHost = new LocalHostRule();

    @Before
    public void freshSettings() {
        // the settings of this test's application, as in a new process
        ConfigMgr.instance = null;
        SPHelper.instance = null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the activity the caller asked for, with its intent. */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return started;
    }

    @Test
    public void mySettingsShowTheItemsOfItsXml() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SettingNavigator.openMySetting(from);
        ActivityMySetting setting = startNext(from, ActivityMySetting.class);
        View root = setting.getWindow().getDecorView();

        assertEquals(setting.getString(R.string.dialog_menu_setting), setting.mToolbar.getTitle().toString());
        assertNotNull(findText(root, "账号与安全"));
        assertNotNull(findText(root, "关于"));
        // Font management is left out; exit login shows only to a logged-in user.
        assertNull(findText(root, "字体管理"));
        assertNull(findText(root, setting.getString(R.string.setting_exit_login)));
    }

    @Test
    public void readerSettingSwitchPersistsItsValue() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SettingNavigator.openMySetting(from);
        ActivityMySetting mySetting = startNext(from, ActivityMySetting.class);
        mySetting.fragment.presenter.openReadSettings();
        ActivityReaderSetting setting = startNext(mySetting, ActivityReaderSetting.class);
        assertNotNull(findText(setting.getWindow().getDecorView(), "横屏阅读"));
        TextView title = findText(setting.getWindow().getDecorView(), "音量键翻页");
        assertNotNull(title);
        boolean before = new Config_Read().mEnableVolumeKey;

        PreferenceSwitch volumeKey = (PreferenceSwitch) ((FragmentSettingDefault) setting.getFragmentManager()
                .findFragmentById(R.id.activity_setting)).findPreference(setting.getString(R.string.setting_key_read_sound_key));
        assertEquals(before, volumeKey.getSwitchButton().isChecked());
        volumeKey.getSwitchButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!before, volumeKey.isChecked());
        assertEquals(!before, new Config_Read().mEnableVolumeKey);
    }
}
