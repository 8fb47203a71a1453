/*
 * Hosts the main settings fragment and reports whether push is enabled as its result. The
 * fragment's message handler stands in for the activity's.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import immersive.ImmersiveBar;

public class ActivityMySetting extends ActivityBase {
    public static final String KEY_GOTO_ACCOUNT_SAFETY = "gotoAccountSafety";
    public FragmentSetting fragment;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.dialog_menu_setting);
    }


    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_setting);
        fragment = new FragmentSetting();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.activity_setting, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Set before super.finish so the caller receives it: RESULT_OK when push is enabled in the
        // general config, RESULT_CANCELED otherwise.
        setResult(ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /**
     * Messages for this activity's handler go to the fragment's helper, which is null until the
     * fragment has attached; before onCreate makes the fragment, the base handler is used.
     */
    @Override
    public Handler getHandler() {
        if (fragment != null) {
            return fragment.getMessageHandler();
        }
        return super.getHandler();
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        ImmersiveBar.refresh(this, true);
        // Any Throwable from the cast or invalidate is ignored, so a failure here does not
        // interrupt the night-mode change.
        try {
            View nightShadowView = (View) getNightShadowView();
            if (nightShadowView != null) {
                nightShadowView.invalidate();
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onNavigationClick(View v) {
        super.onNavigationClick(v);
    }
}
