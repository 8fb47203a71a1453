/*
 * Static helpers for push messages: gate showing them by quiet hours and a daily count, turn
 * encrypted or plain JSON payloads into PushItem objects and route them to PushManager by their
 * action code, and persist a push device id plus the subscription tag lists. dispatchPushMessage
 * and handleVendorPushClick both go through parsePushItem first and stop if it returns null. State
 * is shared only through stored values: SPHelper holds the device id and the two JSON tag lists,
 * SPHelperTemp holds the daily counter and refresh data, and a hidden file in the backup directory
 * mirrors the device id. handleUserUpdate chains the tag load, change and save helpers, so their
 * JSON shapes must stay in step.
 */
package zalverel.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDispatcher {

    // silent time key
    public static final String SILENT_TIME_KEY = "PUSH_SILENT_TIME";
    // push show num key
    public static final String NUM_MAX_DAY_KEY = "push_num_max_day";
    // P2 key
    public static final String P2_KEY = "PUSH_P2";
    // P3 key
    public static final String P3_KEY = "PUSH_P3";
    // refresh push key
    public static final String REFRESH_PULL_KEY = "push_refresh_pull";
    // bu num pf key
    public static final String BU_NUM_PF_KEY = "PUSH_BU_NUM_PF";
    // bu remove pf key
    public static final String BU_REMOVE_PF_KEY = "PUSH_BU_REMOVE_PF";
    public static final String TIME_REQ_KEY = "PUSH_TIME_REQ";
    /**
     * Shared formatter created lazily by formatHourMinute; a single instance is reused across
     * calls.
     */
    public static SimpleDateFormat timeFormat;
    public static final int HOUR_OF_DAY = 11;
    public static final int DEFAULT_ERROR_CODE = -1000;
    /**
     * Daily show limit used by canPushToday: a day allows at most this many true results.
     */
    public static final int VALUE_EIGHT = 8;
    public static final int SILENT_END_HOUR = 8;
    /**
     * Default "show" value in parsePushItem when the payload has none, later parsed into mPushNet.
     */
    public static final int VALUE_THREE = 3;
    public static final int FLAG_ONE = 1;
    /**
     * Value of data.show_badge that turns the badge on; any other number, or a missing key, leaves
     * it off.
     */
    public static final int FLAG_ON = 1;
    public static final String REFRESH_ACTION = "refresh";
    public static final String REMOVE_ACTION = "com.torbedor.iReader.push.remove";
    public static final String CID_KEY = "PUSH_CID_KEY";
    // 云巴推送 start
    public static final String YUNBA_P2_KEY = "PUSH_YUNBA_P2";
    public static final String YUNBA_P3_KEY = "PUSH_YUNBA_P3";
    public static final String USER_KEY = "PUSH_USER_KEY";
    public static final String YUNBA_USER_KEY = "PUSH_YUNBA_USER_KEY";
    public static final String YUNBA_CID_NAME = "yunba_cid";
    public static final String YUNBA_CID_KEY = "PUSH_YUNBA_CID_KEY";
    public static final String APP_NAME = "iReader";
    public static final String GET_CID_ACTION = "io.yunba.android.GETCID";

    // 云巴推送 end

    @SuppressLint("SimpleDateFormat")
    public static String formatHourMinute(long time) {
        // An empty string is returned if formatting throws, for example at 9:05 local time the
        // result is "09:05" and on failure it is "".
        String ret = "";
        try {
            if (timeFormat == null) {
                // Pattern HH:mm gives a 24-hour clock with zero padding, so 21:07 stays "21:07".
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            ret = timeFormat.format(time);
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    public static boolean isOutsideSilentTime() {
        boolean outSilentTime = true;
        try {
            // Uses the device's default time zone through Calendar.getInstance().
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Hours 22 and 23 and 0 through 7 count as quiet time, so a call at 07:59 returns
            // false and one at 08:00 returns true.
            if ((hour >= 22 && hour <= 24) || (hour >= 0 && hour < 8)) {
                outSilentTime = false;
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        return outSilentTime;
    }

    /**
     * Both checks and counts in one call: each true result, other than after a parse failure, also
     * uses up one slot in the stored counter, so callers should invoke it only when they are about
     * to show a push.
     */
    public static boolean canPushToday() {
        boolean canPush = true;
        try {
            // 日期-一天推送的次数 没有说明是第一次
            String numDay = SPHelperTemp.getInstance().getString(NUM_MAX_DAY_KEY, "");
            int currDay = Util.getCurrDate();
            if (TextUtils.isEmpty(numDay)) {
                canPush = true;
                // First ever call: the counter starts at 1 for today and the push is allowed.
                numDay = currDay + "-" + 1;
                SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numDay);
            } else {
                String[] times = numDay.split("-");
                int oldDay = Integer.valueOf(times[0]);
                int currCount = Integer.valueOf(times[1]);
                if (currDay == oldDay) {
                    // With the day D unchanged: stored "D-7" gives 7 < 8, so true is returned and
                    // "D-8" is saved; the next call sees 8, returns false and writes nothing.
                    if (currCount < VALUE_EIGHT) {
                        canPush = true;
                        numDay = currDay + "-" + (currCount + 1);
                        SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numDay);
                    } else {
                        canPush = false;
                    }
                } else {// 新的一天
                    // A different day resets the count to 1, so the limit applies per calendar day
                    // as Util.getCurrDate reports it.
                    numDay = currDay + "-" + 1;
                    SPHelperTemp.getInstance().setString(NUM_MAX_DAY_KEY, numDay);
                    canPush = true;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return canPush;
    }

    public static void saveYunbaDeviceId(String deviceId) {
        // Empty ids are ignored, so an existing id in preferences and on file is never blanked by
        // this method.
        if (!TextUtils.isEmpty(deviceId)) {
            SPHelper.getInstance().setString(YUNBA_CID_KEY, deviceId);
            // The id is kept in two places; getYunbaDeviceId reads the file first and falls back
            // to preferences.
            writeDeviceIdFile(deviceId);
        }
    }

    /**
     * Deletes the backup copy and blanks the preference, so getYunbaDeviceId returns ""
     * afterwards.
     */
    public static void clearYunbaDeviceId() {
        File file = new File(PATH.getBackupDir() + ".yunba_device_id");
        if (file.exists()) {
            FILE.delete(PATH.getBackupDir() + ".yunba_device_id");
        }
        SPHelper.getInstance().setString(YUNBA_CID_KEY, "");
    }

    public static String getYunbaDeviceId() {
        String cid = "";
        File file = new File(PATH.getBackupDir() + ".yunba_device_id");
        // The file copy takes priority over the preference value.
        if (file.exists()) {
            FileReader reader = null;
            BufferedReader br = null;
            try {
                reader = new FileReader(file);
                br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    // 一次读入一行，直到读入null为文件结束
                    cid += line;
                }

            } catch (FileNotFoundException e) {
                LOG.e(e);
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                // Both reader objects are passed to FILE.close, whether or not the read succeeded.
                FILE.close(reader);
                FILE.close(br);
            }
        }

        // If the file is missing, empty or unreadable, the preference copy is used and written
        // back to the file; writeDeviceIdFile does nothing when that copy is also empty.
        if (TextUtils.isEmpty(cid)) {
            cid = SPHelper.getInstance().getString(YUNBA_CID_KEY, "");
            writeDeviceIdFile(cid);
        }

        return cid;
    }

    public static void writeDeviceIdFile(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        BufferedWriter bw = null;
        // FileWriter without append mode replaces any earlier contents, so the file always holds
        // just the latest id.
        File file = new File(PATH.getBackupDir() + ".yunba_device_id");
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(cid);
            bw.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    public static boolean isPushEnabled() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
    }

    /**
     * Returns null for empty input or any parse failure. When needDecrypt is true, str must be
     * Base64 text whose decoded bytes are DES-decrypted with a fixed key into JSON; otherwise str
     * is parsed as JSON directly. other is stored unchanged as mPushExtralStr when it is not null.
     */
    public static PushItem parsePushItem(String str, String other, boolean needDecrypt) {
        PushItem pushItem = null;
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONObject pushJsonObject = null;
            if (needDecrypt) {
                byte[] key = BASE64.decode(str);
                byte[] bKey = Util.desDecrypt(key, "32145078");
                // The decrypted bytes become a String in the platform default charset before JSON
                // parsing.
                String strTemp = new String(bKey);
                LOG.I("UmengPushAgent.PushUmengClickHandler", "解密后数据:" + strTemp);
                LOG.I("dalongTest", "call stack : " + Log.getStackTraceString(new Throwable()));
                LOG.I("dalongTest", "processName " + APP.getProcessName());
                pushJsonObject = new JSONObject(strTemp);
            } else {
                LOG.E("UmengPushAgent.PushUmengClickHandler", "原始的数据:" + str);
                pushJsonObject = new JSONObject(str);
            }

            pushItem = new PushItem();
            // id
            pushItem.mPushID = pushJsonObject.optString("id", "");
            // 标题
            pushItem.mPushTitle = pushJsonObject.optString("title", "");
            // 内容
            pushItem.mPushContent = pushJsonObject.optString("msg", "");
            // 图片
            pushItem.mPushIconURL = pushJsonObject.optString("url", "");
            // 过期时间
            pushItem.mPushInvaidTime = pushJsonObject.optString("time", "");
            // 点击之后的动作
            pushItem.mPushAction = pushJsonObject.optString("action", "");
            // "show" falls back to "3" and is parsed to an int below; a non-numeric value throws
            // NumberFormatException, which the outer catch turns into a null result.
            String networkStr = pushJsonObject.optString("show", String.valueOf(VALUE_THREE));
            // 显示类型
            String isShowInCCSort = pushJsonObject.optString("type", "");
            if (TextUtils.isEmpty(isShowInCCSort)) {

            } else {

            }
            pushItem.mPushNet = Integer.valueOf(networkStr);
            // 扩展字段
            JSONObject style = pushJsonObject.optJSONObject("style");
            JSONObject dataObj = pushJsonObject.optJSONObject("data");
            // The display type and the "style" object, which may be null, are passed to PushItem
            // together.
            pushItem.setStyle(isShowInCCSort,style);
            if (dataObj != null) {
                // The whole "data" object is kept as text, for example as the refresh payload that
                // dispatchPushMessage saves for action 7.
                pushItem.mPushData = dataObj.toString();
                // Example: {"show_badge":1} sets mShowBadge to true; 0, 2 or a missing key give
                // false.
                pushItem.mShowBadge = dataObj.optInt("show_badge", 0) == FLAG_ON;
                pushItem.mPushCustomData = dataObj.optString("businessJson");

            }
            // 额外的字请求
            if (other != null) {
                pushItem.mPushExtralStr = other;
            }
        } catch (JSONException e) {
            LOG.e(e);
            // On any failure the partly filled item is dropped so that callers only ever see a
            // complete item or null.
            pushItem = null;
        } catch (Exception e) {
            LOG.e(e);
            pushItem = null;
        }
        return pushItem;
    }

    public static void handleVendorPushClick(Context context, String str, String other) {
        final String t = "UmengPushAgent.PushUmengClickHandler";
        // The payload is always treated as encrypted on this path.
        PushItem pushItem = parsePushItem(str, other, true);
        if (pushItem == null) {
            return;
        }
        try {
            LOG.I(t, "handleVendorPushMessage pushItem: " + pushItem.toString());
            // Errors thrown while handling the click are logged and swallowed, so nothing reaches
            // the caller.
            PushManager.getInstance().handleClickVendorPush(context, pushItem);
        } catch (Exception e) {
            LOG.E(t, "handleVendorPushMessage发生错误:" + e.getMessage());
            LOG.e(e);
        }
    }

    /**
     * @brief 判断是否显示push的角标
     */
    public static boolean shouldShowBadge(PushItem pushItem) {
        return pushItem != null && pushItem.mShowBadge;
    }

    /**
     * 解析并按动作分发推送的消息
     *
     * @param str
     * @param other
     */
    public static void dispatchPushMessage(String str, String other) {
        // The payload is always decrypted here; a null item ends the call with no action.
        PushItem pushItem = parsePushItem(str, other, true);
        Context context = APP.getAppContext();
        if (pushItem == null) {
            return;
        }
        try {
            // Action codes are compared as strings: "7" only saves the data payload under
            // REFRESH_PULL_KEY without showing anything, "2", "8" and "9" each go to their own
            // PushManager handler, and every other value, including the empty default, is shown as
            // a normal push.
            if (pushItem.mPushAction.equals(String.valueOf(7))) {
                SPHelperTemp.getInstance().setString(REFRESH_PULL_KEY, pushItem.mPushData);
            } else if (pushItem.mPushAction.equals(String.valueOf(2))) {
                PushManager.getInstance().handleDirectPush(context, pushItem);
            } else if (pushItem.mPushAction.equals(String.valueOf(8))) {
                PushManager.getInstance().handleTypedPush(context, pushItem);
            } else if (pushItem.mPushAction.equals(String.valueOf(9))) {
                PushManager.getInstance().handlePushAction(context, pushItem);
            }
            else {
                PushManager.getInstance().showPush(context, pushItem);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Reads the "yunba_Subinfo" preference, shaped as {"data":[{"key":...,"yunvalue":...}]};
     * entries that are not objects are skipped. A JSON error returns whatever was collected before
     * it, and an empty or missing store returns an empty list, never null.
     */
    public static ArrayList<SubscribeInfo> loadSubscribeInfos() {
        ArrayList<SubscribeInfo> subscribeInfoList = new ArrayList<SubscribeInfo>();
        String jsonDataObject = SPHelper.getInstance().getString("yunba_Subinfo", "");
        if (TextUtils.isEmpty(jsonDataObject)) {
            return subscribeInfoList;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonDataObject);
            JSONArray businessArray = jsonObj.optJSONArray("data");
            if (businessArray == null) {
                return subscribeInfoList;
            }
            int count = businessArray.length();
            if (count == 0) {
                return subscribeInfoList;
            }
            for (int i = 0; i < count; i++) {
                JSONObject business = businessArray.optJSONObject(i);
                if (business == null) {
                    continue;
                }
                SubscribeInfo subscribeInfo = new SubscribeInfo();
                subscribeInfo.key = business.optString("key", "");
                subscribeInfo.value = business.optString("yunvalue", "");
                subscribeInfoList.add(subscribeInfo);
            }

        } catch (JSONException e) {
            LOG.e(e);
        }
        return subscribeInfoList;
    }

    public static void saveSubscribeInfos(ArrayList<SubscribeInfo> subscribeInfoList) {
        // A null or empty list writes nothing, so the stored tags cannot be cleared through this
        // method.
        if (subscribeInfoList == null || subscribeInfoList.size() == 0) {
            return;
        }
        JSONObject jsonDataObject = new JSONObject();
        JSONArray businessArray = new JSONArray();
        int arrayindex = 0;
        try {
            for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                JSONObject business = new JSONObject();
                business.put("key", subscribeInfo.key);
                business.put("yunvalue", subscribeInfo.value);
                // Items are placed at consecutive indices, keeping the list order in the stored
                // array.
                businessArray.put(arrayindex++, business);
            }
            jsonDataObject.put("data", businessArray);
        } catch (JSONException e) {
            LOG.e(e);
            // A failure while building leaves the stored value unchanged.
            jsonDataObject = null;
        } catch (Exception e) {
            LOG.e(e);
            jsonDataObject = null;
        }
        if (jsonDataObject != null && !TextUtils.isEmpty(jsonDataObject.toString())) {
            SPHelper.getInstance().setString("yunba_Subinfo", jsonDataObject.toString());
        }
    }

    /**
     * Reads "yunba_unSubinfo", shaped as {"data":[{"value":...}]}; empty values and entries that
     * are not objects are dropped. The result is never null.
     */
    public static ArrayList<String> loadUnsubscribedList() {
        ArrayList<String> unsubscribetopicList = new ArrayList<String>();
        String jsonDataObject = SPHelper.getInstance().getString("yunba_unSubinfo", "");
        if (TextUtils.isEmpty(jsonDataObject)) {
            return unsubscribetopicList;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonDataObject);
            JSONArray businessArray = jsonObj.optJSONArray("data");
            if (businessArray == null) {
                return unsubscribetopicList;
            }
            int count = businessArray.length();
            if (count == 0) {
                return unsubscribetopicList;
            }
            for (int i = 0; i < count; i++) {
                JSONObject business = businessArray.optJSONObject(i);
                if (business == null) {
                    continue;
                }
                String value = business.optString("value", "");
                if (!TextUtils.isEmpty(value)) {
                    unsubscribetopicList.add(value);
                }
            }
            return unsubscribetopicList;
        } catch (JSONException e) {
            LOG.e(e);
        }
        return unsubscribetopicList;
    }

    public static void saveUnsubscribedList(ArrayList<String> unsubscribetopicList) {
        // Unlike saveSubscribeInfos, an empty or null list clears the stored value to "".
        if (unsubscribetopicList == null || unsubscribetopicList.size() == 0) {
            SPHelper.getInstance().setString("yunba_unSubinfo", "");
            return;
        }
        JSONObject jsonDataObject = new JSONObject();
        JSONArray businessArray = new JSONArray();
        int arrayindex = 0;
        try {
            for (String value : unsubscribetopicList) {
                JSONObject business = new JSONObject();
                business.put("value", value);
                businessArray.put(arrayindex++, business);
            }
            jsonDataObject.put("data", businessArray);
        } catch (JSONException e) {
            LOG.e(e);
            jsonDataObject = null;
        } catch (Exception e) {
            LOG.e(e);
            jsonDataObject = null;
        }

        if (jsonDataObject != null) {
            LOG.E("dalongTest", "jsonDataObject.toString():" + jsonDataObject.toString());
            SPHelper.getInstance().setString("yunba_unSubinfo", jsonDataObject.toString());
        }
    }

    /**
     * 账号变化：用户名标签(t5)换成新用户名，旧的放进待退订列表
     */
    public static void handleUserUpdate() {
        // With no stored tags, the default six keys t1 to t6 with empty values are used, so the
        // result is always saved with at least those keys.
        ArrayList<SubscribeInfo> subscribeInfoList = loadSubscribeInfos();
        if (subscribeInfoList.isEmpty()) {
            subscribeInfoList = createDefaultSubInfos();
        }
        ArrayList<String> unsubscribetopicList = loadUnsubscribedList();
        String userName = Account.getInstance().getUserName();
        for (SubscribeInfo subscribeInfo : subscribeInfoList) {
            // Example: stored t5 "u1" with current user "u2" adds "u1" to the unsubscribe list and
            // sets t5 to "u2"; with a default empty t5 nothing is added and t5 simply takes the
            // user name.
            if ("t5".equals(subscribeInfo.key) && !TextUtils.equals(subscribeInfo.value, userName)) {
                if (!TextUtils.isEmpty(subscribeInfo.value)) {
                    unsubscribetopicList.add(subscribeInfo.value);
                }
                subscribeInfo.value = userName;
            }
        }
        // Both lists are written back even when no t5 entry changed.
        saveSubscribeInfos(subscribeInfoList);
        saveUnsubscribedList(unsubscribetopicList);
    }

    public static String getUmengAppKey() {
        String appKey = null;
        String strPkgName = APP.getAppContext().getPackageName();
        try {
            PackageManager pm = APP.getAppContext().getPackageManager();
            // GET_META_DATA is needed for info.metaData to be filled in.
            ApplicationInfo info = pm.getApplicationInfo(strPkgName, PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // Returns null when the manifest has no UMENG_APPKEY entry or the package lookup
                // fails.
                appKey = info.metaData.getString("UMENG_APPKEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return appKey;
    }

    /**
     * Maps tag keys t1 to t6 to their current values; t5 reads the signed-in user name and t6 the
     * manifest key. Any other key, or null, returns null.
     */
    public static SubscribeInfo createSubInfoByKey(String key) {
        SubscribeInfo subscribeInfo = null;
        if ("t1".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = "ireader";
        } else if ("t2".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = "android";
        } else if ("t3".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Device.PLATFORM_ID;
        } else if ("t4".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Device.APP_UPDATE_VERSION;
        } else if ("t5".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = Account.getInstance().getUserName();
        } else if ("t6".equals(key)) {
            subscribeInfo = new SubscribeInfo();
            subscribeInfo.key = key;
            subscribeInfo.value = getUmengAppKey();
        }

        return subscribeInfo;
    }

    /**
     * All six keys start with empty values; handleUserUpdate fills only t5, so the rest are saved
     * empty until something else sets them.
     */
    public static ArrayList<SubscribeInfo> createDefaultSubInfos() {
        ArrayList<SubscribeInfo> subscribeInfoList = new ArrayList<SubscribeInfo>();
        SubscribeInfo subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t1";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t2";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t3";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t4";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t5";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);

        subscribeInfo = new SubscribeInfo();
        subscribeInfo.key = "t6";
        subscribeInfo.value = "";
        subscribeInfoList.add(subscribeInfo);
        return subscribeInfoList;
    }

    /**
     * Returns the "url" field, or "" for empty input, invalid JSON or a missing field.
     */
    public static String extractUrl(String jsonStr) {
        String url = "";
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            url = jsonObj.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            // ignored
        }
        return url;
    }

    /**
     * Same result as extractUrl: the "url" field or "" on empty input, invalid JSON or a missing
     * field.
     */
    public static String extractUrlFromJson(String jsonStr) {
        String url = "";
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            url = jsonObj.optString("url", "");
        } catch (JSONException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }

        return url;
    }

    /**
     * True only when "status" reads "0" ignoring case; {"status":0} also counts because optString
     * turns the number into "0". Empty input, invalid JSON or a missing status give false.
     */
    public static boolean isBindSuccess(String str) {
        boolean bind = false;
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            JSONObject jsonObj = new JSONObject(str);
            String status = jsonObj.optString("status", "");
            if (TextUtils.isEmpty(status)) {
                bind = false;
            } else {
                bind = status.equalsIgnoreCase("0");
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return bind;
    }

    /**
     * Parameters are joined in the order aid, cid, pf, pid, with pid taken from ChannelCode: aid
     * "a", cid "c", pf 3 give "...?aid=a&cid=c&pf=3&pid=" followed by the channel id.
     */
    public static String buildCidBindUrl(String aid, String cid, int pf) {
        return URL.PUSH_CID_BIND_URL + "?aid=" + aid + "&cid=" + cid
                + "&pf=" + pf + "&pid=" + ChannelCode.getChannelId();
    }

}
