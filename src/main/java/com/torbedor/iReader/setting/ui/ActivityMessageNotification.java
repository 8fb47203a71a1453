/*
 * Hosts the message-notification settings fragment in the shared setting layout, titles the
 * toolbar, and slides out when finished.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public class ActivityMessageNotification extends ActivityBase {
    public FragmentMessageNotification fragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_message_notifacation);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting);
        fragment = new FragmentMessageNotification();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // A fresh fragment replaces the container on every onCreate, so a recreated activity swaps
        // a new instance in for the restored one.
        fragmentTransaction.replace(R.id.activity_setting, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
