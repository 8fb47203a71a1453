/*
 * Shared base for the lock screens: a transparent toolbar with a grey title, a white navigation
 * icon at alpha 120 of 255, no translucent bar and no themed toolbar. setCurrAcvitity is
 * overridden empty, so the base class behaviour for it is skipped.
 */
package com.zalverel.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;

@SuppressLint("Registered")
public class AppLockActivityBase extends ActivityBase {
    @Override
    public void onResume() {
        super.onResume();
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setTitleTextColor(Color.parseColor("#ff999999"));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.getNavigationIcon().setAlpha(120);
    }

    @Override
    public void setCurrAcvitity() {
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public boolean isThemeToolbar() {
        return false;
    }
}
