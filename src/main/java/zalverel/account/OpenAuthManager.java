/*
 * Requests an access token for a third-party app on behalf of the signed-in account and reports
 * the outcome to a ShelfItemInfo listener. requestAuthToken stores the listener, gets signed
 * parameters from buildParams and posts them asynchronously. The HTTP callback either parses the
 * reply with parseAuthResponse or treats the event as a failure. Parsing writes into the shared
 * authToken and errorCode fields, which the callback then passes to onAuthResult, so one instance
 * reuses the same AuthToken across requests.
 */
package zalverel.account;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;

/**
 * OpenAPI authorization manager.
 * Handles third-party app authorization requests - gets an access_token for the app.
 * Uses session-based authentication (user name + session id + sign).
 */
public class OpenAuthManager {

    /**
     * Filled only on a successful parse; uid, token and expiry from an earlier success stay set
     * when a later reply fails.
     */
    public AuthToken authToken = new AuthToken();
    public ShelfItemInfo listener;
    /**
     * Starts at 0 and is never reset between requests, so it carries the last reply's code into
     * later failure events.
     */
    public int errorCode;

    public CacheHttpClient request;

    /** Keys for authorization request parameters */
    public class AuthRequestKeys {
        public static final String USER_NAME = "user_name";
        public static final String SESSION_ID = "session_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String APP_ID = "app_id";
        public static final String PACKAGE_NAME = "package_name";
        public static final String PACKAGE_HASH = "package_hash";
        public static final String SIGN = "sign";
    }

    /** Keys for authorization response parsing */
    public class AuthResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String OPEN_UID = "open_uid";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String EXPIRES_IN = "expires_in";
        public static final String MSG = "msg";
    }

    /**
     * Parse OAuth response: {"code": 0, "body": {"open_uid": "xxx", "access_token": "xxx", "expires_in": 100}}
     */
    public boolean parseAuthResponse(String json) {
        boolean success = false;
        try {
            JSONObject obj = new JSONObject(json);
            // Stored before the body is read, so {"code": 7} leaves errorCode at 7 and returns
            // false.
            errorCode = obj.getInt(AuthResponseKeys.CODE);
            if (errorCode == 0) {
                JSONObject body = obj.getJSONObject(AuthResponseKeys.BODY);
                String openUid = body.getString(AuthResponseKeys.OPEN_UID);
                String accessToken = body.getString(AuthResponseKeys.ACCESS_TOKEN);
                long expiresIn = body.getLong(AuthResponseKeys.EXPIRES_IN);
                // A missing key already throws into the catch; this check also rejects keys that
                // are present but empty.
                if (!TextUtils.isEmpty(openUid) && !TextUtils.isEmpty(accessToken)) {
                    authToken.setUid(openUid);
                    authToken.setToken(accessToken);
                    authToken.setExpire(expiresIn);
                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Build authorization request parameters
     */
    public Map<String, String> buildParams(String appId, String packageName, String packageHash) {
        SortedMap<String, String> params = new TreeMap<String, String>();
        Account account = Account.getInstance();
        params.put(AuthRequestKeys.USER_NAME, account.getUserName());
        params.put(AuthRequestKeys.SESSION_ID, account.getSessionId());
        // Millisecond timestamp, so repeated calls produce different signed strings.
        params.put(AuthRequestKeys.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        params.put(AuthRequestKeys.APP_ID, appId);
        params.put(AuthRequestKeys.PACKAGE_NAME, packageName);
        params.put(AuthRequestKeys.PACKAGE_HASH, packageHash);
        // The sign covers the six entries above but not itself, because it is added only after
        // this string is built.
        String paramStr = Util.getSortedParamStr(params);
        String sign = account.getSign(paramStr);
        params.put(AuthRequestKeys.SIGN, sign);
        return params;
    }

    /**
     * Request access_token
     */
    public void requestAuthToken(String appId, String packageName, String packageHash, ShelfItemInfo movefileunt) {
        // Kept in a field, so a second call before the first reply arrives sends both results to
        // the newer listener.
        listener = movefileunt;
        Map<String, String> params = buildParams(appId, packageName, packageHash);
        new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int eventCode, Object data) {
                boolean responseParsed = false;
                switch (eventCode) {
                // Event 5 carries the body as a String; the listener gets exactly one
                // onAuthResult, with the error number already set on the token.
                case 5:
                    responseParsed = parseAuthResponse((String) data);
                    authToken.setErrorno(errorCode);
                    if (!responseParsed && listener != null) {
                        listener.onAuthResult(false, errorCode, authToken, null);
                    }
                    if (responseParsed && listener != null) {
                        listener.onAuthResult(true, errorCode, authToken, null);
                    }
                    break;
                case 0:
                    // Only the exact text "recv timeout" maps to -1; other failures report the
                    // previous errorCode (0 on a fresh instance), and other event codes are
                    // ignored.
                    if (data instanceof String) {
                        if ("recv timeout".equals(data)) {
                            errorCode = -1;
                        }
                    }
                    authToken.setErrorno(errorCode);
                    if (listener != null) {
                        listener.onAuthResult(false, errorCode, authToken, null);
                    }
                    break;
                }
            }
        }).postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHOPEN_TOKEN), params);
    }

}
