/*
 * Parses the server's sign-in reply into SignData, builds the per-user key and path of a sign
 * file, and keeps a server clock offset. parseSignData fills in the signed state, the first
 * button, a tip or button list through parseTipList, and the sign and task rewards. parseTipList
 * chooses which list to read from the FreeControl mode. setServerTime records a server timestamp
 * with the local time it was taken at, and getCurrentTime adds the local time that has passed
 * since then.
 */
package action;

import android.text.TextUtils;
import android.util.Log;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import app.util2.PackageUtils;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInManager {

    // 服务器时间, 以及设置它时的本地时间
    public static long serverTime;
    /**
     * Both stay 0 until setServerTime runs, and a serverTime of 0 makes getCurrentTime fall back
     * to local time.
     */
    public static long localSyncTime;

    /**
     * An MD5 digest of the package name, so the key differs for each installed package.
     */
    public static final String getSignFileKey() {
        return MD5.getMD5(PackageUtils.getPackageName(APP.getAppContext()));
    }

    /**
     * A blank user name becomes empty, which gives a key of "&" followed by the device id.
     */
    public static final String getUserKey() {
        String userName = Account.getInstance().getUserName();
        if (StringUtils.isBlank(userName)) {
            userName = "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(userName);
        builder.append("&");
        builder.append(Device.deviceId);

        return builder.toString();
    }

    public static String getSignFilePath() {
        StringBuilder filePath = new StringBuilder();
        // The backup directory, package key and user key are joined with no separator, then .sign
        // is appended.
        filePath.append(PATH.getBackupDir()).append(getSignFileKey()).append(getUserKey()).append(".sign");
        return filePath.toString();
    }

    public static String getToday() {
        long now = System.currentTimeMillis();
        return formatDate(now);
    }

    /** The user the day's sign-in data is stored under (SignData.userId). */
    public static String getSignUserKey() {
        return getUserName();
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    public static void saveSignData(String jsonStr) {
    }

    /**
     * Returns null for empty text, a nonzero code or a missing body. An exception after the
     * SignData is created is logged, and the partly filled object is still returned.
     */
    public static SignData parseSignData(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        SignData data = null;
        try {
            JSONObject obj = new JSONObject(jsonStr);
            int code = obj.getInt("code");

            JSONObject body = obj.optJSONObject("body");
            if (code == 0 && body != null) {
                data = new SignData();
                int isSigned = body.optInt("isSigned");
                // Only an isSigned value of 1 counts as signed; a missing value reads as 0.
                data.is_signed = isSigned == 1;
                data.userId = getUserName();
                data.cacheTime = body.optInt("cacheTime");
                data.current_ts = body.optLong("currentTs");
                // currentTs is in seconds, so it is scaled to milliseconds before formatting.
                long cts = data.current_ts * 1000;
                data.formatDate = formatDate(cts);
                // Marks the data as fresh from the server, which lets parseTipList give new uuids
                // to type 1001 tips.
                data.isCache = false;

                JSONArray buttonArray = body.optJSONArray("button");
                if (buttonArray != null && buttonArray.length() != 0) {
                    // Only the first button is read. Icon, text and url are required, and a
                    // missing one throws and stops parsing of the rest.
                    JSONObject buttonObj = buttonArray.getJSONObject(0);
                    if (buttonObj != null) {
                        data.buttonDesc = buttonObj.optString("desc");
                        data.buttonIconUrl = buttonObj.getString("icon");
                        data.buttonText = buttonObj.getString("text");
                        data.buttonUrl = buttonObj.getString("url");
                        JSONObject buttonTipObj = buttonObj.optJSONObject("tip");
                        if (buttonTipObj != null) {
                            data.tipText = buttonTipObj.optString("title");
                            data.tipDesc = buttonTipObj.optString("desc");
                        }
                    }
                }
                // Both keys are required. Their raw JSON text is passed to parseTipList, which
                // uses one of them depending on the mode.
                String tipList = body.getString("tip");
                String buttonList = body.getString("button");
                parseTipList(data, tipList, buttonList);
                JSONObject newSign = body.optJSONObject("newSign");
                if (newSign != null) {
                    // getJSONObject throws when the key is missing, so once newSign is present,
                    // sign and task must both be present too.
                    JSONObject signObj = newSign.getJSONObject("sign");
                    if (signObj != null) {
                        data.sign = new SignData.SignAction(signObj.getString("url"), signObj.getInt("gift"));
                        // The sign reward is assigned first and the task reward is added to it, so
                        // the total is their sum. Keep this order.
                        data.totleRewardNum = data.sign.rewardNum;
                    }
                    JSONObject taskObj = newSign.getJSONObject("task");
                    if (taskObj != null) {
                        data.task = new SignData.SignAction(taskObj.getString("url"), taskObj.getInt("gift"));
                        data.totleRewardNum += data.task.rewardNum;
                    }
                }
            } else {
                data = null;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return data;
    }
    /**
     * tipListJson is the tip list and buttonListJson the button list, both as JSON text. Null data, empty text or
     * an empty array leave tipList unchanged, and so does a JSON error partway through.
     */
    public static void parseTipList(SignData data, String tipListJson, String buttonListJson) {
        boolean isTaskList;

        // 模式 5 时解析按钮列表, 否则解析提示列表
        if (FreeControl.getInstance().getCurrentMode() == 5) {
            isTaskList = true;
        } else {
            isTaskList = false;
        }

        String jsonStr = isTaskList ? buttonListJson : tipListJson;
        if (isTaskList) {
            if (data != null && !TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONArray arr = new JSONArray(jsonStr);
                    if (arr.length() > 0) {
                        // The raw array text is stored before the loop. An error inside the loop
                        // therefore still leaves btnListStr updated while tipList keeps its old
                        // value.
                        data.btnListStr = arr.toString();
                        List<SignData.TipInfo> list = new ArrayList<>();

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            if (obj != null) {
                                String title = obj.optString("desc");
                                // url is required: a button without one throws and discards the
                                // whole new list.
                                String clickLink = obj.getString("url");
                                SignData.TipInfo tipInfo = new SignData.TipInfo(title, clickLink);
                                list.add(tipInfo);
                            }
                        }
                        data.tipList = list;
                    }
                } catch (Exception e) {
                    Log.e("log", e.getMessage());
                }
            }
        } else if (data != null && !TextUtils.isEmpty(jsonStr)) {
            try {
                JSONArray arr = new JSONArray(jsonStr);
                if (arr.length() > 0) {
                    // As in the button branch, tipListStr is stored before any entry is read.
                    data.tipListStr = arr.toString();
                    final List<SignData.TipInfo> list = new ArrayList<>();

                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj = arr.getJSONObject(i);
                        if (obj != null) {
                            String id = obj.optString("id");
                            String title = obj.optString("name");
                            String clickLink = obj.optString("url");
                            SignData.TipInfo tipInfo = new SignData.TipInfo(id, title, clickLink);
                            tipInfo.type = obj.optInt("type");
                            tipInfo.remainCount = obj.optInt("remainCount");
                            // Type 1001 entries are kept only when remainCount is above 0. For
                            // entries of type 1001 with remainCount 0 and of type 2, only the type
                            // 2 entry is kept.
                            if (tipInfo.type == 1001) {
                                if (tipInfo.remainCount > 0) {
                                    // Fresh data gives each kept 1001 entry a new 32-character hex
                                    // uuid with its dashes removed; cached data sets none.
                                    if (!data.isCache) {
                                        UUID uuid = UUID.randomUUID();
                                        tipInfo.uuid = uuid.toString().replaceAll("-", "");
                                    }

                                    list.add(tipInfo);
                                }
                            } else {
                                list.add(tipInfo);
                            }
                        }
                    }

                    data.tipList = list;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }

    }

    /**
     * A placeholder digest taken from a string resource, with an empty name and picture, flagged
     * isDefault.
     */
    public static DigestData createDefaultDigest() {
        DigestData data = new DigestData();
        data.mDigest = APP.getString(R.string.sign_default_text1);
        data.mName = "";
        data.isDefault = true;
        data.mPic = "";
        return data;
    }

    public static SignData createDefaultSignData() {
        SignData data = new SignData();
        data.isDefault = true;
        return data;
    }

    public static String formatDate(long date) {
        // Creates a new formatter on each call, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        return format.format(new Date(date));
    }

    /**
     * timestamp should be in milliseconds, since getCurrentTime adds millisecond differences to
     * it.
     */
    public static void setServerTime(long timestamp) {
        serverTime = timestamp;
        localSyncTime = System.currentTimeMillis();
    }

    public static long getCurrentTime() {
        final long now = System.currentTimeMillis();
        // If serverTime is 1,000,000 and was set at local time 500,000, a call at local time
        // 500,300 returns 1,000,300.
        return SignInManager.serverTime != 0 ? SignInManager.serverTime + (now - localSyncTime) : now;
    }

    public static void saveSignFile(String key, String data) {
    }
}
