/*
 * Shows a full-width dialog with one switch that turns EPUB font changing on or off in the read
 * config. onCreate() loads the switch from the stored mEnableEpubChangeFont value. Each toggle
 * then saves the new value, notifies GlobalObserver, updates the switch's content description and
 * shows a success toast.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.vellelor.cata.bkyd.R;
import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.TipToast;

public class EpubSettingFontDilaog extends BaseDialog {

    private SwitchCompat switchButton;

    public EpubSettingFontDilaog(Context context) {
        super(context, R.style.EpubSettingFontDilaog);
        // Window animations are set in the constructor, before the dialog is shown.
        getWindow().setWindowAnimations(R.style.Animation_menuAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_epub_font_setting);
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // does not save, notify or show a toast.
        switchButton.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
        // The description encodes the state as "epub_support_change_font/on" or
        // "epub_support_change_font/off" and is rewritten on every toggle to stay in step with the
        // switch.
        Util.setContentDesc(switchButton, "epub_support_change_font/" + (ConfigMgr.getInstance().getReadConfig
                ().mEnableEpubChangeFont ? "on" : "off"));
    }

    /**
     * The field initializer runs during construction, so the listener already exists when
     * onCreate() attaches it.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        @SensorsDataInstrumented
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ConfigMgr.getInstance().getReadConfig().changeEpubFont(isChecked);
            GlobalObserver.getInstance().notifyEpubFontSwitchChange(isChecked);
            Util.setContentDesc(switchButton, "epub_support_change_font/" + (isChecked ? "on" : "off"));
            TipToast.show(R.string.set_success);
            SensorsDataAutoTrackHelper.trackViewOnClick(buttonView);
        }
    };

    @Override
    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
