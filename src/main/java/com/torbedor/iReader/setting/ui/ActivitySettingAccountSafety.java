/*
 * Shows the account and safety setting screen by placing one new fragment in the shared setting
 * layout. It keeps a reference to that fragment so activity results can be forwarded to it.
 * Closing the screen plays the right-push animation.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

/**
 * Hosts FragmentSettingAccountSafe in the activity_setting container.
 */
public class ActivitySettingAccountSafety extends ActivityBase {

    public FragmentSettingAccountSafe fragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.setting_account_and_safe);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting);
        fragment = new FragmentSettingAccountSafe();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace, not add, so a fragment restored on recreation is swapped for this new one,
        // which the field then refers to.
        fragmentTransaction.replace(R.id.activity_setting, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the fragment before the activity's own handling. fragment is null
        // only before onCreate.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish() so it applies to this close.
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }
}
