/*
 * Registers the device's account with the server and stores the returned identity in the shared
 * Account instance. registerIfStale throttles calls through the static lastRegisterTime.
 * doRegister then builds and signs device parameters, posts them through a fresh HttpChannel and
 * reports to the listener through onStart and onResult. The HTTP callback passes response text to
 * parseRegisterResponse. Failure events and rejected responses call doRegister again while
 * retryCount is below MAX_RETRY_COUNT. Because lastRegisterTime is static, every instance shares
 * one throttle window.
 */
package zalverel.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

/**
 * 发起账号注册请求并将结果写入 Account；请求失败时最多重试 MAX_RETRY_COUNT 次。
 */
public class AccountRegister extends BaseLoginTask {

    // 两次注册之间的最小间隔与最大重试次数
    public static final int REFRESH_INTERVAL_MS = 2 * 60 * 1000;
    /**
     * Each failed attempt raises retryCount by one until it reaches this limit, so a count
     * starting from 0 allows three more requests after the first one.
     */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Static, so all instances share it. doRegister and registerIfStale both write it, and
     * resetLastRegisterTime sets it to 0 so that the next window check passes.
     */
    public static long lastRegisterTime;

    /**
     * Replaced by a new channel on every attempt, including each retry.
     */
    public HttpChannel httpChannel;
    /**
     * May be null; each call site checks it before calling onStart or onResult.
     */
    public FixRegisterListener listener;
    /**
     * Counts retries already made; it is only raised here and is compared against MAX_RETRY_COUNT
     * in both failure branches of the callback.
     */
    public int retryCount;
    /**
     * Runs one attempt without checking the throttle. Retries call it directly, so each retry also
     * moves lastRegisterTime forward and calls onStart again.
     */
    private void doRegister() {
        lastRegisterTime = System.currentTimeMillis();
        reset();

        httpChannel = new HttpChannel();
        httpChannel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object eventData) {
                switch (eventType) {
                    case 0: // 请求失败
                        // When canProceed returns false the event is dropped, with no retry and no
                        // listener call.
                        if (!canProceed()) {
                            return;
                        }
                        // With retryCount already at 3, a further failure skips the retry and
                        // reports false with the fixed code -1 instead of a server errorCode.
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            doRegister();
                        } else if (listener != null) {
                            listener.onResult(false, -1);
                        }
                        break;

                    case 5: // 收到响应内容
                        if (!canProceed()) {
                            return;
                        }
                        // The cast requires eventData to be the response text for this event; any
                        // other type would throw ClassCastException here.
                        boolean success = parseRegisterResponse((String) eventData);
                        // A non-zero code, unparsable JSON or a vetoed account change all retry
                        // like a network failure. When retries are used up, the listener gets
                        // false with the last errorCode.
                        if (!success) {
                            if (retryCount < MAX_RETRY_COUNT) {
                                retryCount++;
                                doRegister();
                            } else if (listener != null) {
                                listener.onResult(false, errorCode);
                            }
                            return;
                        }
                        if (listener != null) {
                            // success is true here, and errorCode is 0 because parsing only
                            // succeeds when the server code is 0.
                            listener.onResult(success, errorCode);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        // Built fresh on each attempt, so a retry sends the current device and client id values.
        Map<String, String> params = buildRegisterParams();

        // Copied to a local so that the null check and the onStart call use the same reference.
        FixRegisterListener l = listener;
        if (l != null) {
            l.onStart();
        }

        try {
            String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_REGIST);
            // The body is the sorted parameter string as UTF-8. If encoding throws, the error is
            // only logged, no request is sent and the listener, already given onStart, gets no
            // onResult.
            httpChannel.sendRequest(url, Util.getSortedParamStr(params).getBytes("UTF-8"), true, false);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }

        // Runs on every attempt after the send. It passes CrashHandler an exception whose message
        // records the client id, whether an account exists, the IS_NEED_REGISTER preference,
        // whether a zyeid exists and the current user name.
        CrashHandler.throwCustomCrash(new Exception("register链路：p1 = "
                + Account.getInstance().getClientId() +
                ", !hasAccount = " + !Account.getInstance().hasAccount() +
                ", SP = " + SPHelperTemp.getInstance().getBoolean("IS_NEED_REGISTER", false) +
                ", !hasZyEid = " + !Account.getInstance().hasZyeid() +
                ", Account UserId = " + Account.getInstance().getUserName()));
    }

    /**
     * signParams runs last so that it sees every field put above.
     */
    private Map<String, String> buildRegisterParams() {
        Map<String, String> params = new ArrayMap<>();
        params.put(RegisterParams.KEY_IMEI, DeviceInfor.getEncryptDeviceId());
        params.put(RegisterParams.KEY_CLIENT_ID, Account.getInstance().getClientId());
        params.put(RegisterParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
        params.put(RegisterParams.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(RegisterParams.KEY_DEVICE, DeviceInfor.mModelNumber);
        params.put(RegisterParams.KEY_IS_CREATE_ZYEID, "1");
        signParams(params);
        return params;
    }

    /**
     * Returns true only when code is 0, body holds user_id and accountChangeCallback, if set,
     * accepts the switch from the current user name. Any JSON error is logged and counts as
     * failure.
     */
    private boolean parseRegisterResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // The assignment keeps the server code in errorCode even on failure, so the final
            // onResult can report it; code 5 stores 5 and returns false. If the JSON fails to
            // parse before this point, errorCode keeps its earlier value.
            if ((errorCode = root.getInt(RegisterResponseKeys.KEY_CODE)) != 0) {
                return false;
            }
            JSONObject body = root.getJSONObject(RegisterResponseKeys.KEY_BODY);
            // user_id is required, because getString throws if it is absent; the fields below fall
            // back to empty strings.
            String userName = body.getString(RegisterResponseKeys.KEY_USER_ID);
            String rgt = body.optString(RegisterResponseKeys.KEY_REG_TYPE, "");
            String nickName = body.optString(RegisterResponseKeys.KEY_NICK, "");
            String zyeid = body.optString(RegisterResponseKeys.KEY_ZYEID, "");
            String phone = body.optString(RegisterResponseKeys.KEY_PHONE, "");

            // The veto runs before any Account write, so a rejected change leaves the stored
            // account as it was.
            if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                return false;
            }

            // Unlike the login path, which puts UserToken in this slot, registration stores an
            // empty string there.
            Account.getInstance().updateAccount(null, userName, rgt, nickName, "", phone);
            Account.getInstance().setZyeid(zyeid);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }


    /**
     * Parses a second response shape. Status must equal OK ignoring case, Data must hold UserName
     * and Rgt, and the phone comes from an optional nested userInfo. It applies the same veto and
     * Account update as the register parser but also stores UserToken.
     */
    private boolean parseStatusDataLoginResponse(String json) {
        try {
            JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
            String status = root.getString(LoginResponseKeys.KEY_STATUS);

            if (status != null && status.equalsIgnoreCase(LoginResponseKeys.VALUE_OK)) {
                JSONObject data = root.getJSONObject(LoginResponseKeys.KEY_DATA);
                String userName = data.getString(LoginResponseKeys.KEY_USER_NAME);
                String rgt = data.getString(LoginResponseKeys.KEY_RGT);
                String nickName = data.optString(LoginResponseKeys.KEY_NICK_NAME, "");
                String userToken = data.optString(LoginResponseKeys.KEY_USER_TOKEN, "");
                String zyeid = data.optString(LoginResponseKeys.KEY_ZYEID, "");

                JSONObject userInfo = data.optJSONObject(LoginResponseKeys.KEY_USER_INFO);
                // A missing userInfo gives an empty phone instead of an exception.
                String phone = userInfo != null ? userInfo.optString(LoginResponseKeys.KEY_PHONE, "") : "";

                if (accountChangeCallback != null && !accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                    return false;
                }

                Account.getInstance().updateAccount(null, userName, rgt, nickName, userToken, phone);
                Account.getInstance().setZyeid(zyeid);
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        // Reached both for a status other than OK and after a caught exception.
        return false;
    }

    public void setListener(FixRegisterListener listener) {
        this.listener = listener;
    }

    /**
     * 重置节流记录，允许下一次 registerIfStale 立即发起注册。
     */
    public void resetLastRegisterTime() {
        lastRegisterTime = 0;
    }

    /**
     * 若上次注册已超过节流窗口，发起一次注册并刷新 lastRegisterTime。
     */
    public void registerIfStale() {
        long now = System.currentTimeMillis();
        // REFRESH_INTERVAL_MS is 120000. With the last call at 1,000,000 and now at 1,090,000 the
        // distance is 90,000, so the method returns. Math.abs also makes a clock moved back to
        // 950,000 (distance 50,000) count as recent.
        if (Math.abs(now - lastRegisterTime) < REFRESH_INTERVAL_MS) {
            return;
        }
        // Set before doRegister, which sets it again. A second call inside the window returns
        // early even while the first request is still pending.
        lastRegisterTime = now;
        doRegister();
    }

    /** register 请求参数名常量。 */
    public class RegisterParams {
        /**
         * The form keys sent by buildRegisterParams; renaming one changes the request the server
         * receives.
         */
        public static final String KEY_IMEI = "imei";
        public static final String KEY_CLIENT_ID = "client_id";
        public static final String KEY_CHANNEL_ID = "channel_id";
        public static final String KEY_VERSION_ID = "version_id";
        public static final String KEY_DEVICE = "device";
        public static final String KEY_IS_CREATE_ZYEID = "is_create_zyeid";
    }

    /** register 响应字段名常量。 */
    public class RegisterResponseKeys {
        /**
         * Keys read by parseRegisterResponse; only code, body and user_id are required.
         */
        public static final String KEY_CODE = "code";
        public static final String KEY_BODY = "body";
        public static final String KEY_USER_ID = "user_id";
        public static final String KEY_REG_TYPE = "reg_type";
        public static final String KEY_NICK = "nick";
        public static final String KEY_ZYEID = "zyeid";
        public static final String KEY_PHONE = "phone";
    }

    /** 登录响应字段名常量。 */
    public class LoginResponseKeys {
        /**
         * Keys read by parseStatusDataLoginResponse; VALUE_OK is compared ignoring case.
         */
        public static final String KEY_STATUS = "Status";
        public static final String KEY_DATA = "Data";
        public static final String KEY_USER_NAME = "UserName";
        public static final String KEY_RGT = "Rgt";
        public static final String KEY_NICK_NAME = "NickName";
        public static final String KEY_USER_TOKEN = "UserToken";
        public static final String KEY_ZYEID = "zyeid";
        public static final String KEY_USER_INFO = "userInfo";
        public static final String KEY_PHONE = "phone";
        public static final String VALUE_OK = "OK";
    }
}
