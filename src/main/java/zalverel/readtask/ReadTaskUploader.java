/*
 * Builds the read-task upload from TaskDbAdapter data. It takes the flag words and the history,
 * ORs the current reader and app settings into the flags, and adds per-day reading records, then
 * wraps everything as a one-element JSON array of type 6. buildUploadParams adds the account, the
 * device and push ids, and then signs the map. isUploadSuccess and parseResponseData interpret the
 * server reply. xorString and xorInt encode durations in both directions. cachedReadUploadDays is
 * static state shared across calls: putReadRecords loads it once and keeps it.
 */
package zalverel.readtask;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import app.localstore.TaskDbAdapter;
import zalverel.push.PushDispatcher;
import zalverel.account.BaseLoginTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadTaskUploader {
    /**
     * Keys for the flag words, by array index. Only the first three words are sent, because the
     * loops below stop at this length.
     */
    public static final String[] ENTRY_KEYS = {"e1", "e2", "e3"};

    public static final int FEATURE_ID_1 = 1;
    public static final int FEATURE_ID_2 = 2;
    public static final int FEATURE_ID_3 = 3;
    public static final int FEATURE_ID_4 = 4; // protect eye
    public static final int FEATURE_ID_5 = 5;
    public static final int FEATURE_ID_6 = 6;
    public static final int FEATURE_ID_6_ALT = 6;
    public static final int FEATURE_ID_7 = 7;
    public static final int FEATURE_ID_8 = 8;
    public static final int FEATURE_ID_9 = 9; // night mode
    public static final int FEATURE_ID_10 = 10;
    public static final int FEATURE_ID_11 = 11;
    public static final int FEATURE_ID_12 = 12;
    public static final int FEATURE_ID_13 = 13;
    public static final int FEATURE_ID_14 = 14;// enable lock
    public static final int FEATURE_ID_15 = 15;// full screen
    public static final int FEATURE_ID_16 = 16;
    public static final int FEATURE_ID_17 = 17;
    public static final int FEATURE_ID_18 = 18;
    public static final int FEATURE_ID_19 = 19;
    public static final int FEATURE_ID_20 = 20;
    public static final int FEATURE_ID_21 = 21;
    public static final int FEATURE_ID_22 = 22;
    public static final int FEATURE_ID_23 = 23;
    public static final int FEATURE_ID_25 = 25;
    public static final int FEATURE_ID_27 = 27;
    public static final int FEATURE_ID_27_ALT = 27;

    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_TIME = "time";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_BID = "bid";
    public static final String KEY_RES_TYPE = "resType";

    public static final String KEY_HISTORY = "history";
    public static final String KEY_D1 = "d1";

    public static final String KEY_DEVICE = "p4";

    public static final String KEY_CODE = "code";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_ALIAS = "alias";
    /**
     * Only the low 16 bits matter, because each XOR result is cast to char.
     */
    public static final int XOR_KEY = 218240570;
    /**
     * -1 means not loaded yet. The first putReadRecords call reads the "readTimeUploadDays"
     * preference (default 7), and the value is then reused for the life of the process.
     */
    public static int cachedReadUploadDays = -1;

    /**
     * Success means the reply parses as JSON with "code" equal to 0. An empty reply gives false; a
     * parse error leaves -1, so it is logged and also gives false.
     */
    public static boolean isUploadSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return false;
        }

        int responseCode = -1;
        try {
            responseCode = new JSONObject(result).getInt(KEY_CODE);
        } catch (JSONException e) {
            LOG.E("LOG", "Task Upload Response JSON Error");
        }

        boolean responseSuccess = 0 == responseCode;
        if (!responseSuccess) {
            LOG.I("LOG", "Task Upload Response Code:"
                    + responseCode);
        }

        return responseSuccess;
    }

    /**
     * signParams runs last, so it sees the data, user name, device and alias entries already in
     * the map.
     */
    public static Map<String, String> buildUploadParams(String account, String data) throws Exception {
        Map<String, String> uploadParams = new HashMap<String, String>();
        uploadParams.put(KEY_DATA, data);
        uploadParams.put(KEY_USER_NAME, account);
        uploadParams.put(KEY_DEVICE, Device.p4);
        uploadParams.put(KEY_ALIAS, PushDispatcher.getYunbaDeviceId());
        BaseLoginTask.signParams(uploadParams);
        return uploadParams;
    }

    /**
     * Result shape: [{"type":6,"data":{"history":{"e1":..,"d1":[..]},"d1":[today's records]}}].
     * The "history" object appears only when a flag word is non-zero or history rows exist. An
     * empty string means nothing to send.
     */
    public static String buildUploadData(String account, String today) throws Exception {
        JSONObject tasksObj = new JSONObject(),
                dataObject = new JSONObject();

        long[] features = TaskDbAdapter.getInstance().getFeatureFlags();
        // The settings bits are ORed into the array that getFeatureFlags returned, before it is
        // serialized.
        applyReadConfigFeatures(features);
        int featureCount = 0;
        boolean hasFeatures = false;
        long feature;
        // Stops at three words even when the array is longer; a shorter array just fills fewer
        // keys.
        for (int i = 0; i < features.length; i++) {
            featureCount = ENTRY_KEYS.length;
            if (i >= featureCount) {
                break;
            }
            feature = features[i];
            String eItem = ENTRY_KEYS[i];
            tasksObj.put(eItem, feature);
            // Once a non-zero word has been seen, hasFeatures stays true. Zero words are still
            // written, so all keys up to the array length appear.
            if (hasFeatures || feature != 0) {
                hasFeatures = true;
            }
        }

        JSONArray historyArr = TaskDbAdapter.getInstance().getHistoryJson(account);
        if (historyArr.length() > 0) {
            tasksObj.put(KEY_D1, historyArr);
        }

        boolean hasTaskToday = hasFeatures || historyArr.length() > 0;
        if (hasTaskToday) {
            dataObject.put(KEY_HISTORY, tasksObj);
        }

        JSONArray todayTasksArr = TaskDbAdapter.getInstance().getTodayRecordsJson(account, today);
        // Today's records are always put, even as an empty array, but they count toward hasData
        // only when non-empty.
        dataObject.put(KEY_D1, todayTasksArr);
        boolean hasData = hasTaskToday || todayTasksArr.length() > 0;

        if (hasData) {
            return wrapUploadArray(dataObject);
        }

        return "";
    }

    /**
     * Each payload is one object tagged type 6 inside a one-element array; parseResponseData reads
     * replies of the same array-then-"data" shape.
     */
    public static String wrapUploadArray(JSONObject dataObject) throws Exception {
        JSONArray array = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put(KEY_TYPE, 6);
        obj.put(KEY_DATA, dataObject);
        array.put(obj);

        return array.toString();
    }

    /**
     * Unlike buildUploadData, the detail records are keyed by date string inside the data object,
     * and several days can be sent at once. Returns "" when there is neither history nor any
     * record.
     */
    public static String buildUploadPayload(String account) throws Exception {
        String dbData;
        JSONObject dataObj = new JSONObject();
        boolean hasTaskToday, hasData;

        hasTaskToday = putHistory(account, dataObj);
        boolean hasDetail = putReadRecords(account, dataObj);

        // Both helpers have already run and written into dataObj, so the non-short-circuit OR only
        // combines their results.
        hasData = hasDetail | hasTaskToday;
        return hasData ? wrapUploadArray(dataObj) : "";
    }

    /**
     * Adds one {"d1":[{bid,format,time,resType},..]} object per date, taking dates in the key-set
     * order of the returned map. Returns false only when the map is empty; any non-empty map
     * returns true, even if every day's list is empty.
     */
    public static boolean putReadRecords(String account, JSONObject dataObj) throws Exception {
        Map<String, List<ReadTask>> records = TaskDbAdapter.getInstance().getRecordsByAccount(account);
        if (records.size() == 0) {
            return false;
        }

        JSONObject dayObj;
        JSONArray dayDetailsArr;
        List<ReadTask> todayRecords;
        Set<String> keys = records.keySet();
        JSONObject recordObj;
        // only days that have records count towards the upload day limit
        int calc = 1;
        // calc counts emitted days, starting at 1. With the default limit of 7, the loop stops
        // when an eighth non-empty day comes up; empty days are skipped without counting.
        for (String date : keys) {
            if (cachedReadUploadDays == -1) {
                cachedReadUploadDays = SPHelperTemp.getInstance().getInt("readTimeUploadDays", 7);
            }
            if (calc > cachedReadUploadDays) {
                break;
            }
            todayRecords = records.get(date);
            if (todayRecords.size() > 0) {
                dayObj = new JSONObject();
                dayDetailsArr = new JSONArray();
                // A failure while serializing one task is logged, and the records built so far for
                // that day are still sent.
                try {
                    for (ReadTask task : todayRecords) {
                        recordObj = new JSONObject();
                        recordObj.put(KEY_BID, task.getBookId());
                        recordObj.put(KEY_FORMAT, task.getFormat());
                        recordObj.put(KEY_TIME, task.getReadTime());
                        // A null or empty resType is sent as "", so the key is always present.
                        String resType = TextUtils.isEmpty(task.resType) ? "" : task.resType;
                        recordObj.put(KEY_RES_TYPE, resType);
                        dayDetailsArr.put(recordObj);
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                dayObj.put(KEY_D1, dayDetailsArr);
                dataObj.put(date, dayObj);
                calc += 1;
            }
        }

        return true;
    }

    /**
     * Same flag-and-history logic as the first half of buildUploadData, but it writes into the
     * caller's object and reports whether "history" was added.
     */
    public static boolean putHistory(String account, JSONObject dataObj) throws Exception {
        JSONObject tasksObj = new JSONObject();

        long[] features = TaskDbAdapter.getInstance().getFeatureFlags();
        applyReadConfigFeatures(features);
        int featureCount = 0;
        boolean hasFeatures = false;
        long feature;
        for (int i = 0; i < features.length; i++) {
            featureCount = ENTRY_KEYS.length;
            if (i >= featureCount) {
                break;
            }
            feature = features[i];
            String eItem = ENTRY_KEYS[i];
            tasksObj.put(eItem, feature);
            if (hasFeatures || feature != 0) {
                hasFeatures = true;
            }
        }

        JSONArray historyArr = TaskDbAdapter.getInstance().getHistoryJson(account);
        if (historyArr.length() > 0) {
            tasksObj.put(KEY_D1, historyArr);
        }

        boolean hasTaskToday = hasFeatures || historyArr.length() > 0;

        if (hasTaskToday) {
            dataObj.put(KEY_HISTORY, tasksObj);
        }
        return hasTaskToday;
    }

    // sets the feature bits for the current reading and app settings
    public static void applyReadConfigFeatures(long[] features) {
        // A null or empty array is left untouched, and no config is read.
        if (features == null || features.length == 0) {
            return;
        }

        boolean protectEye = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        boolean fullscrn = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
        boolean night = ConfigMgr.getInstance().getReadConfig().isNightMode();
        boolean secure = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;

        int id;
        int index;
        // For example, with eye protection on, id 4 maps to index 0 and value 1L << 3 = 8 is ORed
        // into features[0]; night mode (id 9) adds 256 in the same way.
        if (protectEye) {
            id = checkFeatureId(FEATURE_ID_4);
            index = toFeatureIndex(id);
            long value = 1L << (id - 1);
            // The guard skips a bit whose word lies beyond the array instead of throwing.
            if (index < features.length) {
                features[index] = features[index] | value;
            }
        }

        if (fullscrn) {
            id = checkFeatureId(FEATURE_ID_15);
            index = toFeatureIndex(id);
            long value = 1L << (id - 1);
            if (index < features.length) {
                features[index] = features[index] | value;
            }
        }

        if (night) {
            id = checkFeatureId(FEATURE_ID_9);
            index = toFeatureIndex(id);
            long value = 1L << (id - 1);
            if (index < features.length) {
                features[index] = features[index] | value;
            }
        }

        if (secure) {
            id = checkFeatureId(FEATURE_ID_14);
            index = toFeatureIndex(id);
            long value = 1L << (id - 1);
            if (index < features.length) {
                features[index] = features[index] | value;
            }
        }

    }

    /**
     * Accepts ids 1 through 27 only; anything else throws.
     */
    public static int checkFeatureId(int id) throws IllegalArgumentException {
        if (id <= 0 || id > FEATURE_ID_27_ALT) {
            throw new IllegalArgumentException("Feature ID Error");
        }

        return id;
    }

    /**
     * Maps an id to its word: ids 1–64 go to 0, ids 65–128 to 1. Since checkFeatureId caps ids at
     * 27, every accepted id lands in word 0.
     */
    public static int toFeatureIndex(int id) throws IllegalArgumentException {
        checkFeatureId(id);

        return (id % 64 == 0 ? id / 64 - 1 : id / 64);
    }

    // XORs every char with XOR_KEY; applying it twice restores the input
    public static String xorString(String target) {
        // A null target throws NullPointerException; getInitDuration and toString catch this.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            builder.append((char) (target.charAt(i) ^ (XOR_KEY)));
        }
        return builder.toString();
    }

    /**
     * Encodes the decimal text of the number; for example, 120 is encoded as the three characters
     * '1', '2', '0', each XORed with the key.
     */
    public static String xorInt(int target) {
        String ext = String.valueOf(target);
        return xorString(ext);
    }

    /**
     * Returns the "data" object of the first array element. Any failure — the text is not an
     * array, the first element is not an object, or "data" is missing — yields null.
     */
    public static JSONObject parseResponseData(String result) {
        try {
            return new JSONArray(result).optJSONObject(0).optJSONObject(KEY_DATA);
        } catch (Throwable e) {
        }

        return null;
    }
}
