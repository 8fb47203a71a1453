/*
 * Shows the pattern-lock unlock screen: the drawn pattern from LocusPassWordView is checked with
 * checkPassword, and a match clears the app-wide APP.appIsLock flag and finishes. The launch
 * extras set the result of a match: "close_app_lock" also turns the lock off and unregisters the
 * APP receivers, and "setting_in" opens AppLockSetPasswordActivity afterwards. If no pattern is
 * stored yet, the set-password screen is opened straight away. While locked, back and navigation
 * presses share backPressCount: two presses within 3 seconds exit the app, and exitRunnable and
 * onPause reset the count.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockActivity extends AppLockActivityBase implements View.OnClickListener
{
	public Animation	shakeAnimation;
	public View		forgetPasswordView;
	public TextView	remindText;
	public LocusPassWordView	locusPassWordView;

	/**
	 * Read from the "setting_in" extra; when true, a correct pattern opens the set-password
	 * screen, so a new pattern can only be set after the old one is drawn.
	 */
	public boolean		fromSetting;
	/**
	 * Read from the "close_app_lock" extra; when true, a correct pattern clears the lock switch
	 * and stored password, and the value is also passed on to the forget-password screen.
	 */
	public boolean		closeAppLock;

	/**
	 * Counts back or navigation presses while locked: 1 shows the exit toast, 2 exits the app.
	 */
	public int			backPressCount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		APP.isWeixinOpen = false;

		fromSetting = getIntent().getBooleanExtra("setting_in", false);
		closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);

		// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared first for
		// fullscreen to take effect.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.app_lock_main);

		initView();
	}

	private void initView()
	{
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		forgetPasswordView = findViewById(R.id.forgetPassword);
		forgetPasswordView.setVisibility(View.VISIBLE);
		forgetPasswordView.setOnClickListener(this);

		locusPassWordView = (LocusPassWordView)findViewById(R.id.mLocusPassWordView);
		remindText = (TextView)findViewById(R.id.tv_locus_remind);
		// With no stored pattern there is nothing to check, so the set-password screen is pushed
		// on top and this screen stays underneath.
		if (locusPassWordView.isPasswordEmpty())
		{
			startActivity(new Intent(this, AppLockSetPasswordActivity.class));
			Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
		}

		locusPassWordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener()
		{
			@Override
			public void onComplete(String password)
			{
				// "-1" signals that the drawn pattern is too short
				if ("-1".equals(password))
				{
					remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					remindText.setText(R.string.app_lock_password_short);
					remindText.startAnimation(shakeAnimation);
					return;
				}

				boolean pass = locusPassWordView.checkPassword(password);
				if (pass)
				{
					APP.appIsLock = false;
					if (closeAppLock)
					{
						// Turning the lock off clears the switch and the password in config, then
						// drops both receivers; unregisterReceiver throws if a receiver is not
						// registered, and the catch keeps that from stopping the unlock.
						ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
						ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
						try
						{
							if (APP.receiver != null)
								getApplicationContext().unregisterReceiver(APP.receiver);

							if (APP.screenFitlerReceiver != null)
								getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
						}
						catch (Exception e)
						{
						}
					}
					// The lock screen closes first, and the set-password screen is then opened
					// only in the change-pattern flow.
					finish();

					if (fromSetting)
					{
						Intent intent = new Intent(AppLockActivity.this, AppLockSetPasswordActivity.class);
						startActivity(intent);
						Util.overridePendingTransition(AppLockActivity.this, R.anim.push_left_in, R.anim.push_left_out);
					}
				}
				else
				{
					remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					remindText.setText(R.string.app_lock_password_error);
					remindText.startAnimation(shakeAnimation);
					// A wrong pattern is marked in error and cleared after the view's default
					// delay, so the user can draw again without resetting anything.
					locusPassWordView.clearAfterDefaultDelay();
					locusPassWordView.markAllError();
				}
			}
		});
	}

	/**
	 * Adds the right-slide exit animation; the exit paths below call super.finish() to skip it.
	 */
	@Override
	public void finish()
	{
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
    public void onClick(View v)
	{
 		if(v.getId()==R.id.forgetPassword){
			Intent intent = new Intent(this, AppLockForgetPasswordActivity.class);
			// Passes the close flag on, so the forget-password flow knows whether the lock is
			// being turned off.
			intent.putExtra("close_app_lock", closeAppLock);
			startActivity(intent);
			Util.overridePendingTransition(this,R.anim.push_left_in,R.anim.push_left_out);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// A press made before leaving does not count toward exit after coming back.
		backPressCount = 0;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Both exit extras use super.finish() with no animation; "is_exit" first opens the
		// set-password screen, and "is_exit2" just closes.
		if (intent.getBooleanExtra("is_exit2", false))
		{
			super.finish();
			Util.overridePendingTransition(this, 0, 0);
		}

		if (intent.getBooleanExtra("is_exit", false))
		{
			startActivity(new Intent(this, AppLockSetPasswordActivity.class));
			super.finish();
			Util.overridePendingTransition(this, 0, 0);
		}
	}

	@Override
	public boolean isEnableGuesture()
	{
		return false;
	}

	@Override
	public boolean isAppLockPage()
	{
		return true;
	}

	/**
	 * Posted after the first press; once it runs, the next press counts as a first press again.
	 */
	public Runnable	exitRunnable	= new Runnable()
										{
											@Override
											public void run()
											{
												backPressCount = 0;
											}
										};

	@Override
	public void onNavigationClick(View v)
	{
		// Example while locked: a press at 0 s gives count 1, a toast and a reset in 3 s; a press
		// at 2 s gives count 2, cancels the reset and exits. When unlocked, the screen just closes
		// with its animation.
		if (APP.appIsLock)
		{
			++backPressCount;
			if (backPressCount == 1)
			{
				APP.showToast(R.string.app_exist);
				getHandler().postDelayed(exitRunnable, 3000);
			}
			else
			{
				getHandler().removeCallbacks(exitRunnable);
				super.finish();
				APP.onAppExit();
			}
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Same double-press rule as onNavigationClick; returning true on the first press consumes
		// it, and the second press finishes the screen and exits before reaching super. Back
		// presses while unlocked go straight to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock)
		{
			++backPressCount;
			if (backPressCount == 1)
			{
				APP.showToast(R.string.app_exist);
				getHandler().postDelayed(exitRunnable, 3000);
				return true;
			}
			else
			{
				getHandler().removeCallbacks(exitRunnable);
				super.finish();
				APP.onAppExit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
