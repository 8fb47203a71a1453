/*
 * Sets a new lock pattern in two draws: the first is kept in firstPassword, and the second must
 * match it before the pattern is saved through LocusPassWordView. A match clears APP.appIsLock and
 * finishes; with "open_app_lock" it also turns the lock switch on and registers a
 * ScreenFitlerReceiver for user-present and screen-off broadcasts. The reset link discards the
 * first draw. Back presses while locked follow the same two-presses-in-3-seconds exit rule as the
 * unlock screen.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockSetPasswordActivity extends AppLockActivityBase implements View.OnClickListener
{
	public View		resetPasswordView;
	public TextView	remindText;
	public Animation	shakeAnimation;
	public LocusPassWordView	locusPassWordView;

	/**
	 * Empty means the screen is waiting for the first draw; non-empty means the next draw is the
	 * confirmation.
	 */
	public String		firstPassword;
	/**
	 * Read from the "open_app_lock" extra; when true, a confirmed pattern also turns the lock on.
	 */
	public boolean		openAppLock;
	public int			backPressCount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		openAppLock = getIntent().getBooleanExtra("open_app_lock", false);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.app_lock_set_password);

		initView();
	}

	private void initView()
	{
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		locusPassWordView = (LocusPassWordView)findViewById(R.id.mLocusPassWordView);
		remindText = (TextView)findViewById(R.id.tv_locus_remind);
		resetPasswordView = findViewById(R.id.tv_reset_password);
		resetPasswordView.setOnClickListener(this);
		// Stays hidden until a first draw exists, because before that there is nothing to reset.
		resetPasswordView.setVisibility(View.INVISIBLE);

		locusPassWordView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener()
		{
			@Override
			public void onComplete(String password)
			{
				// Logged on every confirmation attempt, before the length check, so too-short
				// confirmation draws are counted too.
				if (openAppLock && !TextUtils.isEmpty(firstPassword))
				{
					BEvent.event("affirm_password");// "确认密码";
				}

				// "-1" signals that the drawn pattern is too short
				if ("-1".equals(password))
				{
					remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					remindText.setText(R.string.app_lock_password_short);
					remindText.startAnimation(shakeAnimation);
					return;
				}

				// Example: drawing A stores it and asks for a redraw; drawing A again saves it,
				// while drawing B shows the mismatch error and keeps A, so only the confirmation
				// is retried.
				if (TextUtils.isEmpty(firstPassword))
				{
					firstPassword = password;
					locusPassWordView.clearAfterDefaultDelay();
					remindText.setTextColor(getResources().getColor(R.color.white));
					remindText.setText(R.string.app_lock_resetpassword);
					resetPasswordView.setVisibility(View.VISIBLE);
				}
				else
				{
					if (firstPassword.equals(password))
					{
						APP.appIsLock = false;
						locusPassWordView.setPassword(password);
						locusPassWordView.clearAfterDefaultDelay();
						APP.showToast(R.string.app_lock_setpassword_ok);
						finish();

						if (openAppLock)
						{
							ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
							APP.receiver = new ScreenFitlerReceiver();
							IntentFilter intentFilter = new IntentFilter();
							intentFilter.addAction(Intent.ACTION_USER_PRESENT);
							intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
							// The receiver is registered on the application context, so it
							// outlives this screen; it is kept in APP.receiver so AppLockActivity
							// can unregister it when the lock is closed.
							getApplicationContext().registerReceiver(APP.receiver, intentFilter);
						}
					}
					else
					{
						remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
						remindText.setText(R.string.app_lock_resetpassword_error);
						remindText.startAnimation(shakeAnimation);
						locusPassWordView.clearAfterDefaultDelay();
					}
				}
			}
		});
	}

	@Override
	public void finish()
	{
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.tv_reset_password)
		{
			// Clearing firstPassword returns the flow to the first-draw step.
			firstPassword = null;
			remindText.setTextColor(getResources().getColor(R.color.white));
			remindText.setText(R.string.app_lock_def_remind);
			resetPasswordView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCustomMultiWindowChanged(boolean isMultiWindow) {
		super.onCustomMultiWindowChanged(isMultiWindow);
		// The setup screen closes with a toast when multi-window mode starts.
		if (isMultiWindow) {
			APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
			finish();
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
		// Same double-press exit as AppLockActivity: when locked, the first press shows a toast
		// and arms the 3-second reset, and the second exits the app; when unlocked, the screen
		// closes with its animation.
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
		// The first locked back press is consumed by returning true; the second finishes without
		// animation and exits before reaching super.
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
