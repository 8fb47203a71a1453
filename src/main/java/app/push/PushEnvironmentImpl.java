/*
 * Supplies the push library's AppHost callbacks from app-wide singletons: Device for channel,
 * network type and app key; Account for the user name and loading; the application for context and
 * its handler; and a stored preference for the login flag.
 */
package app.push;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;

import zalverel.push.PushManager;
import zalverel.push3.AppHost;
import app.ui.anim.PayResultHandler;

public class PushEnvironmentImpl implements AppHost {

	 @Override
	 public void handleUncaught(Thread thread) {
		 CrashHandler.getInstance().wrapIgnoreThread(thread);
	 }

	 @Override
	 public void reportStatus(String deviceId, String appId, int code, String msg) {
		 PushManager.getInstance().sendPushRegistration(deviceId,appId,code,msg);
	 }
	 
	 @Override
	 public String getDeviceId() {
		 // Returns a file path built from the backup directory, not an identifier read from that
		 // file.
		 return PATH.getBackupDir() + ".norrevo_device";
	 }

	 @Override
	 public String getChannelId() {
		 return Device.getChannelId();
	 }

	 @Override
	 public Context getContext() {
		 return IreaderApplication.getInstance();
	 }

	 @Override
	 public int getNetType() {
		 return Device.getNetType();
	 }

	 @Override
	 public String getUserName() {
		 return Account.getInstance().getUserName();
	 }

	 @Override
	 public boolean isLoggedIn() {
		 // This reflects the stored "norrevo_switch" preference, defaulting to
		 // CONSTANT.NORREVO_DEFAULT_SWITCH; it does not consult Account.
		 return SPHelperTemp.getInstance().getBoolean("norrevo_switch",CONSTANT.NORREVO_DEFAULT_SWITCH);
	 }

	 @Override
	 public void loadAccount() {
		 // Device is initialised before Account, which receives the application context and null
		 // as its second argument.
		 Device.init();
		 Account.getInstance().init(getContext(), null);
	 }

	 @Override
	 public void showToast(final String msg) {
		 // Posting to the application's handler makes PayResultHandler.show run on that handler's
		 // thread instead of the caller's.
		 IreaderApplication.getInstance().getHandler().post(new Runnable() {
			 @Override
			 public void run() {
				 PayResultHandler.show(msg);
			 }
		 });
	 }

	 @Override
	 public String getAccessToken() {
		 // Returns a fixed URL constant, not a token obtained at runtime.
		 return URL.URL_NORREVO_TOKEN;
	 }

	 @Override
	 public String getAppKey() {
		 return Device.getAppKey();
	}

}
