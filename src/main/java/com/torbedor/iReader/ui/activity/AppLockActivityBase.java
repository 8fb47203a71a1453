/*
 * Shared base for the lock screens: it turns off the translucent bar and themed toolbar, shows a
 * dimmed white navigation icon on a transparent toolbar, and makes setCurrAcvitity do nothing.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;

@SuppressLint("Registered")
public class AppLockActivityBase extends ActivityBase
{
	@Override
	public boolean isSupportTranslucentBar() {
		return false;
	}

	@Override
	public boolean isThemeToolbar ()
	{
		return false;
	}

	@Override
	public void assembleToolbar()
	{
		mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
		// An alpha of 120 out of 255 draws the icon at about 47% opacity.
		mToolbar.getNavigationIcon().setAlpha(120);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mToolbar.setBackgroundColor(0);
		mToolbar.setTitleTextColor(Color.parseColor("#ff999999"));
	}

	@Override
	public void setCurrAcvitity() {
		// no-op
	}
}
