/*
 * Keeps per-user message-center state in shared preferences. This covers unread counts and
 * last-message times per message type, an overall unread flag and time, tip timestamps, and the
 * time the user last entered the message center. Push payloads go through handlePushMessage, which
 * either broadcasts message 910031 or calls fetchMsgNum. That request sends the last-enter time,
 * and its callback compares each returned type's timestamp with the stored one to update counts
 * before broadcasting 910031. Most getters return 0 when no "UserName" is stored in SPHelper, and
 * the count and time accessors are synchronized on the single shared instance.
 */
package zalverel.push;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.utils.WelfareMsgManager;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import zalverel.push2.MsgCountLoader;

public class MsgCenterManager {

    public static final String MSG_NUM_KEY = "MsgCenter_MsgNum";
    public static final String MSG_NUM_TIME_KEY = "MsgCenter_MsgNumTime";
    /**
     * Single shared instance; getInstance returns it.
     */
    public static MsgCenterManager INSTANCE = new MsgCenterManager();

    public static MsgCenterManager getInstance() {
        return INSTANCE;
    }

    /**
     * The key joins MSG_NUM_TIME_KEY, the user name, "_" and the type, so user "u1" with type
     * "community" reads "MsgCenter_MsgNumTimeu1_community", defaulting to 0.
     */
    public synchronized long getMsgNumTime(String key) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(userName) ? SPHelperTemp.getInstance().getLong(MSG_NUM_TIME_KEY + userName + "_" + key, 0) : 0;
    }

    /**
     * Writes the per-user time without a type suffix, for example "MsgCenter_MsgNumTimeu1", a key
     * separate from the per-type ones.
     */
    private synchronized void saveMsgNumTime(long time) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            SPHelperTemp.getInstance().setLong(MSG_NUM_TIME_KEY + userName, time);
        }
    }

    public synchronized void saveMsgNumTimeFor(long time, String key) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            SPHelperTemp.getInstance().setLong(MSG_NUM_TIME_KEY + userName + "_" + key, time);
        }
    }

    public void handlePushMessage(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String desc = jsonObject.optString("desc");
            int num = jsonObject.optInt("num");
            int source_type = jsonObject.optInt("source_type");
            // getJSONObject throws when "source" is absent, so such a payload is dropped by the
            // outer catch, even for source_type 0.
            JSONObject source = jsonObject.getJSONObject("source");
            if (source_type == 0) {
                APP.sendMessage(910031, null);
                return;
            }
            if (source_type == 1) {
                // Errors in the gold-coin branch are only logged; control then falls through to
                // the message-count fetch.
                try {
                    String sub_type = source.optString("sub_type");
                    if ("total_gold_coin".equals(sub_type)) {
                        LOG.i("fetchWelfareMsgWhenNewMsg");
                        WelfareMsgManager.fetchWelfareMsgWhenNewMsg();
                        return;
                    }
                } catch (Throwable e) {
                    LOG.D("ShortcutBadger handleCustomMsg error", e.getMessage());
                }

                // A missing "notify_url" throws and ends handling silently, while an empty one
                // falls back to the default count URL.
                String urlStr = source.getString("notify_url");
                if (TextUtils.isEmpty(urlStr)) {
                    urlStr = URL.URL_GET_MSG_NUM_NEW;
                }
                fetchMsgNum(urlStr);
            }
        } catch (Exception e) {

        }
    }

    public void notifyMsgCenterUpdated() {
        APP.sendMessage(910031, null);
    }

    public void fetchDefaultMsgNum() {
        fetchMsgNum(URL.URL_GET_MSG_NUM_NEW);
    }

    public void fetchMsgNum(String url) {
        MsgCountLoader loader = new MsgCountLoader();
        // Holds "0" when no user is stored or the user has no saved enter time.
        String timestamp = MsgCenterManager.getInstance().getLastEnterMsgCenterTime();
        // A URL already holding "?a=1" gets "&timestamp=0" appended; one without "?" gets
        // "?timestamp=0".
        if (url.contains("?")) {
            url = url + "&timestamp=" + timestamp;
        } else {
            url = url + "?timestamp=" + timestamp;
        }

        loader.load(url, new MsgCountLoader.Callback2() {
            @Override
            public void onSuccess(List<MsgCountLoader.MsgCount> result) {
                Iterator<MsgCountLoader.MsgCount> iterator = result.iterator();
                while (iterator.hasNext()) {
                    MsgCountLoader.MsgCount count = iterator.next();
                    long oldMsgNumTime = MsgCenterManager.this.getMsgNumTime(count.type);
                    // A type counts as new when its server timestamp is newer than its stored
                    // time. For example, stored 100 and returned 150 with count 3 for "community"
                    // stores 3 and time 150, while any other type stores 1.
                    if (count.timestamp > oldMsgNumTime) {
                        MsgCenterManager.this.setTotalMsgNum(1);
                        // Sets the overall unread value to 1 and the per-user time; when several
                        // types are new, the last one in the list leaves its time.
                        MsgCenterManager.this.saveMsgNumTime(count.timestamp);
                        if ("community".equals(count.type)) {
                            MsgCenterManager.this.setMsgNum(count.count, count.type);
                        } else {
                            MsgCenterManager.this.setMsgNum(1, count.type);
                        }
                        MsgCenterManager.this.saveMsgNumTimeFor(count.timestamp, count.type);
                    } else if (count.timestamp == 0) {
                        MsgCenterManager.this.setMsgNum(0, count.type);
                    }
                }
                // Broadcast after every successful response, even one that changed nothing;
                // onFailure only prints and broadcasts nothing.
                MsgCenterManager.this.notifyMsgCenterUpdated();
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });
    }


    public synchronized long getShowTipTime(String userType) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(userName) ? SPHelperTemp.getInstance().getLong("MsgCenter_MsgShowTipTime" + userName + "_" + userType, 0) : 0;
    }

    public synchronized void setShowTipTime(long time, String userType) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            SPHelperTemp.getInstance().setLong("MsgCenter_MsgShowTipTime" + userName + "_" + userType, time);
        }
    }

    public synchronized long getShowTipMsgTimestamp(String userType) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(userName) ? SPHelperTemp.getInstance().getLong("MsgCenter_MsgShowTipMsgTimestamp" + userName + "_" + userType, 0) : 0;
    }

    public synchronized void setShowTipMsgTimestamp(long time, String userType) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            SPHelperTemp.getInstance().setLong("MsgCenter_MsgShowTipMsgTimestamp" + userName + "_" + userType, time);
        }
    }

    public synchronized int getMsgNum(String key) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(userName) ? SPHelperTemp.getInstance().getInt(MSG_NUM_KEY + userName + "_" + key, 0) : 0;
    }

    /**
     * Takes the user name from Account rather than from SPHelper, and writes without checking
     * whether it is empty.
     */
    public synchronized void setMsgNum(int num, String key) {
        SPHelperTemp.getInstance().setInt(MSG_NUM_KEY + Account.getInstance().getUserName() + "_" + key, num);
    }

    public synchronized void setTotalMsgNum(int num) {
        SPHelperTemp.getInstance().setInt(MSG_NUM_KEY + Account.getInstance().getUserName(), num);
    }

    /**
     * True only for a logged-in user whose overall count, read under the SPHelper user name, is
     * non-zero.
     */
    public synchronized boolean hasUnreadMsg() {
        return Account.getInstance().isLoggedIn() && getTotalMsgNum() != 0;
    }

    public synchronized int getTotalMsgNum() {
        String userName = SPHelper.getInstance().getString("UserName", "");
        return !TextUtils.isEmpty(userName) ? SPHelperTemp.getInstance().getInt(MSG_NUM_KEY + userName, 0) : 0;
    }

    public void setCommunityTipInterval(long time) {
        // Compared with the current value, default included, so setting 1800000 when nothing is
        // stored writes nothing.
        if (time != getCommunityTipInterval()) {
            SPHelper.getInstance().setLong("KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL", time);
        }
    }

    /**
     * Falls back to 1800000 when no interval was saved; the value is shared by all users.
     */
    public long getCommunityTipInterval() {
        return SPHelper.getInstance().getLong("KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL", 1800000);
    }

    /**
     * Stored per user in SPHelper rather than SPHelperTemp, and skipped when no user name is
     * stored.
     */
    public void saveLastEnterMsgCenterTime(String timestamp) {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            SPHelper.getInstance().setString("KEY_LAST_ENTER_MSG_CENTER_TIME_" + userName, timestamp);
        }
    }

    private String getLastEnterMsgCenterTime() {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName)) {
            return SPHelper.getInstance().getString("KEY_LAST_ENTER_MSG_CENTER_TIME_" + userName, "0");
        }
        return "0";
    }
}
