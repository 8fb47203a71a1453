/*
 * Fetches the signed-in user's profile, stores it through Account and reports it to a
 * LoginBundleListener as a Bundle. The listener is set with setCallback. fetch builds signed
 * parameters with buildParams, calls onStart, then sends them as a UTF-8 body over an HttpChannel.
 * The reply goes to parseResponse, which saves the body and uses fillUserInfo to copy selected
 * fields into the Bundle; failures carry an errno entry instead.
 */
package zalverel.account;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * User info fetcher - retrieves the user profile from the account user info endpoint.
 */
public class UserInfoFetcher {

    public LoginBundleListener callback;

    public CacheHttpClient httpRequest;

    /** Keys for user info request parameters */
    public class SignRequestKeys {
        public static final String USER_ID = "user_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String SIGN = "sign";
        public static final String ZYSID = "zysid";
    }

    /** Keys for user info response parsing */
    public class UserInfoKeys {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String PHONE = "phone";
        public static final String SEX = "SEX";
    }

    /**
     * Fetch user info
     */
    public void fetch() {
        Map<String, String> params = buildParams();
        HttpChannel http = new HttpChannel();
        http.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(final HttpRequest req, int eventCode, Object data) {
                switch (eventCode) {
                case 5:
                    parseResponse((String) data);
                    break;
                // A transport failure has no server code, so errno is -1 and no errmsg is added.
                case 0:
                    if (callback != null) {
                        Bundle retData = new Bundle();
                        retData.putInt("errno", -1);
                        callback.onResult(false, retData);
                    }
                    break;
                }
            }
        });
        if (callback != null) {
            callback.onStart();
        }
        String signedParams = Util.getSortedParamStr(params);
        try {
            String url = URL.appendURLParam(URL.URL_ACCOUNT_USER_INFO);
            // The body is the sorted parameter string; UTF-8 is a charset every Java platform must
            // support, so the catch is not expected to run.
            http.sendRequest(url, signedParams.getBytes("UTF-8"), true, true);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public void setCallback(LoginBundleListener callback) {
        this.callback = callback;
    }

    /**
     * Build user info request parameters with sign.
     */
    public Map<String, String> buildParams() {
        SortedMap<String, String> params = new TreeMap<String, String>();
        // BaseLoginTask.signParams works on this same map, which is what gets returned.
        params.put(SignRequestKeys.USER_ID, Account.getInstance().getUserName());
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * Parse user info response
     */
    public boolean parseResponse(String response) {
        boolean isSuccess = false;
        Bundle retData = new Bundle();
        String errorMsg = "";
        int errorCode = 0;
        try {
            JSONObject root = new JSONObject(response);
            // Kept when a later step throws: {"code":5,"msg":"x"} reports errno 5 and errmsg "x",
            // while unparseable text reports errno 0 and an empty errmsg.
            errorCode = root.getInt(UserInfoKeys.CODE);
            if (errorCode == 0) {
                JSONObject body = root.getJSONObject(UserInfoKeys.BODY);
                if (body != null) {
                    // Saved whether or not a callback is set, so the stored profile and the return
                    // value do not depend on a listener.
                    Account.getInstance().saveUserInfo(body.toString());
                    if (callback != null) {
                        fillUserInfo(body.toString(), retData);
                        callback.onResult(true, retData);
                    }
                    isSuccess = true;
                }
            } else {
                errorMsg = root.optString(UserInfoKeys.MSG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One failure report serves both a non-zero code and any exception while parsing.
        if (!isSuccess && callback != null) {
            retData.putInt("errno", errorCode);
            retData.putString("errmsg", errorMsg);
            callback.onResult(false, retData);
        }
        return isSuccess;
    }

    /**
     * Fill user info into result bundle
     */
    private void fillUserInfo(String userInfo, Bundle outBundle) {
        try {
            JSONObject json = new JSONObject(userInfo);
            String nick = json.optString(UserInfoKeys.NICK);
            String avatar = json.optString(UserInfoKeys.AVATAR);
            try {
                // Only avatars on that host are rewritten: ".../qqapp/1/ABC/40" becomes
                // ".../qqapp/1/ABC/100", and anything after the last "/40" is dropped.
                if (!StringUtils.isNullString(avatar) && avatar.contains("q.qlogo.cn/qqapp")) {
                    // Convert small avatar URL to large (40 -> 100)
                    int cutIndex = avatar.lastIndexOf("/40");
                    avatar = avatar.substring(0, cutIndex) + "/100";
                }
            } catch (Exception e) {
                // Without "/40", lastIndexOf gives -1 and substring throws, so the unchanged
                // avatar value is restored here.
                avatar = json.optString(UserInfoKeys.AVATAR);
                LOG.e(e);
            }

            String phone = json.optString(UserInfoKeys.PHONE);
            // Reads the upper-case key "SEX"; optInt gives 0 when it is absent or not a number.
            int sex = json.optInt(UserInfoKeys.SEX);
            outBundle.putString("nick", nick);
            outBundle.putString("avatar", avatar);
            outBundle.putString("phone", phone);
            outBundle.putInt("sex", sex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
