/*
 * Collects app, screen, network and device attributes into the string map sent as client data, and
 * also provides helpers for session ids, signatures, query strings and network checks. Identifiers
 * that need READ_PHONE_STATE are read only when that permission is granted and
 * FeatureSwitch.isEnabled() is true; otherwise each getter returns its own fixed fallback.
 * buildClientData calls the individual getters in turn and records in SPHelperTemp whether an IMEI
 * was obtained. generateSession stores the new id under KEY_SESSION_ID, where SessionEvent later
 * reads it.
 */
package zalverel.upload;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import zalverel.config.FeatureSwitch;
import app.upload.LogTopics;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class ClientDataUtil {
    public static final int NET_NONE = 0;
    public static final int NET_MOBILE = 1;
    public static final int NET_WIFI = 2;
    public static final int NET_OTHER = 3;

    /**
     * Constructing an instance always throws, so every member is meant to be reached statically.
     */
    public ClientDataUtil() {
        throw new AssertionError();
    }

    /**
     * Falls back to "2" when the permission or switch is off, the manager is missing or the SIM is
     * not ready. A matched operator code is mapped to "0", "1" or "3"; any other non-empty code is
     * returned verbatim, so "46020" comes back as "46020".
     */
    public static String getSimNetCode(Context context) {
        // Sim Card code、MNC
        String simNetCode = "2";// 0:移动、1:联通、2:未知、3:电信
        if (!zalverel.permission.PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE))
            return simNetCode;
        if (!FeatureSwitch.isEnabled())
            return simNetCode;
        try {
            // 读取SIM卡
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == telephonyManager)
                return simNetCode;
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return simNetCode;
            }

            // A null operator makes length() throw inside the try, which is logged and leaves "2".
            String operator = telephonyManager.getSimOperator();
            if (operator.length() > 0) {
                if (operator.equals("46000")// 中国移动
                        || operator.equals("46002")// 中国移动
                        || operator.equals("46007")) {// 中国移动
                    simNetCode = "0";
                } else if (operator.equals("46001")) {// 中国联通
                    simNetCode = "1";
                } else if (operator.equals("46003")// 中国电信
                        || operator.equals("46005")// 中国电信
                        || operator.equals("46011")) {// 中国电信
                    simNetCode = "3";
                } else { // 其他运营商
                    simNetCode = operator;
                }
            }

        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return simNetCode;
    }

    /**
     * Builds two-digit year, month, day, hour, minute and second (12 digits), then the random
     * remainder zero-padded to six digits, giving an 18-character stamp; a remainder of 42 becomes
     * "000042". The stamp is prefixed with the user name and "_" and hashed, so two users in the
     * same second still get different ids.
     */
    @SuppressLint("DefaultLocale")
    public static String generateSession(Context context) {
		String session = null;
		try {
			session = "";
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int nMonth = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			Random random = new Random(System.currentTimeMillis());
			// The generator is seeded from the current millisecond, so two calls in the same
			// millisecond draw the same number.
			int rand = Math.abs(random.nextInt()) % 1000000;
			session = String.format("%02d%02d%02d%02d%02d%02d%06d",
					year % 100, nMonth, day, hour, minute, second, rand);
			
			// 增加用户名来区分sessionId
			session = MD5.getMD5(Account.getInstance().getUserName() + "_" + session);
			
			LOG.d("sessionId::" + session);
		} catch (Exception e) {
			session = "unknown";
			LOG.e("generateSession::" + e);
		} finally {
			// Runs in finally so the stored id is replaced even when hashing fails and "unknown"
			// is returned.
			SPHelperTemp.getInstance().setString(UploadConfig.KEY_SESSION_ID, session);
		}
		return session;
	}

    public static Integer getVersionCode(Context context) {
        // -1 marks a failed lookup; buildClientData sends it as the string "-1".
        int version = -1;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (Exception e) {
            LOG.e("Could not get versionCode:", e);
        }
        return version;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns "" when gated or on failure. A successful call returns whatever getDeviceId gives,
     * which can be null, and callers test it with TextUtils.isEmpty.
     */
    public static String getImei(Context context) {
        String imeiStr = "";
        if (!zalverel.permission.PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE))
            return imeiStr;
        if (!FeatureSwitch.isEnabled())
            return imeiStr;
        try {
            TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyMgr.getDeviceId();
        } catch (Exception e) {
            LOG.e("Could not get IMEI:", e);
        }
        return imeiStr;
    }

    /**
     * Prefers getRealMetrics, reached by reflection, over getMetrics; any failure in that path
     * uses the getMetrics values instead. The larger side always comes first, so a 1080-wide,
     * 1920-tall portrait screen and its landscape form both give "1920x1080".
     */
    public static String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        String resolution;
        try {

            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();

            Class c;

            c = Class.forName("android.view.Display");

            Method m = c.getMethod("getRealMetrics", DisplayMetrics.class);

            m.invoke(display, realDisplayMetrics);

             resolution = String.format(Locale.US, "%dx%d", Math.max(realDisplayMetrics.widthPixels, realDisplayMetrics.heightPixels), Math.min(realDisplayMetrics.widthPixels, realDisplayMetrics.heightPixels));

        } catch (Exception e) {
            // If getDefaultDisplay or getMetrics itself threw, dm was never filled and this yields
            // "0x0".
            resolution = String.format(Locale.US, "%dx%d", Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
        }

        return resolution;
    }

    /**
     * 生成ClientData签名
     *
     * @param context
     * @return
     */
    public static String getClientSign(Context context) {
        // Hashes version, channel, version code and user name concatenated without separators. An
        // empty account name falls back to the stored "UserName" preference. Any exception yields
        // "".
        String sign = "";
        try {
            String version = Device.APP_UPDATE_VERSION;
            String channel = Device.CHANNEL_ID;
            String versionCode = getVersionCode(context) + "";
            String userName = Account.getInstance().getUserName();
            sign = version + channel + versionCode;
            if (TextUtils.isEmpty(userName))
                userName = SPHelper.getInstance().getString("UserName", "");
            sign = sign + userName;
            sign = MD5.getMD5(sign);
        } catch (Exception e) {
            sign = "";
            LOG.e("Could not get clientdata sign");
        }
        return sign;
    }

    /**
     * The unset value "-1" allows every network. Otherwise allowNetworkType is a comma list
     * compared case-insensitively with Device.getNetType() as a string, so "1,2" allows type 2;
     * entries are not trimmed, so " 2" would not match.
     */
    public static boolean isAllowedNetwork() {
        if (UploadConfig.UNSET_VALUE.equals(UploadConfig.allowNetworkType)) {
            return true;
        }

        String currentNetworkType = Device.getNetType() + "";
        String[] netTypes = UploadConfig.allowNetworkType.split(",");
        int sizeArray = netTypes == null ? 0 : netTypes.length;
        // split never returns null here; zero elements happen only for a string made of commas
        // alone, which is then compared whole.
        if (sizeArray == 0) {
            return UploadConfig.allowNetworkType.equalsIgnoreCase(currentNetworkType);
        }

        for (int i = 0; i < sizeArray; i++) {
            String type = netTypes[i];
            if (type.equalsIgnoreCase(currentNetworkType)) {
                return true;
            }
        }
        return false;
    }

    public static String getUtdid(Context context) {

        // Gated callers receive a fixed all-'f' string, a thrown lookup gives "", and a real utdid
        // is URL-encoded before return, so buildClientData does not encode it again.
        if (!zalverel.permission.PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE))
            return "ffffffffffffffffffffffff";

        if (!FeatureSwitch.isEnabled())
            return "ffffffffffffffffffffffff";

        try {
            String utdidStr = UTDevice.getUtdid(context);
            return Util.urlEncode(utdidStr);
        } catch (Exception e) {
            LOG.e("Could not get device id");
        }
        return "";
    }

    /**
     * 手机SIM号
     *
     * @param context
     * @return
     */
    public static String getSimSerial(Context context) {
        // Returns "" when gated or on exception, but getSimSerialNumber may return null, which
        // buildClientData converts to "".
        String simSerial = "";
        if (!zalverel.permission.PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE))
            return simSerial;
        if (!FeatureSwitch.isEnabled())
            return simSerial;
        try {
            // 读取SIM卡
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerial = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:",
                    e);
        }
        return simSerial;
    }

    /**
     * URL编码参数值，组合为查询字符串
     *
     * @param params
     * @return
     */
    public static String buildQueryString(Map<String, String> params) {
        // Only values are URL-encoded (default-charset URLEncoder.encode); keys are appended raw.
        // Empty keys and null values are skipped, and the trailing "&" is cut off, so {a:"x y",
        // b:null} gives "a=x+y". An empty result stays "". Pair order follows the map's iteration.
        String query = "";
        String key;
        String val;
        StringBuilder sbParams = new StringBuilder(10);
        sbParams.setLength(0);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (null == param) {
                continue;
            }

            key = param.getKey();
            val = param.getValue();
            if (TextUtils.isEmpty(key) || val == null) {
                continue;
            }

            sbParams.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
        }

        query = sbParams.toString();
        if (query.length() < 1) {
            return "";
        }
        return query.substring(0, query.length() - 1);
    }

    /**
     * Keys are sorted so the hash does not depend on map order; empty keys and null values are
     * dropped, and values are not URL-encoded. The value whose key equals encodeParam is reversed
     * first, so {b:"2", a:"xy"} with encodeParam "a" hashes "a=yx&b=2". A null encodeParam
     * reverses nothing.
     */
    public static String signParams(Map<String, String> params, String encodeParam) {
        List<String> keyArray = new ArrayList<String>(params.keySet());
        Collections.sort(keyArray);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : keyArray) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            String value = params.get(key);
            if (value == null) {
                continue;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append("&");
            }
            stringBuilder.append(key);
            stringBuilder.append("=");
            if (key.equals(encodeParam)) {
                value = new StringBuffer(value).reverse().toString();
            }
            stringBuilder.append(value);
        }
        return MD5.getMD5(stringBuilder.toString());
    }

    /**
     * 获取应用程序名称
     */
    public static String getAppName(Context context) {
        // Only NameNotFoundException is caught, and it yields "".
        try {
            PackageManager packageManager = context.getPackageManager();
            return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(
                    context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Could not get app name");
        }
        return "";
    }

    /**
     * 手机的时间格式化
     */
    public static int formatDate(long currentMillis) {
        // -1 means now. The yyyyMMdd text parses to year*10000 + month*100 + day, so numeric
        // comparison of two results follows calendar order.
        Date mDate = currentMillis == -1 ? new Date(System.currentTimeMillis()) : new Date(currentMillis);
        // 格式化系统日期为Date/time
        String dateTime = DateFormat.format("yyyyMMdd", mDate).toString();
        return Integer.parseInt(dateTime);
    }


    /**
     * 获取软件版本号
     *
     * @return String
     */
    public static String getVersionName(Context context) {
        // Stays "" on failure; a package with no versionName returns null.
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getPackageManager();
            // getPackageName()是当前应用的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            LOG.e("Could not get versionName:", e);
        }
        return versionName;
    }

    /**
     * Each getter runs against the application context from BEvent. READ_PHONE_STATE fields come
     * back empty or as fallbacks when gated, and the map is still built.
     */
    public static ArrayMap<String, String> buildClientData() {
        String package_name = getPackageName(BEvent.getAppContext()); //获取包名
        int version_code = getVersionCode(BEvent.getAppContext());//获取版本号(内部识别号)
        String version_name = getVersionName(BEvent.getAppContext()); //获取版本号
        String resolution = getScreenResolution(BEvent.getAppContext());  // 获取屏幕宽高;
        String imei = getImei(BEvent.getAppContext());
        // A missing IMEI increments a persistent counter and clears the flag on every build; a
        // present one only sets the flag and leaves the counter untouched.
        if (TextUtils.isEmpty(imei)) {
            int imei_count = SPHelperTemp.getInstance().getInt(UploadConfig.KEY_IMEI_COUNT, 0);
            imei_count++;
            SPHelperTemp.getInstance().setInt(UploadConfig.KEY_IMEI_COUNT, imei_count);
            SPHelperTemp.getInstance().setBoolean(UploadConfig.KEY_IMEI_FLAG, false);
        } else {
            SPHelperTemp.getInstance().setBoolean(UploadConfig.KEY_IMEI_FLAG, true);
        }
        String utdid = getUtdid(BEvent.getAppContext());
        String phone_apn = getSimNetCode(BEvent.getAppContext());
        String sim_num = getSimSerial(BEvent.getAppContext());
        // The network field comes from DeviceInfor, not from the NET_* constants above.
        int network = DeviceInfor.getNetAndApnType(BEvent.getAppContext());

        ArrayMap<String, String> clientData = new ArrayMap<>();
        clientData.put("type", UploadConfig.TYPE_CLIENT_DATA); //固定
        clientData.put("package_name", package_name); // 包名
        clientData.put("app_version", Device.APP_UPDATE_VERSION);  // 版本号
        clientData.put("device_id", utdid); //utdid，唯一标识手机，已URL编码
        clientData.put("user_id", Account.getInstance().getUserName()); //用户信息
        clientData.put("rgt", "7");
        clientData.put("channel_id", Device.CHANNEL_ID); // 渠道
        clientData.put("channel_id2", ""); // 渠道2 - 暂时为无
        clientData.put("channel_inner", ""); //内部渠道号
        clientData.put("os_version", Build.VERSION.RELEASE); //OS版本
        clientData.put("app_platform", Device.APP_PLATFORM);// 应用平台
        clientData.put("resolution", resolution); //resolution
        clientData.put("network", network + ""); //网络状态

        clientData.put("version_code", version_code + ""); //内部版本号
        clientData.put("version_name", version_name); //外部版本号
        clientData.put("device_manufacturer", Build.MANUFACTURER); // 厂商
        clientData.put("device_brand", Build.BRAND); // 品牌
        clientData.put("device_model", Build.MODEL); // 型号
        clientData.put("imei", imei); // 手机IMEI
        clientData.put("phone_apn", phone_apn); // 运营类型
        clientData.put("sim_num", sim_num == null ? "" : sim_num); // sim号
        clientData.put("phone_num", "");
        clientData.put("topic", LogTopics.userClientData);
        return clientData;
    }

}
