/*
 * Hosts the backup and restore fragment in its own layout and lends that fragment's message
 * handler as the activity handler. It also starts the night-shadow animation on request.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public class ActivitySettingBackup extends ActivityBase {

    public FragmentSettingBackup fragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.backup_restore);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        fragment = new FragmentSettingBackup();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_fragment, fragment);
        fragmentTransaction.commit();

    }

    @Override
    public Handler getHandler() {
        // Before onCreate makes the fragment, the base handler is used; afterwards it is the
        // fragment's helper handler, which is null until the fragment attaches.
        if (fragment == null) {
            return super.getHandler();
        } else {
            return fragment.getMessageHandler();
        }
    }

    @Override
    public void onNavigationClick(View v) {
        super.onNavigationClick(v);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 910029:
                // Message 910029 must carry a Boolean in obj, since it is cast and unboxed; the
                // message still goes on to the base class afterwards.
                boolean night = (Boolean) msg.obj;
                getNightShadowView().startNightAnim(night);
                break;
        }
        return super.handleMessage(msg);
    }
}
