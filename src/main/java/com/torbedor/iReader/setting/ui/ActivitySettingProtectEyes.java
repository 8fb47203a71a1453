/*
 * Shows the eye-protection settings fragment in the shared setting layout, sets the toolbar title,
 * and plays the right-slide transition when closing.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public class ActivitySettingProtectEyes extends ActivityBase {

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_setting, new FragmentSettingProtectEye());
        fragmentTransaction.commit();
    }

    @Override
    public void assembleToolbar() {
        // Unlike the sibling screens, the title is resolved to a string through APP before it is
        // set.
        mToolbar.setTitle(APP.getString(R.string.setting_protect_eyes_model_text));
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish, as a pending-transition override requires.
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
