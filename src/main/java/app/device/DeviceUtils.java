/*
 * Gathers device, network and display facts and offers small formatting helpers for an Android
 * app. The device ID, Android ID, MAC address and WebView user agent are read through system
 * services and cached in public static fields. Once cached, later calls skip the lookup. Cell
 * tower data goes from TelephonyManager into CellInfo records and then to JSON. The rest are
 * stateless helpers: dp/sp conversion, dates, sorted or URL-encoded query strings, cache and
 * schedule file locations, and immersive-mode flags.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	/**
	 * Caches shared by the getters below; an empty value means not fetched yet, and being public
	 * they can be preset or cleared from anywhere.
	 */
	public static String deviceId = "";
	public static String androidId = "";
	public static String macAddress = "";
	public static String userAgent = "";


	/**
	 * One tower record: cid and lac come from the GSM cid/lac or from the CDMA base station id and
	 * network id.
	 */
	public static class CellInfo {
		public int cid;
		public String mnc;
		public String mcc;
		public int lac;

		public static final String KEY_CID = "cid";
		public static final String KEY_MNC = "mnc";
		public static final String KEY_MCC = "mcc";
		public static final String KEY_LAC = "lac";

		public String toJsonString() {
			JSONObject json = toJson();

			if (null != json)
				return json.toString();

			return "";
		}

		/**
		 * Returns null only when a put throws JSONException, which toJsonString turns into an
		 * empty string.
		 */
		public JSONObject toJson() {
			try {
				JSONObject json = new JSONObject();

				json.put(KEY_CID, cid);
				json.put(KEY_LAC, lac);
				json.put(KEY_MCC, mcc);
				json.put(KEY_MNC, mnc);

				return json;
			} catch (JSONException e) {
			}

			return null;
		}
	}

	// 如果返回的是null，则表示基站信息获取失败，当然也有可能是被禁了
	public static ArrayList<CellInfo> getCellInfoList(Context context) throws Exception {
		// Only GSM-family (GPRS, EDGE, HSDPA) and CDMA-family types are handled; any other type
		// returns an empty list, not null.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		ArrayList<CellInfo> cellInfos = new ArrayList<CellInfo>();

		CellInfo cellInfo = new CellInfo();

		int networkType = tm.getNetworkType();
		if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
				|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {

			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			if (null == location)
				return null;

			int lac = location.getLac();
			// The operator string is split as three characters of mcc then two of mnc, e.g.
			// "12345" gives "123" and "45"; a shorter string makes substring throw out of this
			// method.
			String mcc = tm.getNetworkOperator().substring(0, 3);
			String mnc = tm.getNetworkOperator().substring(3, 5);

			cellInfo.cid = location.getCid();
			cellInfo.mnc = mnc;
			cellInfo.mcc = mcc;
			cellInfo.lac = lac;

			cellInfos.add(cellInfo);

			// Neighbors supply only a cid, so each one copies the serving cell's mcc, mnc and lac.
			List<NeighboringCellInfo> neighboringCellInfos = tm
					.getNeighboringCellInfo();
			for (int i = 0, nsize = neighboringCellInfos.size(); i < nsize; ++i) {
				CellInfo cell = new CellInfo();

				cell.cid = neighboringCellInfos.get(i).getCid();
				cell.mnc = mnc;
				cell.mcc = mcc;
				cell.lac = lac;

				cellInfos.add(cell);
			}

		} else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
				|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
			CdmaCellLocation location = (CdmaCellLocation) tm.getCellLocation();
			if (location == null)
				return null;
			int networkID = location.getNetworkId();
			String mcc = tm.getNetworkOperator().substring(0, 3);
			// For CDMA the system id is stored as mnc and the network id as lac.
			String mnc = String.valueOf(location.getSystemId());

			cellInfo.cid = location.getBaseStationId();
			cellInfo.mnc = mnc;
			cellInfo.mcc = mcc;
			cellInfo.lac = networkID;

			cellInfos.add(cellInfo);

			List<NeighboringCellInfo> neighboringCellInfos = tm
					.getNeighboringCellInfo();
			for (int i = 0, nsize = neighboringCellInfos.size(); i < nsize; ++i) {
				CellInfo cell = new CellInfo();

				cell.cid = neighboringCellInfos.get(i).getCid();
				cell.mnc = mnc;
				cell.mcc = mcc;
				cell.lac = networkID;

				cellInfos.add(cell);
			}
		}

		return cellInfos;
	}

	/**
	 * A null list from getCellInfoList makes arr.size() throw, so that case and any other
	 * exception return null; an unhandled network type gives "[]".
	 */
	public static String getCellInfoJson(Context context) {
		try {
			final JSONArray array = new JSONArray();

			final ArrayList<DeviceUtils.CellInfo> arr = DeviceUtils
					.getCellInfoList(context);

			// 遍历基站信息，正常情况下会有小区总个数的基站信息
			for (int i = 0; i < arr.size(); ++i) {
				final DeviceUtils.CellInfo cellInfo = arr.get(i);
				if (null == cellInfo)
					continue;

				JSONObject item = cellInfo.toJson();
				if (null != item)
					array.put(item);
			}

			return array.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * On failure the cache is set to empty, so the next call builds a WebView again.
	 */
	public static String getUserAgent(Context context) {

		if (!TextUtils.isEmpty(userAgent))
			return userAgent;

		try {
			userAgent = new WebView(context).getSettings().getUserAgentString();
		}catch (Exception e){
			userAgent = "";
		}
		return userAgent;
	}


	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * 获取时间戳
	 *
	 * @param dateTime
	 *            字符串格式为yyyy-MM-dd HH:mm:ss
	 */
	public static long parseTimeMillis(String dateTime) {

		// Parses with the default time zone and locale; any parse failure returns 0.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);

		Date d = new Date();
		try {
			d = sdf.parse(dateTime);
		} catch (Throwable e) {
			e.printStackTrace();
			return 0L;
		}

		return d.getTime();
	}

	/**
	 * Only a non-empty ID is cached, so an empty result is fetched again next call.
	 */
	public static String getAndroidId(Context context) {

		if (!TextUtils.isEmpty(androidId))
			return androidId;

		if (null == context)
			return "";

		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (!TextUtils.isEmpty(id))
			androidId = id;

		return androidId;
	}

	/**
	 * 获取网络Apn类型
	 */
	public static int getNetworkApnType(Context context) {
		// Returns -1 for a null context, a failed lookup or no network info, and 3 for connected
		// Wi-Fi. For mobile, the lowercased getExtraInfo name picks a code; an empty or unlisted
		// name gives 1.
		if (context == null)
			return -1;
		ConnectivityManager connectivity;
		NetworkInfo info;
		try {
			connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			info = connectivity.getActiveNetworkInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		if (info == null)
			return -1;

		if (info.getState() == NetworkInfo.State.CONNECTED) {
			// 判断当前网络是否已经连接
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return 3;

			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				String extraInfo = info.getExtraInfo();

				if (TextUtils.isEmpty(extraInfo))
					return 1;

				extraInfo = extraInfo.toLowerCase();
				if (extraInfo.equals("cmwap"))
					return 0;
				else if (extraInfo.equals("cmnet"))
					return 1;
				else if (extraInfo.equals("3gwap"))
					return 4;
				else if (extraInfo.equals("3gnet"))
					return 5;
				else if (extraInfo.equals("uniwap"))
					return 2;
				else if (extraInfo.equals("uninet"))
					return 8;
				else if (extraInfo.equals("ctwap"))
					return 9;
				else if (extraInfo.equals("ctnet") || extraInfo.equals("#777"))
					return 10;
				else
					return 1;
			}
			// A connected network that is neither Wi-Fi nor mobile also gives 1.
			return 1;
		} else {
			// When the active network is not connected, the first connected mobile entry in the
			// full list is classified with the same table; with none, -1 results.
			NetworkInfo[] netWorkInfos = connectivity.getAllNetworkInfo();
			if (netWorkInfos == null)
				return -1;

			for (int i = 0, nsize = netWorkInfos.length; i < nsize; i++)
				if (netWorkInfos[i].getState() == NetworkInfo.State.CONNECTED && netWorkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
					String extraInfo = netWorkInfos[i].getExtraInfo();

					if (TextUtils.isEmpty(extraInfo))
						return 1;

					extraInfo = extraInfo.toLowerCase();
					if (extraInfo.equals("cmwap"))
						return 0;
					else if (extraInfo.equals("cmnet"))
						return 1;
					else if (extraInfo.equals("3gwap"))
						return 4;
					else if (extraInfo.equals("3gnet"))
						return 5;
					else if (extraInfo.equals("uniwap"))
						return 2;
					else if (extraInfo.equals("uninet"))
						return 8;
					else if (extraInfo.equals("ctwap"))
						return 9;
					else if (extraInfo.equals("ctnet") || extraInfo.equals("#777"))
						return 10;
					else
						return 1;
				}
		}
		return -1;
	}

	/**
	 * Reports an emulator only when board, device and brand all equal these exact values.
	 */
	public static boolean isEmulator() {
		return "unknown".equals(Build.BOARD) && "generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND);
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * The do/while(false) lets a null context break straight to the caching step. A MAC equal to
	 * DEFAULT_MACADDRESS is never cached, so the call returns the current cache and later calls
	 * retry.
	 */
	public static String getMacAddress(Context context) {

		if (!TextUtils.isEmpty(macAddress))
			return macAddress;

		String mac = DEFAULT_MACADDRESS;
		do {
			if (null == context)
				break;

			WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

			if (null != info) {
				String s = info.getMacAddress();
				if (!TextUtils.isEmpty(s))
					mac = s;
			}
		} while (false);

		if (null != mac && !DEFAULT_MACADDRESS.equals(mac))
			macAddress = mac;

		return macAddress;
	}

	/**
	 * 获取IMEI依赖权限<br/>
	 * &lt;uses-permission android:name="android.permission.READ_PHONE_STATE" /&gt;
	 */
	public static String getImei(Context context) {

		// A null ID from getDeviceId leaves the cache empty so the next call retries; an exception
		// such as a missing permission resets it to "".
		if (!TextUtils.isEmpty(deviceId))
			return deviceId;

		try {
			if (context != null) {
				TelephonyManager state = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (state != null)
					deviceId = state.getDeviceId();
			}
		} catch (Exception e) {
			deviceId = "";
		}

		return deviceId;
	}

	/**
	 * Unlike getImei nothing is cached, and any failure returns null.
	 */
	public static String getSubscriberId(Context context) {
		String subscriberId = null;
		try {
			if (context != null) {
				TelephonyManager state = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (state != null)
					subscriberId = state.getSubscriberId();
			}
		} catch (Exception e) {
		}
		return subscriberId;
	}

	/**
	 * Builds language, underscore, then lowercased country, e.g. "en_us"; a locale without a
	 * country gives "en_".
	 */
	public static String getLocaleString(Context context) {
		Resources r = context.getResources();
		Locale locale = r.getConfiguration().locale;
		StringBuilder rlt = new StringBuilder();
		rlt.append(locale.getLanguage());
		rlt.append("_");
		rlt.append(locale.getCountry().toLowerCase());
		return rlt.toString();
	}

	/**
	 * Keys are sorted in natural String order, and empty keys and empty values are dropped. Pairs
	 * are joined with & and left unencoded. Example: {b=2, a=1, c=} gives "a=1&b=2".
	 */
	public static final String buildSortedParams(Map<String, String> params) {
		StringBuilder rlt = new StringBuilder();
		List<String> key_array = new ArrayList<String>();
		Iterator<String> it = params.keySet().iterator();
		String key;

		// 把key添加到列表中
		while (it.hasNext()) {
			key = it.next();
			if (TextUtils.isEmpty(key))
				continue;

			key_array.add(key);
		}

		// 排序
		Collections.sort(key_array);

		// 遍历列表, 拼接key-value
		boolean first = false;
		String value;
		for (int i = 0, ksize = key_array.size(); i < ksize; i++) {
			key = key_array.get(i);
			value = params.get(key);

			if (TextUtils.isEmpty(value))
				continue;

			if (!first) {
				first = true;
			} else {
				rlt.append("&");
			}

			rlt.append(key);
			rlt.append("=");
			rlt.append(value);
		}

		return rlt.toString();
	}

	/**
	 * 开启沉浸式模式
	 *
	 * @param activity
	 *            调用方的窗口Activity
	 */
	@SuppressWarnings("deprecation")
	public static void setImmersiveMode(Activity activity) {
		// Flags are applied only when hasNavigationBar reports a bar; they hide the navigation and
		// status bars and lay content out behind them.
		if (hasNavigationBar(activity)) {
			int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;

			activity.getWindow().getDecorView().setSystemUiVisibility(flag);
		}
	}

	private static final String DEFAULT_MACADDRESS = "00-00-00-00-00-00";

	/**
	 * A non-directory at the private torbedor_ad location is deleted and getDir called again to
	 * recreate it. The schedule path is returned whether or not that file exists, unlike
	 * getScheduleFile.
	 */
	public static String getScheduleFilePath(final Context context) {
		if (null == context)
			return null;

		File dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);

		if (null == dir)
			return null;

		if (!dir.isDirectory()) {
			dir.delete();
			dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		}

		return new File(dir, "schedule").getAbsolutePath();
	}

	public static File getScheduleFile(final Context context) {
		if (null == context)
			return null;

		File dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		if (null == dir)
			return null;

		if (!dir.isDirectory()) {
			dir.delete();
			dir = context.getDir("torbedor_ad", Context.MODE_PRIVATE);
		}

		File file = new File(dir, "schedule");
		if (file.exists())
			return file;

		return null;
	}

	/**
	 * Returns the file only if it already exists, else null.
	 */
	public static File getCacheFile(final String url, final int type) {
		String cachePath = getCachePath(url, type);
		File file = new File(cachePath);
		if (file.exists())
			return file;
		return null;
	}

	/**
	 * Type 0 maps to .jpeg, 2 to .gif and any other value to .zip. The name is
	 * HashUtils.hashString(url) plus that suffix, inside AdStorage.getCacheDir(). A null directory
	 * returns "".
	 */
	public static String getCachePath(final String url, final int type) {
		String suffix;
		if (type == 0)
			suffix = ".jpeg";
		else if (type == 2)
			suffix = ".gif";
		else
			suffix = ".zip";

		File cacheDir = AdStorage.getCacheDir();
		if (null == cacheDir)
			return "";

		return new File(cacheDir, HashUtils.hashString(url) + suffix).getAbsolutePath();
	}

	/** url percent-encoded, to go into another address as a query value. */
	public static String encodeUrl(String url) {
		return android.net.Uri.encode(url);
	}

	/**
	 * Adds 1 before truncating: 10dp at density 1.5 is 15.0 + 1 = 16px. dpToPxInt and dpToPxRes
	 * compute the same way.
	 */
	public static final int dpToPx(Context context, float dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 1);
	}

	/**
	 * Rounds to nearest with scaledDensity, which includes font scaling: 12sp at 2.0 is 24.5,
	 * truncated to 24.
	 */
	public static int spToPx(Context context, float sp) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}

	public static final int dpToPxInt(Context context, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 1);
	}

	public static final int dpToPxRes(Resources resources, int dp) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 1);
	}

	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * A new formatter per call means no SimpleDateFormat instance is shared between callers.
	 */
	public static final String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}


	/**
	 * From KITKAT on, a bar is assumed unless the real size read reflectively via getRealSize
	 * equals the size getWidth/getHeight report. A reflection failure keeps true, and older
	 * versions return false.
	 */
	public static boolean hasNavigationBar(Context context) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ret = true;
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display == null) {
				return true;
			}
			int totalHeight = display.getHeight();
			int totalWidth = display.getWidth();

			try {
				Method method = Display.class.getMethod("getRealSize", Point.class);
				Point realSize = new Point();
				method.setAccessible(true);
				method.invoke(display, realSize);
				int height = realSize.y;
				int width = realSize.x;
				if (height == totalHeight && width == totalWidth) {
					ret = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static final String formatDay(Date date) {
		if (date == null) {
			return null;
		}
		return formatDate(date, DATE_PATTERN);
	}

	/**
	 * Puts symbol between elements with none trailing, and null elements print as "null".
	 * {"a","b"} with ',' gives "a,b"; a null or empty array gives "".
	 */
	public static final String joinStrings(String[] strs, char symbol) {
		final String defValue = "";
		if (strs != null && strs.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length - 1; ++i) {
				sb.append(strs[i]);
				sb.append(symbol);
			}
			sb.append(String.valueOf(strs[strs.length - 1]));
			return sb.toString();
		}
		return defValue;
	}

	public static final String joinInts(int[] v, char symbol) {
		final String defValue = "";
		if (v != null && v.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < v.length - 1; ++i) {
				sb.append(String.valueOf(v[i]));
				sb.append(symbol);
			}
			sb.append(String.valueOf(v[v.length - 1]));
			return sb.toString();
		}
		return defValue;
	}

	/**
	 * Returns HashUtils.hashBytes of the first signature's bytes, or null for an unknown package.
	 */
	public static final String getAppSignature(Context context, String pakageName) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(pakageName, PackageManager.GET_SIGNATURES);
			return (HashUtils.hashBytes(pi.signatures[0].toByteArray()));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An encoding failure or a null param returns the input unchanged; URLEncoder writes spaces as
	 * +.
	 */
	public static String urlEncode(String param) {
		try {
			param = URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
		} catch (NullPointerException e) {
		}
		return param;
	}

	/**
	 * Skips entries with a null key or value, URL-encodes only values and trims the final &; pair
	 * order is the map's own iteration order.
	 */
	public static final String mapToQueryString(Map<String, String> params) {
		StringBuilder bul = new StringBuilder(10);
		bul.setLength(0);
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param == null) {
				continue;
			}

			String name = param.getKey();
			String value = param.getValue();

			if (name == null || value == null) {
				continue;
			}
			bul.append(param.getKey() + "=" + urlEncode(param.getValue()) + "&");
		}
		String str = bul.toString();
		if (str.length() == 0) {
			return str;
		}
		return str.substring(0, str.length() - 1);
	}
}
