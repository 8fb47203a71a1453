/*
 * Decides whether a splash ad may show on cold or warm start by comparing elapsed time with
 * intervals read from AdPrefs. When the ad is refused, it reports the reason through two analytics
 * paths. Cold checks compare now with a seconds timestamp in SPHelper that updateAdShowTime
 * writes. Warm checks use the foreground and background times kept on APP. saveIntervalConfig
 * writes server intervals to SPHelperTemp under their own keys, which the checks here do not read.
 * The class also starts, stops and updates AdService through intents, and caches the platform
 * MODE_MULTI_PROCESS value read by reflection.
 */
package zalverel.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdService;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.localstore.AdPrefs;
import zalverel.config.FeatureSwitch;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

public class SplashAdManager {
	public static final int DEFAULT_THIRD_AD_INTERVAL_SECS = 15;
	public static final int DEFAULT_WARM_INTERVAL_SECS = 15;

	public static final String LAST_SHOW_TIME_KEY = "SP_THIRDAD_LAST_TIME";
	public static final String COLD_INTERVAL_KEY = "KEY_SP_COLD_AD_INTERVAL_TIME";// 冷启动广告间隔时间
	public static final String WARM_INTERVAL_KEY = "KEY_SP_WARM_AD_INTERVAL_TIME";// 热启动广告间隔时间
	public static final String SHARED_PREFS_NAME = "com.torbedor.iReader.SharedPreferences";

	public static final String ACTION_TASK_TRIGGER = "action_tasktrigger";
	public static final String ACTION_UPDATE_TASK_TIME = "action_updatetasktime";

	public static final int REPORT_MIN_INTERVAL_MS = 60000; // 打点最小时间间隔
	/**
	 * Set when reportNoAdReason defers for lack of a user name; the next call then reports
	 * regardless and clears it.
	 */
	public static boolean reportPending;
	/**
	 * -100 means not looked up yet.
	 */
	public static int multiProcessMode = -100;

	public static boolean isColdLaunchAdEnable() {
		// The stored value is in seconds, so it is scaled to ms; if it was never stored, 0 makes
		// the gap the full epoch time and the ad is allowed.
		long lastShowTime = SPHelper.getInstance().getInt(LAST_SHOW_TIME_KEY, 0) * 1000L;
		long currentTime = System.currentTimeMillis();
		// Example: last show 1,000,000 s becomes 1,000,000,000 ms. With now at 1,000,030,000 ms
		// the gap is 30,000 ms, below the default 60,000, so the ad is refused and reported.
		long timeDelta = Math.abs(currentTime - lastShowTime);
		long timeIntervalLimit = AdPrefs.getInstance().getInt("cold_splash_ad_interval_secs", 60) * 1000L;
		boolean showAd = timeDelta >= timeIntervalLimit;
		LOG.D("SplashInterval","isColdLaunchAdEnable 冷启动 , 时间间隔（ms）: " + timeDelta + " , 配置的冷启动开屏时间间隔（ms）: " + timeIntervalLimit + " ， 是否需要展示开屏 ： " + showAd);
		LOG.d("ad2 isColdLaunchAdEnable timeIntervalLimit: " + timeIntervalLimit + " timeDelta: " + timeDelta +" lastAdTime: " + lastShowTime + ",currentTimeMillis:"+currentTime+" showAd: " + showAd);
		if(!showAd){
			reportNoAdReason("4-开屏广告冷启动时间间隔不满足");
			reportAdFailure("4", "4-开屏广告冷启动时间间隔不满足");
		}
		return showAd;
	}

	/**
	 * 判断是否能够热启第三方广告
	 */
	public static boolean isWarmLaunchAdEnable() {
		// Returns false with no failure report when APP says a warm start needs no splash.
		if (!APP.mWarmNeedLanuch) {
			LOG.D("SplashInterval","isWarmLaunchAdEnable 热启动不需要展示开屏");
			return false;
		}

		// 真正的时间间隔
		long timeDelta = Math.abs(APP.mFrontGroundTime - APP.mBackGroundTime);
		long adWarmIntervalTime = AdPrefs.getInstance().getInt("hot_splash_ad_interval_secs", 60) * 1000;
		boolean showAd = timeDelta >= adWarmIntervalTime;
		LOG.D("SplashInterval","isWarmLaunchAdEnable 热启动 , 时间间隔（ms）: " + timeDelta + " , 配置的热启动开屏时间间隔（ms）: " + adWarmIntervalTime + " ， 是否需要展示开屏 ： " + showAd);
		LOG.d("ad2 isWarmLaunchAdEnable adWarmIntervalTime: " + adWarmIntervalTime + " timeDelta: " + timeDelta +" showAd: " + showAd);
		// Short gaps are not reported: 45,000 ms against a 60,000 limit is refused silently, while
		// 90,000 against 120,000 is refused and reported.
		if (!showAd && timeDelta > REPORT_MIN_INTERVAL_MS) {
			reportNoAdReason("3-开屏广告热启动时间间隔不满足");
			reportAdFailure("3", "3-开屏广告热启动时间间隔不满足");
		}

		return showAd;
	}

	/**
	 * 保存间隔配置
	 */
	public static void saveIntervalConfig(JSONObject config) {
		if (config == null) {
			return;
		}

		// A missing key falls back to 15 seconds.
		int coldInterval = config.optInt("7.7thirdAdIntervalTime", DEFAULT_THIRD_AD_INTERVAL_SECS);
		int warmInterval = config.optInt("Android_WarmStart", DEFAULT_WARM_INTERVAL_SECS);

		
		// Cold accepts zero as no wait and warm does not; both replace bad values with the same
		// 15-second default.
		if (coldInterval < 0) {
			coldInterval = DEFAULT_THIRD_AD_INTERVAL_SECS;
		}
		
		if (warmInterval <= 0) {
			warmInterval = DEFAULT_THIRD_AD_INTERVAL_SECS;
		}

		SPHelperTemp.getInstance().setInt(COLD_INTERVAL_KEY, coldInterval);
		SPHelperTemp.getInstance().setInt(WARM_INTERVAL_KEY, warmInterval);
	}

	/**
	 * 更新开屏广告第三方展示时间戳
	 */
	public static void updateAdShowTime() {
		// Stored as int seconds; isColdLaunchAdEnable multiplies by 1000 to compare.
		SPHelper.getInstance().setInt(LAST_SHOW_TIME_KEY, (int) (System.currentTimeMillis() / 1000));
		ActivityBase.mCurrentTime = System.currentTimeMillis();// 更新当前热起第三方展示时间
		LOG.d("ad2 updateAdShowTime----------------");
	}

	public static int getMultiProcessMode() {
		// Cached after the first call, including the 0 stored when reflection fails, so the lookup
		// runs once.
		if (multiProcessMode != -100) {
			return multiProcessMode;
		}
		try {
			Field field = Context.class.getField("MODE_MULTI_PROCESS");
			multiProcessMode = field.getInt(null);
			return multiProcessMode;
		} catch (IllegalArgumentException e) {
			LOG.E("log", e.getMessage());
		} catch (IllegalAccessException e) {
			LOG.E("log", e.getMessage());
		} catch (NoSuchFieldException e) {
			LOG.E("log", e.getMessage());
		}

		return multiProcessMode = 0;
	}

	/**
	 * Reports at most one code: the time slot is checked first, then the allowed range; if both
	 * pass, nothing is sent.
	 */
	public static void checkAdShowConditions(boolean isInAdTimeSlot,boolean isInAllowTime) {
		if(!isInAdTimeSlot){
			reportAdFailure("10", "10-配置的广告时间不满足");
		}else if(!isInAllowTime){
			reportAdFailure("12","12-当前时间不属于允许显示第三方广告的范围");
		}
	}

	public static void reportAdFailure(final String failCode, final String failReason) {
		// With no current handler the failure event is dropped.
		Handler handler = APP.getCurrHandler();
		if(handler != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					EventMapData data = new EventMapData();
					data.page_type = "screen";
					data.page_name = "商业化开屏";
					data.cli_res_type = "screen_fail";

					HashMap<String, String> _ext = new HashMap<>();
					_ext.put("fail_code", failCode);
					_ext.put("fail_reason", failReason);
					data.ext = _ext;
					Util.showEvent(data, FeatureSwitch.isEventEnabled());
				}
			});
		}
	}

	/**
	 * 上报为什么没有展示广告
	 */
	public static void reportNoAdReason(final String reason) {
		// A call without a user name defers once by 2 s; the retry, or any call while
		// reportPending is set, reports even without a name.
		if (!TextUtils.isEmpty(Account.getInstance().getUserName()) || reportPending) {
			LOG.d("ad2 reportNoAdReason reason: " + reason);
			HashMap<String, String> map = new HashMap<>();
			map.put("page_type", "screen_mine");
			map.put("page_name", "商业化开屏");
			map.put("cli_res_type", "expose");
			map.put("show_reason", reason);

			BEvent.showEvent(map, true, null);
			reportPending = false;
		} else {
			Handler handler = APP.getCurrHandler();
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reportNoAdReason(reason);
					}
				}, 2000);
			}
			// Set even without a handler, so the next call reports straight away.
			reportPending = true;
		}
	}
	
	/**
	 * 开启广告服务
	 */
	public static void startAdService(Context context) {
		if (context == null) {
			return;
		}

		// AdService tells requests apart by action: trigger here, update-time in updateTaskTime,
		// and a plain intent to stop.
		Intent intent = new Intent(context, AdService.class);
		intent.setAction(ACTION_TASK_TRIGGER);
		context.startService(intent);
	}

	/**
	 * 停止广告服务
	 */
	public static void stopAdService(Context context) {
		if (context == null) {
			return;
		}

		Intent intent = new Intent(context, AdService.class);
		context.stopService(intent);
	}

	/**
	 * 更新广告时间戳
	 */
	public static void updateTaskTime(Context context, String name, int time) {
		if (context == null) {
			return;
		}
		// Name and interval travel as extras; startService delivers the intent whether or not the
		// service is already running.
		Intent intent = new Intent(context, AdService.class);
		intent.setAction(ACTION_UPDATE_TASK_TIME);
		intent.putExtra("name", name);
		intent.putExtra("interval", time);
		context.startService(intent);
	}
}
