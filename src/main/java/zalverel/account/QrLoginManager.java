/*
 * Sends a signed authorization request for a scanned QR code and reports the result through a
 * StatusListener. parseParams turns the scanned JSON into a map, the constructor keeps it, and
 * startLogin adds account fields and a sign to it before posting. The HTTP callback routes replies
 * to parseAuthResponse and failures to notifyStatus. cancel only sets a flag that both of those
 * check, so the request still completes but no toast or status follows.
 */
package zalverel.account;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import app.core.ResourceStrings;

/**
 * QR code login manager - sends the authorization request for a scanned QR code.
 * Uses session-based authentication (user name + session id + sign).
 */
public class QrLoginManager {

    /**
     * Changed in place by startLogin, which adds the user, session, timestamp and sign entries.
     */
    public HashMap<String, String> params;
    public StatusListener callback;
    public boolean cancelled = false;

    public CacheHttpClient httpRequest;

    /** Keys for QR login request parameters */
    public class QrParams {
        public static final String USER_NAME = "user_name";
        public static final String SESSION_ID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
    }

    public QrLoginManager(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Parse scanned QR params (JSON with a "keys" array and a "values" object)
     */
    public static final HashMap<String, String> parseParams(JSONObject json) {
        HashMap<String, String> result = null;
        try {
            // Each string in "keys" names an entry read from "values": keys ["a","b"] with values
            // {"a":"x","b":"y"} gives {a=x, b=y}. Any missing key returns null rather than a
            // partial map, and an empty array gives an empty map.
            JSONArray keys = json.getJSONArray("keys");
            JSONObject values = json.getJSONObject("values");
            int count = keys == null ? 0 : keys.length();
            result = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                String key = keys.getString(i);
                String value = values.getString(key);
                result.put(key, value);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Parse authorization response: {"code": 0}
     */
    private void parseAuthResponse(String json) {
        // A non-zero code reports STATUS_FAILED. A parse failure reports STATUS_ERROR.
        if (cancelled) return;
        int code = -1;
        try {
            JSONObject obj = new JSONObject(json);
            code = obj.getInt("code");
            if (code == 0) {
                APP.showToast(ResourceStrings.AUTHORIZE_SUCCESS);
                notifyStatus(StatusListener.STATUS_SUCCESS);
            } else {
                notifyStatus(StatusListener.STATUS_FAILED);
            }
        } catch (JSONException e) {
            notifyStatus(StatusListener.STATUS_ERROR);
        }
    }

    /** Send status back to caller */
    private void notifyStatus(int status) {
        // parseAuthResponse makes the same check first, which also keeps the success toast from
        // showing after cancel.
        if (cancelled) return;
        if (callback != null) {
            callback.onResult(status);
        }
    }

    /**
     * Start QR login - send authorization request
     */
    public void startLogin(StatusListener cb) {
        callback = cb;
        // The callback is stored even on this early return, and null or empty params report no
        // status at all.
        if (params == null || params.isEmpty()) return;

        httpRequest = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int eventCode, Object data) {
                switch (eventCode) {
                // Event 5 carries the reply body as a String; event 0 reports STATUS_FAILED and
                // other codes are ignored.
                case 5:
                    parseAuthResponse((String) data);
                    break;
                case 0:
                    notifyStatus(StatusListener.STATUS_FAILED);
                    break;
                }
            }
        });

        // Build authorization params
        Account account = Account.getInstance();
        params.put(QrParams.USER_NAME, account.getUserName());
        params.put(QrParams.SESSION_ID, account.getSessionId());
        params.put(QrParams.TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        // The sign covers every entry, scanned ones and the three just added, but not the sign,
        // which is added after.
        String signTarget = Util.getSortedParamStr(params);
        String sign = Account.getInstance().getSign(signTarget);
        params.put(QrParams.SIGN, sign);

        String url = URL.appendURLParam(URL.URL_ACCOUNT_QR_LOGIN);
        httpRequest.postAsync(url, params);
    }

    /**
     * Cancel the login request
     */
    public void cancel() {
        cancelled = true;
    }
}
