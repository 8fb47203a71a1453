/*
 * Shows the notification settings fragment in the shared setting layout, sets the toolbar title,
 * and plays the right-slide transition when closing.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public class ActivitySettingNotification extends ActivityBase {

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // No reference to the fragment is kept; a fresh one replaces whatever the container holds
        // on each onCreate.
        fragmentTransaction.replace(R.id.activity_setting, new FragmentSettingNotice());
        fragmentTransaction.commit();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_notification);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
