/*
 * Handles broadcasts that update shared AppContext state. An account change sets the user name, a
 * switch change sets the on/off flag, and a connectivity change is passed to NetworkHelper; any
 * other action is only logged.
 */
package com.torbedor.norrevo.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.norrevo.AppContext;
import app.norrevo.NetworkHelper;
import zalverel.util.Log2;

public class NorrevoReceiver extends BroadcastReceiver
{
	public static final String actionChangeAccount = "com.torbedor.norrevo.action.changeaccount";
	public static final String actionChangeSwitch = "com.torbedor.norrevo.action.changeswitch";
	public static final String userNameKey = "userName";
	public static final String norrevoSwitchKey = "norrevo_switch";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		Log2.logInfo("NorrevoReceiver:" + intent.getAction());
		//当账号改变的回调
		if (actionChangeAccount.equals(intent.getAction()))
		{
			// If the extra is missing, null is stored as the user name.
			AppContext.getInstance().username = intent.getStringExtra(userNameKey);
			return;
		}
		else if (actionChangeSwitch.equals(intent.getAction()))
		{
			// When the extra is absent, AppContext's default switch value is used.
			AppContext.getInstance().norrevoSwitch = intent.getBooleanExtra(norrevoSwitchKey, AppContext.getInstance().getDefaultSwitch());
			return;
		}
		String action = intent.getAction();
		// Reached only when the action is neither of the two custom actions.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			NetworkHelper.getInstance().onConnectivityChanged(intent);
			Log2.logInfo("PushReceiver received CONNECTIVITY_CHANGE");
		}
	}
}
