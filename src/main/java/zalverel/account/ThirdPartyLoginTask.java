/*
 * Performs a login through a third-party platform. startLogin checks its inputs, stamps the
 * staleness guard with reset(), and builds a signed parameter map that carries the OAuth code
 * taken from the redirect URI. It logs a copy of that map and posts the map as a UTF-8 body
 * through a new HttpChannel. Replies come back to httpListener: a received body goes through
 * parseLoginResponse and is reported to the AuthListener, and a failure is reported with error -1.
 * Before doing either, both paths call canProceed(). A reply that a later reset or access refresh
 * has made stale only triggers onAuthFinish.
 */
package zalverel.account;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpRequest;
import zalverel.http2.HttpEventCallback;
import app.localstore.FastLoginPrefs;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ThirdPartyLoginTask extends BaseLoginTask {
    private AuthListener listener;
    private HttpChannel httpChannel;
    private boolean merged;
    private String platformToken;
    private String redirectUri;
    /**
     * Handles only message types 5 (body received) and 0 (error); any other type is ignored.
     */
    HttpEventCallback httpListener = new HttpEventCallback() {

        @Override
        public void onHttpEvent(HttpRequest mURLConnection, int msgType, Object obj) {
            switch (msgType) {
                // response body received
                case 5:
                    // A stale reply is dropped, and the listener gets onAuthFinish instead of a
                    // result, so superseded requests never report.
                    if (canProceed() == false) {
                        if (listener != null)
                            listener.onAuthFinish();
                        return;
                    }
                    boolean ret = parseLoginResponse((String) obj);
                    LOG.I("LOG", "Ret:" + ret + " mErrorno:" + errorCode);
                    if (listener != null)
                        listener.onAuthResult(ret, errorCode);

                    // On success, the fast-login store is cleared before three_login is set to
                    // true.
                    if (ret) {
                        FastLoginPrefs.getInstance().clear();
                        FastLoginPrefs.getInstance().putBoolean("three_login", true);
                    }
                    break;
                // request failed
                case 0:
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    if (canProceed() == false) {
                        if (listener != null)
                            listener.onAuthFinish();
                        return;
                    }
                    if (listener != null)
                        listener.onAuthResult(false, -1);
                    break;
            }
        }
    };

    public ThirdPartyLoginTask() {
    }

    /**
     * The map holds pkg_name, code, platform, visitor_id set to the current user name, and type,
     * plus timestamp and sign added by signParams. Example: for a redirect of cb?state=s&code=abc,
     * code is abc; with no code query parameter it stays the empty string. Any exception returns
     * null.
     */
    private Map<String, String> buildLoginParams(String platform, int type, String token, String redirect,
                                                 String openId, String nickName, String avatar) {
        Map<String, String> mapUrl = new ArrayMap<String, String>();
        try {
            String oAuthCode = "";
            Uri uri = Uri.parse(redirect);
            for (String s : uri.getQueryParameterNames()) {
                String result = uri.getQueryParameter(s);
                if (result != null && s.equals("code")) {
                    oAuthCode = result;
                    break;
                }
            }
            mapUrl.put(RequestParams.pkgName, DeviceInfor.getApkPackageName());
            mapUrl.put(RequestParams.code, oAuthCode);
            mapUrl.put(RequestParams.platform, platform);
            mapUrl.put(RequestParams.visitorId, Account.getInstance().getUserName());
            // newAccount comes from setNewAccount in the base class: true sends type 1 and false
            // sends type 0.
            if (newAccount) {
                mapUrl.put(RequestParams.type, "1");
            } else {
                mapUrl.put(RequestParams.type, "0");
            }
            // Signing comes last, so the timestamp and signature cover every entry put above.
            signParams(mapUrl);
            return mapUrl;
        } catch (Exception e) {
            return null;
        }
    }

    public void startLogin(String platform, int type, String token, String redirect,
                           String openId, String nickName, String avatar) {
        // This early exit calls onAuthFinish without a preceding onAuthStart.
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(token) || TextUtils.isEmpty(redirect)) {
            if (listener != null) listener.onAuthFinish();
            return;
        }
        // Must run before the request goes out, so that this request's reply passes canProceed
        // unless something resets or refreshes the stamps in between.
        reset();
        Map<String, String> params = buildLoginParams(platform, type, token, redirect,
                openId, nickName, avatar);
        // A new channel is made for each call, and each one reports to the same httpListener.
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(httpListener);
        if (listener != null) listener.onAuthStart();
        // keep the OAuth code out of the log file
        Map<String, String> logParams = new ArrayMap<String, String>();
        // Removing the code from a copy keeps it in params, so the request still carries it.
        if (params != null) {
            logParams.putAll(params);
            logParams.remove(RequestParams.code);
        }
        LOG.log2File(URL.URL_ACCOUNT_PLATFORM_LOGIN, logParams);

        try {
            // The body is the sorted parameter string, not JSON. The URL gets no extra signing,
            // because the map already carries its own sign.
            byte[] data = Util.getSortedParamStr(params).getBytes("UTF-8");
            String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PLATFORM_LOGIN);
            httpChannel.sendRequest(url, data, true, false);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * Delegates with null nickName and avatar.
     */
    public void login(String platform, int type, String token, String redirect, String openId) {
        startLogin(platform, type, token, redirect, openId, null, null);
    }

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    /**
     * Request form field names. buildLoginParams uses pkgName, code, platform, visitorId and type.
     */
    public class RequestParams {
        public static final String pkgName = "pkg_name";
        public static final String version = "ver";
        public static final String versionId = "version_id";
        public static final String type = "type";

        public static final String platform = "platform";
        public static final String imei = "imei";
        public static final String bindInfo = "bindinfo";
        public static final String device = "device";
        public static final String userName = "user_name";
        public static final String zyeId = "zyeid";
        public static final String channelId = "channel_id";
        public static final String isMergeMe = "is_mergeme";
        public static final String isBindMe = "is_bindme";
        public static final String encryptMethod = "encrypt_method";
        public static final String code = "code";
        public static final String visitorId = "visitor_id";
    }

    public class AuthParams {
        public static final String pkgNameKey = "pkg_name";
        public static final String authModeKey = "auth_mode";
        public static final String authTokenKey = "auth_token";
        public static final String platformKey = "platform";
        public static final String uidKey = "uid";
        public static final String nickKey = "nick";
        public static final String avatarKey = "avatar";
        public static final String expiresInKey = "expires_in";
        public static final String refreshExpiresInKey = "refresh_expires_in";
        public static final String refreshTokenKey = "refresh_token";
        public static final String dataKey = "Data";
        public static final String desKeyName = "DesKey";
        public static final String aesKeyName = "aes_key";
    }
}
