/*
 * Fetches, caches and broadcasts whether the current user counts as new, using a singleton whose
 * fields are seeded from SPHelperTemp when it is built. fetchNewUserInfo checks the canRequest
 * flag and stored timestamps, then posts the user name to the new-user endpoint. On a reply with
 * code "0" it stores status, url and actId in the fields and in preferences, then sends MSG_ACTIVE
 * or MSG_INACTIVE with the url. clear resets the fields and removes the stored keys so a later
 * fetch can run again.
 */
package zalverel.newuser;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewUserManager {
    // 记录下次检查新用户信息的时间戳(此时间之前不再检查)
    public static String nextRequestTimeKey = "new_user_next_request_time";
    // 记录后端返回的actId
    public static String actIdKey = "new_user_actid";
    // 记录上次请求所在日的时间戳
    public static String lastRequestTimeKey = "new_user_last_request_time";
    // 是否是新用户
    public static String isNewUserKey = "is_new_user";
    // 返回的URL
    public static String urlKey = "new_user_url";

    // 是新用户时发送的消息
    public static final int MSG_ACTIVE = 9210001;
    // 非新用户时发送的消息
    public static final int MSG_INACTIVE = 9210002;

    /**
     * Filled lazily by getInstance, where the second null check inside the lock stops two racing
     * threads from each building an instance.
     */
    public static NewUserManager instance;

    public static NewUserManager getInstance() {
        if (instance == null) {
            synchronized (NewUserManager.class) {
                if (instance == null) {
                    instance = new NewUserManager();
                }
            }
        }
        return instance;
    }

    /**
     * These initializers run once, when the instance is built, so in-memory state starts from the
     * values saved by the last successful fetch, or from false and empty strings when none were
     * saved.
     */
    public boolean isNewUser = SPHelperTemp.getInstance().getBoolean(NewUserManager.getIsNewUserKey(), false);
    public String url = SPHelperTemp.getInstance().getString(NewUserManager.getUrlKey(), "");
    public String actId = SPHelperTemp.getInstance().getString(NewUserManager.getActIdKey(), "");

    /**
     * Guards against overlapping requests: it is set false before a post and set back to true only
     * on an HTTP error or by clear, so after one finished response this instance sends no more
     * until clear is called.
     */
    public boolean canRequest = true;

    /**
     * The result arrives asynchronously through the listener rather than as a return value, and
     * each early return leaves all state untouched.
     */
    public void fetchNewUserInfo() {

        try {
            if (!canRequest) {
                return;
            }

            // 判断时间
            if (Util.getCurrentDayTimestamp() < SPHelperTemp.getInstance().getLong(lastRequestTimeKey, 0)) {
                // Skips only when today's day timestamp is earlier than the stored one, e.g.
                // stored day D and current day D-1 after the clock moves back; on the same day the
                // values are equal and the request goes ahead.
                return;
            }

            //非新用户时需要判断时间
            if (!isNewUser()) {
                // For a user not marked new, the request waits until nextRequestTimeKey; after a
                // non-new reply that key holds twice the reply time in millis, e.g. a reply at T
                // stores 2T, so later calls compare the clock against 2T.
                if (System.currentTimeMillis() < SPHelperTemp.getInstance().getLong(nextRequestTimeKey, 0)) {
                    return;
                }
            }

            // 向后端请求新用户信息
            String url = URL.URL_NEW_USER;
            // The user name is the only parameter, sent in the request body built by
            // Util.getUrledParamStr.
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("usr", PluginRely.getUserName());

            // Set before posting so a second call made while this one is in flight returns at the
            // first check.
            canRequest = false;

            PluginRely.postUrlString(false, PluginRely.appendURLParam(url), new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int type, Object input, Object... objects) {
                    switch (type) {
                        // An error reopens the guard so the next fetch can try again; nothing is
                        // stored or broadcast.
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            // 允许再次请求
                            canRequest = true;
                            break;
                        case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                            // A finished response keeps the guard closed even when the body is
                            // null or not a success, so those cases also block further requests
                            // until clear.
                            canRequest = false;

                            if (input == null)
                                return;

                            try {
                                JSONObject jsonObject = new JSONObject((String) input);
                                // Only a code string equal to "0" counts as success; a missing
                                // code makes getString throw, which the catch below only logs.
                                boolean success = "0".equals(jsonObject.getString("code"));
                                if (!success)
                                    return;

                                JSONObject bodyObj = jsonObject.optJSONObject("body");
                                if (bodyObj == null)
                                    return;

                                // status 1 means new user; any other value, or a missing status
                                // for which optInt gives 0, marks the user as not new, and a
                                // missing url or actId becomes an empty string.
                                setNewUser(NewUserManager.this, bodyObj.optInt("status") == 1);
                                setUrl(NewUserManager.this, bodyObj.optString("url"));
                                setActId(NewUserManager.this, bodyObj.optString("actId"));

                                SPHelperTemp.getInstance().setBoolean(getIsNewUserKey(), isNewUser());
                                SPHelperTemp.getInstance().setString(getUrlKey(), getUrl());
                                SPHelperTemp.getInstance().setString(getActIdKey(), getActId());
                                // Today's day timestamp saved here is what the day check at the
                                // top of fetchNewUserInfo compares against.
                                SPHelperTemp.getInstance().setLong(getLastRequestTimeKey(), Util.getCurrentDayTimestamp());

                                if (isNewUser()) {
                                    // Zero lets the nextRequestTime check pass at once should the
                                    // user later be stored as not new.
                                    SPHelperTemp.getInstance().setLong(getNextRequestTimeKey(), 0);
                                }
                                else {
                                    SPHelperTemp.getInstance().setLong(getNextRequestTimeKey(), System.currentTimeMillis() * 2);
                                }

                                // Listeners get MSG_ACTIVE or MSG_INACTIVE with the url as
                                // payload.
                                sendStatus(isNewUser(), getUrl());

                            } catch (Exception e) {
                                LOG.E("rec_book", e.toString());
                            }
                            break;
                    }
                }
            }, null, Util.getUrledParamStr(maps), "");

        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }

    }

    public static String getNextRequestTimeKey() {
        return nextRequestTimeKey;
    }

    public String getActId() {
        return actId;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Resets in-memory state and deletes all five stored keys, reopening both the canRequest guard
     * and the time checks so the next fetch posts a request.
     */
    public void clear() {
        isNewUser = false;
        url = "";
        canRequest = true;
        SPHelperTemp.getInstance().remove(isNewUserKey, urlKey, actIdKey, lastRequestTimeKey, nextRequestTimeKey);

        update(false, "");
    }

    /**
     * Overwrites only the in-memory flag and url; nothing is written to SPHelperTemp and no
     * message is sent.
     */
    public void update(boolean isNewUser, String url) {
        this.isNewUser = isNewUser;
        this.url = url;
    }

    public static String getIsNewUserKey() {
        return isNewUserKey;
    }

    public static String getUrlKey() {
        return urlKey;
    }


    public static String getActIdKey() {
        return actIdKey;
    }

    public static String getLastRequestTimeKey() {
        return lastRequestTimeKey;
    }

    public static void sendStatus(boolean isNewUser, String url) {
        int msgId = isNewUser ? MSG_ACTIVE : MSG_INACTIVE;
        PluginRely.sendMessage(msgId, url);
    }

    /**
     * Each static setter assigns one field on the given instance and returns the value passed in,
     * so a call can be used as an expression.
     */
    public static boolean setNewUser(NewUserManager receiver, boolean newUser) {
        receiver.isNewUser = newUser;
        return newUser;
    }

    public static String setUrl(NewUserManager receiver, String url) {
        receiver.url = url;
        return url;
    }

    public static String setActId(NewUserManager receiver, String actId) {
        receiver.actId = actId;
        return actId;
    }

    /**
     * These static getters read the field from the given instance rather than from the singleton.
     */
    public static String getUrl(NewUserManager receiver) {
        return receiver.url;
    }

    public static String getActId(NewUserManager receiver) {
        return receiver.actId;
    }

    public static boolean setCanRequest(NewUserManager receiver, boolean canRequest) {
        receiver.canRequest = canRequest;
        return canRequest;
    }

    public static boolean isNewUser(NewUserManager receiver) {
        return receiver.isNewUser;
    }
}
