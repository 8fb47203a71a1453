/*
 * Fetches the zyeid for a user name and stores it on the Account singleton, at most once per two
 * minutes across all instances because lastRequestTime is static. requestZyeid posts a signed
 * user_name parameter, and its listener parses code and body.zyeid and reports the outcome to the
 * optional callback.
 */
package app.account2;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.account.BaseLoginTask;
import zalverel.account.LoginOutcomeListener;

import java.util.Map;

import org.json.JSONObject;

public class ZyeidFetcher {

    public class RequestKeys {
        public static final String USER_NAME = "user_name";
    }

    public class ResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String ZYEID = "zyeid";
    }

    public static final int REQUEST_INTERVAL_MS = 120 * 1000;
    /**
     * Shared by all instances; requestZyeid both checks and updates it.
     */
    public static long lastRequestTime = 0;

    public CacheHttpClient request;
    public LoginOutcomeListener callback;
    /**
     * Set from the reply's code even when it is nonzero, so the callback gets the server's error
     * code.
     */
    public int responseCode;

    private int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns true only for code 0 with a non-empty body.zyeid; an empty zyeid returns false and
     * leaves the account unchanged.
     */
    private boolean parseZyeid(String result) {
        try {
            JSONObject json = new JSONObject(result);
            responseCode = json.getInt(ResponseKeys.CODE);
            if (responseCode != 0) return false;
            JSONObject body = json.getJSONObject(ResponseKeys.BODY);
            String zyeid = body.getString(ResponseKeys.ZYEID);
            if (!TextUtils.isEmpty(zyeid)) {
                Account.getInstance().setZyeid(zyeid);
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    private Map<String, String> buildParams(String userName) {
        Map<String, String> params = new ArrayMap<>();
        params.put(RequestKeys.USER_NAME, userName);
        BaseLoginTask.signParams(params);
        return params;
    }

    public void requestZyeid(String userName) {
        final long now = System.currentTimeMillis();
        // Same throttle as AccountRegister: within 120000 ms of the last call the request is
        // dropped without calling the callback.
        if (Math.abs(now - lastRequestTime) < REQUEST_INTERVAL_MS) return;
        lastRequestTime = now;

        request = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object msg) {
                switch (event) {
                    case 5: // 请求成功
                        // Event 5 is handled as success; the callback receives the parse result
                        // and the reply's code.
                        boolean success = parseZyeid((String) msg);
                        if (callback != null) {
                            callback.onResult(success, getResponseCode());
                        }
                        break;
                    case 0: // 请求失败
                        if (callback != null) {
                            // On a failed request the callback gets -1, since no reply code
                            // exists.
                            callback.onResult(false, -1);
                        }
                        break;
                }
            }
        });
        Map<String, String> params = buildParams(userName);
        if (callback != null) callback.onStart();
        request.postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), params);
    }
}
