/*
 * Drives the eye-protection settings: an on/off switch, three seek bars for the color, intensity
 * and dim values, a help link and a reset entry. ReadConfig from ConfigMgr holds every value.
 * onCreate inflates the XML, looks up the preferences, attaches this fragment as listener and
 * loads the config into the controls, and onActivityResult reloads them. Seek-bar drags write to
 * ReadConfig and reapply the ScreenFilterService filter while protection is on. A drag with
 * protection off may ask Util.changeProtectEyesMIUILocal to enable it, and the switch is then
 * re-read when the gesture is cancelled.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MotionEvent;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.tools.Util;

import web.WebLauncher;

/**
 * 护眼模式
 */
public class FragmentSettingProtectEye extends AbsFragmentSetting implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, PreferenceSeekBar.SeekListener {

    public Preference howPref;
    public PreferenceSwitch switchPref;
    public PreferenceSeekBar colorSeekBar, alphaSeekBar, brightnessSeekBar;
    public PreferenceRightIcon defaultPref;
    /**
     * Set when a drag with protection off has asked to turn it on; the next ACTION_CANCEL re-reads
     * the switch from config and clears the flag.
     */
    public boolean needRefresh;
    public long lastUpdateTime;

    private void initViews() {
        howPref = findPreference(getString(R.string.setting_key_protect_eyes_how));
        switchPref = (PreferenceSwitch) findPreference(getString(R.string.setting_key_protect_eyes_switch));
        colorSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_color));
        alphaSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_alpha));
        brightnessSeekBar = (PreferenceSeekBar) findPreference(getString(R.string.setting_key_protect_eyes_screenbrightness));
        defaultPref = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_protect_default));
        // Tints the reset entry's icon with colorAccent each time its view is bound.
        defaultPref.setBindListener(new PreferenceRightIcon.BindListener() {
            @Override
            public void onBind() {
                defaultPref.setIconColor(getResources().getColor(R.color.colorAccent));
            }
        });
    }

    private void initAlphaSeekBar() {
        alphaSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_alpha));
        // Intensity runs 1..100 and onEvent labels it with %; the bar starts at the stored
        // mProtectEyesIntensity.
        alphaSeekBar.setMax(100);
        alphaSeekBar.setMin(1);
        int alpha = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
        alphaSeekBar.setProgress(alpha);
    }

    private void refreshSwitch() {
        boolean protect = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        // The switch is updated only once initViews has found it.
        if (switchPref != null)
            switchPref.setChecked(protect);
    }

    private void initColorSeekBar() {
        colorSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_color));
        // Color runs 1000..3500 and onEvent labels it with a k suffix, e.g. 2400 shows as "2400k".
        colorSeekBar.setMax(3500);
        colorSeekBar.setMin(1000);
        int color = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
        colorSeekBar.setProgress(color);
    }

    private void initBrightnessSeekBar() {
        brightnessSeekBar.setTitleText(getResources().getString(R.string.setting_protect_eyes_screenBrightness));
        // Dim runs 0..80, labelled with %, e.g. 30 shows as "30%".
        brightnessSeekBar.setMax(80);
        brightnessSeekBar.setMin(0);
        int dim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
        brightnessSeekBar.setProgress(dim);
    }

    /**
     * Loads every control from ReadConfig; used on create and after an activity result so the
     * screen matches the stored values.
     */
    private void refreshAll() {
        refreshSwitch();
        initColorSeekBar();
        initAlphaSeekBar();
        initBrightnessSeekBar();
    }

    /**
     * While the thumb is held the host activity's gestures are turned off, and releasing turns
     * them back on; the cast expects the host to be an ActivityBase.
     */
    @Override
    public void onTrackingTouch(boolean isTouched) {
        ((ActivityBase) getActivity()).setGuestureEnable(!isTouched);
    }

    @Override
    public void onEvent(Preference preference, int type, int value, boolean is) {
        // ACTION_DOWN only updates the label; ACTION_MOVE also writes the value into ReadConfig,
        // but only when is is true or protection is already on, so a drag with both false changes
        // the label alone.
        if (preference == colorSeekBar) {
            if (type == MotionEvent.ACTION_MOVE) {
                colorSeekBar.setValueText(value + "k");
                if (is
                        || ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesColor(value);
            } else if (type == MotionEvent.ACTION_DOWN)
                colorSeekBar.setValueText(value + "k");

        } else if (preference == alphaSeekBar) {
            if (type == MotionEvent.ACTION_MOVE) {
                alphaSeekBar.setValueText(value + "%");
                if (is
                        || ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesIntensity(value);
            } else if (type == MotionEvent.ACTION_DOWN)
                alphaSeekBar.setValueText(value + "%");

        } else if (preference == brightnessSeekBar) {
            if (type == MotionEvent.ACTION_MOVE) {
                brightnessSeekBar.setValueText(value + "%");
                if (is
                        || ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyesDim(value);
            } else if (type == MotionEvent.ACTION_DOWN)
                brightnessSeekBar.setValueText(value + "%");
        }

        // On each move with protection on, ScreenFilterService.applyFilterSettings is called. With
        // protection off and is true, changeProtectEyesMIUILocal is asked to turn it on.
        if (type == MotionEvent.ACTION_MOVE) {
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes && type != MotionEvent.ACTION_DOWN) {
                if (!ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                    ConfigMgr.getInstance().getReadConfig().changeProtectEyes(true);
                ScreenFilterService.applyFilterSettings(APP.getAppContext());
            } else {
                if (is && type != MotionEvent.ACTION_DOWN) {
                    Util.changeProtectEyesMIUILocal(switchPref, true, new Runnable() {
                                @Override
                                public void run() {
                                    switchPref.setChecked(false);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    switchPref.setChecked(false);
                                }
                            }
                    );
                    needRefresh = true;
                }
            }
        }
        // ACTION_CANCEL ends a drag: if that drag asked to enable protection, the switch is
        // reloaded from mProtectEyes so it shows the real outcome.
        if (type == MotionEvent.ACTION_CANCEL) {
            if (needRefresh) {
                refreshSwitch();
                needRefresh = false;
            }
        }
    }

    public boolean handlePreferenceChange(Preference preference, Object newValue) {
        // Starts as true, so a switch other than switchPref is accepted unchanged; the cast
        // expects a Boolean value.
        boolean handled = true;
        boolean is = (boolean) newValue;
        if (switchPref == preference) {
            // The result of changeProtectEyesMIUILocal becomes the return value, so when it is
            // false the framework leaves the switch as it was; both callbacks uncheck the switch.
            handled = Util.changeProtectEyesMIUILocal(switchPref, is, new Runnable() {
                        @Override
                        public void run() {
                            switchPref.setChecked(false);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            switchPref.setChecked(false);
                        }
                    }
            );
            // The content description follows mProtectEyes after the call, not the requested
            // value, so it reflects the state the config ended up in.
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                Util.setContentDesc(switchPref, "eye_protect/on");
            else
                Util.setContentDesc(switchPref, "eye_protect/off");
        }
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only SwitchPreference instances are handled; any other change is rejected by returning
        // false.
        return preference instanceof SwitchPreference ? handlePreferenceChange(preference, newValue) : false;
    }

    /**
     * Empty, so a presenter passed here is ignored and this screen works through ConfigMgr
     * directly.
     */
    @Override
    public void setPresenter(Object presenter) {
    }

    public boolean handlePreferenceClick(Preference preference) {

        if (howPref == preference) {
            WebLauncher.openUrl(getActivity(), URL.EYES_PROTECT_INTRODUCTION_URL, false);
        } else if (defaultPref == preference) {
            // Resets the stored values first, then reads them back into the three bars; the filter
            // is reapplied only when protection is on, and changeProtectEyesPop(true) is called in
            // both cases.
            ConfigMgr.getInstance().getReadConfig().recoveryProtectEyesSetting();
            int color = ConfigMgr.getInstance().getReadConfig().mProtectEyesColor;
            int alpha = ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity;
            int dim = ConfigMgr.getInstance().getReadConfig().mProtectEyesDim;
            colorSeekBar.setProgress(color);
            alphaSeekBar.setProgress(alpha);
            brightnessSeekBar.setProgress(dim);
            if (ConfigMgr.getInstance().getReadConfig().mProtectEyes)
                ScreenFilterService.applyFilterSettings(getActivity());

            ConfigMgr.getInstance().getReadConfig().changeProtectEyesPop(true);
        }
        // Clicks are reported as handled, including on preferences this method does not match.
        return true;
    }

    public void bindListeners() {

        // Uses the fields assigned by initViews, which onCreate calls before this.
        howPref.setOnPreferenceClickListener(this);
        switchPref.setOnPreferenceChangeListener(this);
        defaultPref.setOnPreferenceClickListener(this);
        colorSeekBar.setListener(this);
        alphaSeekBar.setListener(this);
        brightnessSeekBar.setListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return handlePreferenceClick(preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the switch and bars from ReadConfig after any returned result, whatever the
        // request code.
        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_protecteyes);
        initViews();
        bindListeners();
        refreshAll();
    }
}
