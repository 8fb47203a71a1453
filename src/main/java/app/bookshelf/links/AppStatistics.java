package app.bookshelf.links;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.account.BaseLoginTask;
import zalverel.timetip.TimeTipDialog;
import zalverel.config.DnsConfig;
import app.crypto.DnsManager;
import app.util2.AppSigner;
import app.util2.RsaUtils;
import app.util2.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AppStatistics {
	public static final String SYS_INIT_DATE_KEY = "SYS_INIT_DATE" ;

	public static final String PROTOCOL_DATE_KEY = "zy_protocol_date";

	public static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";

	/**
	 * 系统 User-Agent，非可打印 ASCII 字符转义为 \\uXXXX
	 */
	public static String getUserAgent(){
		StringBuffer sb = new StringBuffer();
		try {
			// http.agent may be unset. The resulting exception is swallowed, and an empty string
			// comes back.
			String userAgent = System.getProperty("http.agent");
			char c;
			for (int i = 0, length = userAgent.length(); i < length; i++) {
				c = userAgent.charAt(i);
				if ((c > 31) && (c < 127)) {
					sb.append(c);
				} else {
					sb.append(String.format("\\u%04x", (int) c));
				}
			}
		}catch (Throwable e){

		}
		return sb.toString();
	}
	
	public static void postLaunchDelayed(final String url, final String openScreenType,
			final String startType, final String launchType, final String launchKey, final Object ext){
		// When offline, the launch event is dropped, not retried.
		if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
			return;
		}
		// Sent 2 s later on the app handler. The network is checked only before posting, not when
		// the task fires.
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sendLaunch(url,openScreenType,startType,launchType,
						launchKey, ext);
			}
		},2000L);

	}
	
	public static void sendLaunch(final String url, final String openScreenType,
			   final String startType, final String launchType, final String launchKey, final Object ext){
		sendLaunchEvent(url,openScreenType,startType,launchType,
				launchKey, ext);
	}
	
	public static void sendLaunchEvent(String _url,	String openScreenType, 
			final String startType, String launchType,String launchKey, Object ext){
		
		HttpChannel ch = new HttpChannel();
		HttpEventCallback mHttpCallback = new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest params, int event, Object obj) {  
				// Event 5 resets phone_time_tip_never to false.
				if(event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
					SPHelperTemp.getInstance().setBoolean("phone_time_tip_never", false);
					return;
				}
				if(event == PluginRely.HTTP_EVENT_ON_ERROR) {
					try {
						String response = (String) obj;
						if (!TextUtils.isEmpty(response)) {
							// A TLS handshake failure turns off https in the shared DNS config for
							// later requests.
							if (response.contains("SSLHandshakeException")) {
								// 标记https不可用
								DnsConfig configItem = DnsManager.getInstance().getConfig();
								if (configItem != null && configItem.httpsConfig != null)
									configItem.httpsConfig.enabled = false;

								// For certificate not-yet-valid or expired errors, the time tip is
								// allowed and shown.
								if (response.contains("ExtCertPathValidatorException")
										|| (params != null && params.params != null
										&& !TextUtils.isEmpty(params.params.exceptionMessage)
										&& (params.params.exceptionMessage.contains("CertificateNotYetValidException")
										|| params.params.exceptionMessage.contains("CertificateExpiredException")))) {
									TimeTipDialog.canShowTip = true;
									TimeTipDialog.maybeShow(null);
								}
							}
						}
					}catch (Throwable e){
						LOG.W("StatisticsAppStart", obj == null ? "" : obj.toString());
					}
				}
			}
		};
		ch.setOnHttpEventListener(mHttpCallback);
		
		String url = URL.appendURLParam(_url);
		HashMap<String, String> params = new HashMap<>();

		String userName = Account.getInstance().getUserName();
		params.put("usr", userName);
		// usr is added only for signing and removed afterwards, so it is not posted.
		BaseLoginTask.signParams(params);
		params.remove("usr");

		// Stays empty if building the JSON fails, and then no datapoint param is sent.
		String  datapoint  = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action_type", "launch");
			jsonObject.put("station_uid", "S160760228665437");

			// Blank values are left out rather than sent empty.
			if(!StringUtils.isBlank(openScreenType)) {
				// The key is spelled oppen_screen_type; renaming it changes the posted field.
				jsonObject.put("oppen_screen_type", openScreenType);
			}

			if(!StringUtils.isBlank(startType)) {
				jsonObject.put("start_type", startType);
			}

			if(!StringUtils.isBlank(launchType)) {
				jsonObject.put("launch_type", launchType);
			}

			if(!StringUtils.isBlank(launchKey)) {
				jsonObject.put("launch_key", launchKey);
			}

			if(ext != null) {
				jsonObject.put("ext", ext);
			}

			datapoint = jsonObject.toString();
		}catch (Exception e){

		}

		if (!TextUtils.isEmpty(datapoint)) {
			params.put("datapoint", datapoint);
		}
		String ua = AppStatistics.getUserAgent();
		if (!TextUtils.isEmpty(ua)) {
			ch.addHeader("User-Agent", ua);
		}
		ch.postParams(url, params);
	}

    public static void reportSysInit(String url) {
		// Runs once per day at most. The date is stored only after event 5, so failed attempts
		// retry on the next call.
		if (Util.isToday(SPHelperTemp.getInstance().getInt(SYS_INIT_DATE_KEY, 0))) {
			return;
		}
		if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
			return;
		}
		HttpChannel ch = new HttpChannel();
		HttpEventCallback mHttpCallback = new HttpEventCallback() {
			@Override
			public void onHttpEvent(HttpRequest params, int event, Object obj) {
				if(event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
					SPHelperTemp.getInstance().setInt(SYS_INIT_DATE_KEY, Util.getCurrDate());
				}
			}
		};

		ch.setOnHttpEventListener(mHttpCallback);
		String urls = URL.appendURLParam(url) + "&package=" + Device.getPackageName();

		String rsaPublicKey = AppSigner.getPhoneNumber(IreaderApplication.getInstance());
		if (!TextUtils.isEmpty(rsaPublicKey)) {
			String encryptData = RsaUtils.encryptWithPublicKey(rsaPublicKey, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB");
			if (!TextUtils.isEmpty(encryptData)) {
				urls += "&mobile_phone=" + encryptData;
			}
		}

		ch.getUrlString(urls);

	}

	public static void reportLaunch(final String url, final String startType, final String launchKey) {
		postLaunchDelayed(url, startType, launchKey, null, null, null);
	}


}
