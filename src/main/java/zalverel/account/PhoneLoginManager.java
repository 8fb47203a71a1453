/*
 * Sends a login or phone-binding request for one of several login types and reports the outcome to
 * a LoginListener. login() records the type and account in fields inherited from BaseLoginTask and
 * picks the endpoint. buildRequestParams() then assembles the type-specific fields, appends
 * extraParams and signs the map. The body is the UTF-8 encoded parameter string, posted through a
 * fresh HttpChannel whose events go to httpCallback. On completion the callback parses the reply,
 * calls the listener, rewrites the login-method flags in FastLoginPrefs and sends an analytics
 * event. fastLogin, verifyId, mergeMe, extraParams and listener are read while the request is
 * built, so they must be set before login().
 */
package zalverel.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsTracker;
import app.util2.AesCipher;
import app.util2.RsaUtils;
import app.localstore.FastLoginPrefs;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONObject;

/**
 * 登录管理器，负责按登录类型组装参数、发起登录请求并回调结果。
 *
 * 业务功能说明：
 * 1) 支持多种登录方式：手机号登录、账号密码登录、Auth code 登录、忘记密码、绑定或更换手机号等。
 * 2) 支持一键登录、合并我登录参数。
 * 3) 请求参数使用统一的签名与字段映射，便于后续扩展参数。
 */
public class PhoneLoginManager extends BaseLoginTask {
    /** 是否使用一键登录 */
    public boolean fastLogin;
    /** 忘记密码场景的登录标记 */
    public boolean forgetMode;
    /** 一键登录使用的验证 id */
    public String verifyId;
    /** 登录结果监听，用于返回流程状态 */
    public LoginListener listener;
    /** HTTP 请求实例，统一由 HttpEventCallback 接收返回 */
    public HttpChannel httpChannel;
    /** 额外登录参数，非空时合并进请求参数 */
    public Map<String, String> extraParams;
    /** 为 true 时上传 is_mergeme=1 */
    public boolean mergeMe;
    public Map<String, String> pendingParams;

    /**
     * Auth code 登录请求参数封装，用于构造与服务端校验一致的字段。
     */
    public class AuthCodeParams {
        public final static String KEY_AUTH_CODE = "auth_code";
        public final static String KEY_USER_NAME = "user_name";
        public final static String KEY_IMEI = "imei";
        public final static String KEY_VER = "ver";
        public final static String KEY_CHANNEL_ID = "channel_id";
        public final static String KEY_VERISION_ID = "version_id";
        public final static String KEY_REFRESH_MYTOKEN = "refresh_mytoken";
        public final static String KEY_IS_MERGEME = "is_mergeme";
        public final static String KEY_P1 = "p1";
        public final static String KEY_DEVICE = "device";
    }

    /**
     * 账号密码登录请求参数封装。
     */
    public class TorbedorIdParams {
        /**
         * The data value is a JSON string holding the RSA-wrapped AES key and the AES-encrypted
         * password, built in the TorbedorId branch.
         */
        public final static String KEY_DATA = "data";
        public final static String KEY_USER_NAME = "user_name";
        public final static String KEY_IMEI = "imei";
        public final static String KEY_VER = "ver";
        public final static String KEY_CHANNEL_ID = "channel_id";
        public final static String KEY_VERISION_ID = "version_id";
        public final static String KEY_DEVICE = "device";
        public final static String KEY_IS_MERGEME = "is_mergeme";
        public final static String KEY_PHONE = "phone";
        public static final String KEY_PASSWORD = "password";
    }

    /**
     * 登录请求接口对应的参数封装，集中维护字段名。
     */
    public class LoginParams {
        public final static String KEY_ZYEID = "zyeid";
        public final static String KEY_PHONE = "phone";
        public final static String KEY_USER_NAME = "user_name";
        public final static String KEY_USER_ID = "user_id";
        public final static String KEY_VISITOR_ID = "visitor_id";
        public final static String KEY_TOKEN = "token";
        public final static String KEY_P_CODE = "p_code";
        public final static String KEY_VERIFY_ID = "verify_id";

        public final static String KEY_PLATFORM = "platform";
        public final static String KEY_CHANNEL_ID = "channel_id";
        public final static String KEY_VERISION_ID = "version_id";
        public final static String KEY_VER = "ver";
        public final static String KEY_IMEI = "imei";
        public final static String KEY_DEVICE = "device";
        public final static String KEY_ZYSID = "zysid";
        public final static String KEY_TYPE = "type";
        public final static String KEY_AES_KEY = "aes_key";
        public final static String KEY_IS_MERGEME = "is_mergeme";
        public final static String KEY_IS_BINDME = "is_bindme";
        public final static String KEY_PKG_NAME = "pkg_name";
        //登录时用来判断是否需要验证登陆
        public final static String KEY_VERIFY_LOGIN = "verify_login";
    }

    /** 打开一键登录标志，并设置服务端返回的 verifyId */
    public void setFastLogin(boolean openFastLogin, String verifyId) {
        // verifyId is sent as verify_id only when fastLogin is true. In that mode param1 and
        // param2 of login() are read as token and package name.
        fastLogin = openFastLogin;
        this.verifyId = verifyId;
    }

    /** 传入外部登录扩展字段，便于后续新增参数时无需改动方法签名 */
    public void setExtraParams(Map<String, String> extraParams) {
        // Kept by reference and merged after the built-in fields, so a key here replaces a
        // built-in value of the same name.
        this.extraParams = extraParams;
    }

    /** 绑定登录流程回调 */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public Map<String, String> getPendingParams() {
        return pendingParams;
    }

    public void setMergeMe(boolean mergeMe) {
        // Read by the phone-code types and TorbedorId. AuthCode sends is_mergeme=1 whatever this
        // is.
        this.mergeMe = mergeMe;
    }

    /**
     * 根据登录类型选择不同的请求接口与参数组装规则。
     *
     * @param loginType 登录类型（手机号 / 账号密码 / Auth code / 忘记密码等）
     * @param param1    主入参，常用于账号或 token
     * @param param2    辅助入参，常用于密码或验证码
     * @param param3    额外入参，需绑定手机或需验证登录时作为用户名
     */
    public void login(LoginType loginType, String param1, String param2, String param3) {
        // An empty account or secret returns at once, without resetting state or calling the
        // listener, so the caller gets neither onRequestStart nor a result.
        if (TextUtils.isEmpty(param1) || TextUtils.isEmpty(param2)) {
            return;
        }
        // forgetMode is cleared after reset() because only the Forget branch sets it, and
        // buildRequestParams reads it for is_bindme.
        reset();
        forgetMode = false;

        String url = null;
        // The parameter shadows the inherited field, hence this.loginType. saveLoginPrefs and the
        // analytics label later read that field. Most phone-code types share the phone-number
        // login URL. Phone with fastLogin, TorbedorId, AuthCode and ChangePhone use their own
        // endpoints.
        switch (loginType) {
            case Phone:
                loginAccount = param1;
                this.loginType = LoginType.Phone;
                if (fastLogin) {
                    url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_FAST_LOGIN);
                } else {
                    url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                }
                break;
            case TorbedorId:
                loginAccount = param1;
                this.loginType = LoginType.TorbedorId;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
                break;
            // AuthCode leaves loginAccount as reset() left it. Its param1 is only sent as
            // user_name.
            case AuthCode:
                this.loginType = LoginType.AuthCode;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
                break;
            case Forget:
                loginAccount = param1;
                forgetMode = true;
                this.loginType = LoginType.Forget;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case ChangePwd:
                loginAccount = param1;
                this.loginType = LoginType.ChangePwd;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case BundPhone:
                loginAccount = param1;
                this.loginType = LoginType.BundPhone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case NeedBindPhone:
                loginAccount = param1;
                // param3 is kept in pendingPhone and is also sent as user_name for this type.
                pendingPhone = param3;
                this.loginType = LoginType.NeedBindPhone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case NeedVerify:
                loginAccount = param1;
                this.loginType = LoginType.NeedVerify;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case ChangePhone:
                loginAccount = param1;
                this.loginType = LoginType.ChangePhone;
                url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_NEW_PHONE_BIND);
                break;
        }

        // Built after the switch because forgetMode, set only in the Forget branch, decides
        // is_bindme.
        Map<String, String> params = buildRequestParams(loginType, param1, param2, param3);

        // A new channel per call, so httpChannel always refers to the latest request.
        httpChannel = new HttpChannel();
        if (listener != null) {
            // Called before sending, so a listener sees onRequestStart ahead of any onLoginResult
            // for this call.
            listener.onRequestStart();
        }
        // 日志中隐去 token、验证码、密码等敏感字段
        Map<String, String> logParams = new HashMap<>(params);
        // Only the copy is trimmed, so the request still carries these fields. The TorbedorId data
        // field holds the encrypted password and wrapped key.
        logParams.remove(LoginParams.KEY_TOKEN);
        logParams.remove(LoginParams.KEY_P_CODE);
        logParams.remove(AuthCodeParams.KEY_AUTH_CODE);
        logParams.remove(TorbedorIdParams.KEY_DATA);
        LOG.log2File(url, logParams);
        // Attached before sending, so events for this request are routed to httpCallback.
        httpChannel.setOnHttpEventListener(httpCallback);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            httpChannel.sendRequest(url, Util.getSortedParamStr(params).getBytes("UTF-8"), true, false);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);

        }
    }

    /**
     * HTTP 回调处理，负责根据响应编码区分业务逻辑。
     */
    public HttpEventCallback httpCallback = new HttpEventCallback() {

        @Override
        public void onHttpEvent(HttpRequest request, int msgType,
                                Object resource) {
            // Only message types 0 and 5 are handled. Any other type leaves the listener uncalled.
            switch (msgType) {
                case 0: // 网络请求失败
                    // When canProceed() is false the event is dropped entirely: no listener call,
                    // no prefs change, no tracking.
                    if (!canProceed()) {
                        return;
                    }
                    if (listener != null) {
                        // Failure reports error code -1 with no response body. message is passed
                        // through from the inherited field as it stands.
                        listener.onLoginResult(false, null, -1, message, null, false, false);
                    }
                    break;
                case 5: // 网络请求完成
                    if (!canProceed()) {
                        return;
                    }
                    String rs = (String) resource;
                    // errorCode, message, pcodeSid, newlyBound and mergedFlag are read after
                    // parsing, so the listener sees whatever parseLoginResponse left in them.
                    boolean success = parseLoginResponse(rs);
                    if (listener != null) {
                        listener.onLoginResult(success, rs, errorCode, message, pcodeSid, newlyBound, mergedFlag);
                    }
                    // Runs whether success is true or false, and only after the listener has
                    // returned.
                    saveLoginPrefs();

                    // Any exception while building or sending the event is ignored by the empty
                    // catch. The listener and prefs have already run by then.
                    try {
                        JSONObject trackParams = new JSONObject();
                        String loginMethod = "";
                        // fastLogin is checked before the type, so any request made with fastLogin
                        // set gets the one-key label. TorbedorId gets the password label and plain
                        // Phone the SMS-code label. Every other type gets an empty label, which
                        // sends no event.
                        if (fastLogin) {
                            loginMethod = "一键登录";
                        }else if (PhoneLoginManager.this.loginType == LoginType.Phone) {
                            loginMethod = "手机验证码登录";
                        }else if (PhoneLoginManager.this.loginType == LoginType.TorbedorId) {
                            loginMethod = "密码登录";
                        }
                        if (!TextUtils.isEmpty(loginMethod)) {
                            trackParams.put("login_method", loginMethod);
                            AnalyticsTracker.track("loginSuccess", trackParams);
                        }
                    } catch (Exception e) {

                    }

                    break;
            }
        }

    };

    /**
     * 根据不同登录类型补齐必需字段并添加可选字段（如合并我标识）。
     */
    private Map<String, String> buildRequestParams(LoginType loginType, String param1,
                                                   String param2, String param3) {
        // Each build starts from an empty map, so nothing carries over from an earlier login call.
        Map<String, String> params = new ArrayMap<>();
        switch (loginType) {
            // Phone has no break and falls through into the shared block, so it gets type=0 plus
            // every shared field.
            case Phone: {
                params.put(LoginParams.KEY_TYPE, "0");
            }
            case NeedVerify:
            case NeedBindPhone:
            case BundPhone:
            case ChangePwd:
            case Forget: {
                // With fastLogin, param1 is the token and param2 the package name, with verifyId
                // from setFastLogin. Otherwise param1 is the phone and param2 the code. Example:
                // Phone, not fast, params "p" and "c" gives type 0, phone p, p_code c, and
                // is_bindme 1.
                if (fastLogin) {
                    params.put(LoginParams.KEY_TOKEN, param1);
                    params.put(LoginParams.KEY_PKG_NAME, param2);
                    params.put(LoginParams.KEY_VERIFY_ID, verifyId);
                    params.put(LoginParams.KEY_VISITOR_ID, Account.getInstance().getUserName());
                } else {
                    // Phone 与 Forget 登录入参字段相同
                    params.put(LoginParams.KEY_PHONE, param1);
                    params.put(LoginParams.KEY_P_CODE, param2);
                    params.put(LoginParams.KEY_VISITOR_ID, Account.getInstance().getUserName());
                }
                // Only the two bind types send type=1. Phone keeps 0 from the fall-through, and
                // NeedVerify, ChangePwd and Forget send no type.
                if (loginType == LoginType.BundPhone || loginType == LoginType.NeedBindPhone) {
                    params.put(LoginParams.KEY_TYPE, "1");
                }
                params.put(LoginParams.KEY_VER, "1.0");
                params.put(LoginParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
                params.put(LoginParams.KEY_VERISION_ID, Device.APP_UPDATE_VERSION);
                params.put(LoginParams.KEY_IMEI, DeviceInfor.getEncryptDeviceId());
                params.put(LoginParams.KEY_DEVICE, DeviceInfor.mModelNumber);

                //is_bindme：是否新绑号，0--非新绑号，1--新绑号
                params.put(LoginParams.KEY_IS_BINDME, forgetMode ? "0" : "1");// 忘记密码时,"is_bindme"为“0”，非新绑号
                if (mergeMe) {
                    params.put(LoginParams.KEY_IS_MERGEME, "1");
                }
                // 需绑定手机或需验证登录时，标记验证登录并使用传入的用户名
                if (loginType == LoginType.NeedBindPhone || loginType == LoginType.NeedVerify) {
                    params.put(LoginParams.KEY_VERIFY_LOGIN, "1");
                    params.put(LoginParams.KEY_USER_NAME, param3);
                }else {
                    // All other shared-block types send the current account's name, the same value
                    // already used for visitor_id.
                    params.put(LoginParams.KEY_USER_NAME, Account.getInstance()
                            .getUserName());
                }
            }
            break;
            case TorbedorId: {
                try {
                    // A fresh AES key per request. It leaves the device only RSA-encrypted with
                    // Account.RSA_PUBLIC_KEY under aes_key, while the password is AES-encrypted
                    // with it.
                    String aesKey = AesCipher.generateKey();
                    String zyeid = RsaUtils.encryptWithPublicKey(aesKey, Account.RSA_PUBLIC_KEY);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(LoginParams.KEY_AES_KEY, zyeid);

                    // 密码信息侧放在 Data 字段下，并用 aes_key AES 加密
                    JSONObject loginJson = new JSONObject();
                    loginJson.put(TorbedorIdParams.KEY_PASSWORD, param2);
                    String encryptedData = AesCipher.encrypt(loginJson.toString(), aesKey);
                    // The inner field is "Data" with a capital D. It is distinct from the outer
                    // request key data, which carries this whole JSON string.
                    jsonObject.put("Data", encryptedData);
                    params.put(TorbedorIdParams.KEY_DATA, jsonObject.toString());
                } catch (Exception e) {

                }

                // If any encryption step throws, the exception is swallowed and data is simply
                // absent. The fields below are still added and the request is still sent.
                params.put(TorbedorIdParams.KEY_USER_NAME, param1);
                params.put(TorbedorIdParams.KEY_IMEI, DeviceInfor.getEncryptDeviceId());
                params.put(TorbedorIdParams.KEY_VER, "1.0");
                params.put(TorbedorIdParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
                params.put(TorbedorIdParams.KEY_VERISION_ID, Device.APP_UPDATE_VERSION);
                params.put(TorbedorIdParams.KEY_DEVICE, DeviceInfor.mModelNumber);
                //密码登录时按需上传 is_mergeme：1--merge
                if (mergeMe) {
                    params.put(TorbedorIdParams.KEY_IS_MERGEME, "1");
                }
            }
            break;
            case AuthCode: {
                // param1 is sent as user_name and param2 as auth_code. loginAccount is not used
                // here.
                params.put(AuthCodeParams.KEY_USER_NAME, param1);
                params.put(AuthCodeParams.KEY_AUTH_CODE, param2);
                params.put(AuthCodeParams.KEY_IMEI, DeviceInfor.getEncryptDeviceId());
                params.put(AuthCodeParams.KEY_VER, "1.0");
                params.put(AuthCodeParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
                params.put(AuthCodeParams.KEY_VERISION_ID, Device.APP_UPDATE_VERSION);
                // refresh_mytoken is fixed at 0 and is_mergeme at 1, whatever mergeMe holds.
                params.put(AuthCodeParams.KEY_REFRESH_MYTOKEN, "0");
                params.put(AuthCodeParams.KEY_IS_MERGEME, "1");
                params.put(AuthCodeParams.KEY_P1, Account.getInstance().getP1());
            }
            break;
            case ChangePhone:
                // ChangePhone sends phone and code plus the account name as both visitor_id and
                // user_id. Device and version fields are not added for it.
                params.put(LoginParams.KEY_PHONE, param1);
                params.put(LoginParams.KEY_P_CODE, param2);
                params.put(LoginParams.KEY_VISITOR_ID, Account.getInstance().getUserName());
                params.put(LoginParams.KEY_USER_ID, Account.getInstance().getUserName());
                break;
        }
        // Added for every type after the switch, so it is present even when the TorbedorId
        // encryption failed.
        params.put("encrypt_method", "1");
        if (extraParams != null && !extraParams.isEmpty()) {
            // Applied last, so extra keys override built-in ones. This happens before signParams,
            // so that call receives them too.
            params.putAll(extraParams);
        }
        signParams(params);
        return params;
    }



    /**
     * Calls clear() first, then sets at most one flag: fast_login for Phone with fastLogin, login
     * for plain Phone, three_login for ThirdPlatformWeixin. Any other type writes nothing. It
     * reads the inherited loginType field, not a parameter.
     */
    private void saveLoginPrefs() {
        FastLoginPrefs.getInstance().clear();
        if (loginType == LoginType.Phone && fastLogin) {
            FastLoginPrefs.getInstance().putBoolean("fast_login", true);
        } else if (loginType == LoginType.Phone) {
            FastLoginPrefs.getInstance().putBoolean("login", true);
        }

        if (loginType == LoginType.ThirdPlatformWeixin) {
            FastLoginPrefs.getInstance().putBoolean("three_login", true);
        }
    }
}
