/*
 * Registers the device for an account over HTTP and records the attempt for error reporting.
 * checkRegistration decides whether to register or only fetch a zyeid through ZyeidFetcher.
 * startRegister throttles on the shared lastRequestTime under LOCK, posts signed device
 * parameters, and its listener parses the code/body reply into the Account singleton, notifies
 * preRequestHook and sends a Sentry event whose breadcrumbs come from requestLog.
 * registRequestStatus, requestStartTime and requestLog are static, so they describe the latest
 * attempt across all instances. requestAutoRegister is a variant that parses a Status/Data reply
 * and retries failed requests.
 */
package app.account2;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.account.BaseLoginTask;
import zalverel.account.FixRegisterListener;
import zalverel.identity.AttributionReporter;
import zalverel.identity.DeviceIdentity;

import io.sentry.Breadcrumb;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountRegister extends BaseLoginTask {

    /**
     * Tag keys and value attached to every Sentry event this class sends, so the events can be
     * filtered as HTTP logs.
     */
    private static final String LOG_SUB_EVENT_TYPE_KEY = "self_event_type";
    private static final String LOG_REQUEST_TIME_KEY = "req_time";
    private static final String LOG_EVENT_TYPE = "http_log";

    /**
     * Prefixes of the Sentry exception message; registRequestStatus is appended, so the message
     * also carries the status code.
     */
    private static final String INTERFACE_RESPONSE_SUCCESS_REPORT = "接口报警:获取i号响应成功";
    private static final String INTERFACE_RESPONSE_FAIL_REPORT = "接口报警:获取i号响应失败";

    private static final String REGIST_STATUS_START = "1";  //发送请求，开始注册（只保存了请求网络前的日志）
    private static final String REGIST_STATUS_SUCC = "2";  //请求成功，解析成功
    private static final String REGIST_STATUS_FAIL = "3";  //请求成功，解析返回失败
    private static final String REGIST_STATUS_NETFAIL = "4";  //请求出错
    private static final String REGIST_STATUS_NAME_NULL = "5";  //请求成功，解析到的i号为空

    /**
     * Minimum gap between two startRegister calls: 120 * 1000 = 120000 ms, two minutes.
     */
    public static final long REQUEST_INTERVAL_MS = 120 * 1000;
    public static final int MAX_RETRY_COUNT = 3;

    /**
     * Guards the check-and-set of lastRequestTime in startRegister, so two threads cannot both
     * pass the throttle.
     */
    public static final Object LOCK = new Object();

    /**
     * Static, so the throttle holds across the new instances that checkRegistration creates on
     * each call.
     */
    public static volatile long lastRequestTime = 0;
    public static volatile long requestStartTime = 0;
    /**
     * One of the REGIST_STATUS_* codes; set to "1" before posting and overwritten by the listener
     * and parsers.
     */
    public static volatile String registRequestStatus;
    /**
     * Replaced with a fresh map on each startRegister and later copied into Sentry breadcrumbs,
     * one per entry.
     */
    public static volatile Map<String, String> requestLog = new HashMap();
    /**
     * Kept so prepareRequest can cancel the previous request before a new client replaces it.
     */
    public CacheHttpClient httpRequest;
    /**
     * Per-instance count of retries made by requestAutoRegister; it starts at 0 for each new
     * instance.
     */
    public int retryCount;
    /**
     * Optional listener told onStart before posting and onResult with success and a code
     * afterwards.
     */
    public FixRegisterListener preRequestHook;

    public class RegisterRequestKeys {
        public static final String IMEI = "imei";
        public static final String CLIENT_ID = "client_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String DEVICE = "device";
        public static final String IS_CREATE_ZYEID = "is_create_zyeid";
    }

    public class RegisterResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String NAME = "name";
        public static final String REG_TYPE = "reg_type";
        public static final String NICK = "nick";
        public static final String ZYEID = "zyeid";
        public static final String PHONE = "phone";
    }

    public class AccountInfoKeys {
        public static final String STATUS = "Status";
        public static final String STATUS_OK = "OK";
        public static final String USER_NAME = "UserName";
        public static final String DATA = "Data";
        public static final String RGT = "Rgt";
        public static final String USER_TOKEN = "UserToken";
        public static final String NICK_NAME = "NickName";
        public static final String ZYEID = "zyeid";
        public static final String USER_INFO = "userInfo";
        public static final String PHONE = "phone";
    }

    /**
     * Returns true only when code is 0, body has name and reg_type, and accountChangeCallback does
     * not veto; a missing name or reg_type throws inside the try and yields false.
     */
    private boolean parseRegisterResponse(String result) {
        requestLog.put("i_resp", result);
        try {
            JSONObject json = new JSONObject(result);
            errorCode = json.getInt(RegisterResponseKeys.CODE);
            // errorCode is kept even on failure, so getRegisterResponseCode reports the server
            // code to the hook.
            if (errorCode != 0) return false;
            JSONObject body = json.getJSONObject(RegisterResponseKeys.BODY);
            String userName = body.getString(RegisterResponseKeys.NAME);
            String regType = body.getString(RegisterResponseKeys.REG_TYPE);
            String nickName = body.optString(RegisterResponseKeys.NICK, "");
            String zyeid = body.optString(RegisterResponseKeys.ZYEID, "");
            String phone = body.optString(RegisterResponseKeys.PHONE, "");
            // The callback sees the current and new user names and can refuse the switch, leaving
            // the account unchanged.
            if (accountChangeCallback != null) {
                if (!accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                    return false;
                }
            }

            // A token is not sent in this reply, so an empty one is passed.
            Account.getInstance().updateAccount(null, userName, regType, nickName, "", phone, zyeid);
            // An empty name still counts as success for the caller, but the status records "5"
            // instead of "2".
            if (TextUtils.isEmpty(userName)) {
                registRequestStatus = REGIST_STATUS_NAME_NULL;
            } else {
                registRequestStatus = REGIST_STATUS_SUCC;
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    private void logRegisterSuccess() {
        AttributionReporter.logReport("成功获取i号");
    }

    /**
     * Parses the Status/Data reply used by requestAutoRegister; it differs from
     * parseRegisterResponse by also storing UserToken and reading phone from the nested userInfo
     * object.
     */
    private boolean parseStatusDataLoginResponse(String result) {
        try {
            JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
            String status = json.getString(AccountInfoKeys.STATUS);
            // Status is compared without regard to case, so "ok" also passes.
            if (status == null || !status.equalsIgnoreCase(AccountInfoKeys.STATUS_OK))
                return false;
            JSONObject data = json.getJSONObject(AccountInfoKeys.DATA);
            String userName = data.getString(AccountInfoKeys.USER_NAME);
            String rgt = data.getString(AccountInfoKeys.RGT);
            String nickName = data.optString(AccountInfoKeys.NICK_NAME, "");
            String token = data.optString(AccountInfoKeys.USER_TOKEN, "");
            String zyeid = data.optString(AccountInfoKeys.ZYEID, "");
            // userInfo is optional; without it phone stays empty.
            JSONObject userInfo = data.optJSONObject(AccountInfoKeys.USER_INFO);
            String phone = "";
            if (userInfo != null) phone = userInfo.optString(AccountInfoKeys.PHONE, "");
            if (accountChangeCallback != null) {
                if (!accountChangeCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName)) {
                    return false;
                }
            }
            Account.getInstance().updateAccount(null, userName, rgt, nickName, token, phone, zyeid);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Entry point that either fetches a missing zyeid for an existing account or starts a new
     * registration.
     */
    public static void checkRegistration() {
        // Nothing happens at all while the identity callback reports isOaidEnabled as false.
        if (!DeviceIdentity.getCallback().isOaidEnabled()) return;
        // Registration is skipped only when an account exists and the IS_NEED_REGISTER flag,
        // default false, is not set; otherwise a new instance registers.
        if (Account.getInstance().hasAccount() && !SPHelperTemp.getInstance().getBoolean("IS_NEED_REGISTER", false)) {
            if (!Account.getInstance().hasZyeid()) {
                new ZyeidFetcher().requestZyeid(Account.getInstance().getUserName());
            }
        } else {
            new AccountRegister().startRegister();
        }
    }

    /**
     * ArrayMap keeps the parameters small; signParams is called last so the signature covers every
     * entry.
     */
    private Map<String, String> buildRegisterParams() {
        Map<String, String> params = new ArrayMap<>();
        params.put(RegisterRequestKeys.IMEI, DeviceInfor.getEncryptDeviceId());
        params.put(RegisterRequestKeys.CLIENT_ID, Account.getInstance().getClientId());
        params.put(RegisterRequestKeys.CHANNEL_ID, Device.CHANNEL_ID);
        params.put(RegisterRequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(RegisterRequestKeys.DEVICE, DeviceInfor.mModelNumber);
        params.put(RegisterRequestKeys.IS_CREATE_ZYEID, "1");
        BaseLoginTask.signParams(params);
        return params;
    }

    /**
     * Each failure schedules another call of this method, which cancels the old client and posts
     * again.
     */
    private void requestAutoRegister() {
        // Sets the shared throttle time without taking LOCK or checking the interval.
        lastRequestTime = System.currentTimeMillis();
        prepareRequest();
        httpRequest = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object msg) {
                switch (event) {
                    case 5: // 请求成功
                        // canProceed comes from BaseLoginTask; when it returns false the reply is
                        // ignored and the hook is not called.
                        if (!canProceed()) return;
                        final boolean success = parseStatusDataLoginResponse((String) msg);
                        if (preRequestHook != null)
                            preRequestHook.onResult(success, getRegisterResponseCode());
                        break;
                    case 0: // 请求失败
                        if (!canProceed()) return;
                        // With MAX_RETRY_COUNT 3 the counter goes 0 to 1, 1 to 2, 2 to 3, so up to
                        // three retries follow the first request before the hook gets false and
                        // -1.
                        if (getRetryCount() < MAX_RETRY_COUNT) {
                            addRetryCount(1);
                            requestAutoRegister();
                        } else {
                            if (preRequestHook != null) preRequestHook.onResult(false, -1);
                        }
                        break;
                }
            }
        });
        Map<String, String> params = buildRegisterParams();
        if (preRequestHook != null) preRequestHook.onStart();
        httpRequest.postAsync(URL.appendURLParamNoSign(URL.URL_AUTO_REGISTER), params);
    }


    /**
     * Returns at once, with no hook call, if the previous start was under two minutes ago.
     */
    public void startRegister() {
        //在短时间内，忽略
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Math.abs also blocks when the clock moved backwards; e.g. last 1000000, now 1100000
            // gives 100000 < 120000, so the call is ignored.
            if (Math.abs(now - lastRequestTime) < REQUEST_INTERVAL_MS) return;
            lastRequestTime = now;
        }

        prepareRequest();
        httpRequest = new CacheHttpClient(new HttpEventListener() {
            @Override
            public void onHttpEvent(int event, Object msg) {
                switch (event) {
                    case 5: // 请求成功
                        if (!canProceed()) return;

                        //接口报警时间记录
                        long reqTime = SystemClock.elapsedRealtime() - requestStartTime;

                        // On a false result the status becomes "3", overwriting the "5" or "2" the
                        // parser might have set.
                        final boolean ret = parseRegisterResponse((String) msg);
                        if (!ret) {
                            registRequestStatus = REGIST_STATUS_FAIL;
                            if (preRequestHook != null) preRequestHook.onResult(false, -1);
                        } else {
                            if (preRequestHook != null) preRequestHook.onResult(true, getRegisterResponseCode());

                            logRegisterSuccess();
                        }

                        //以sentry事件上报
                        try {
                            SentryEvent sentryEvent = new SentryEvent();
                            sentryEvent.setThrowable(new Exception(INTERFACE_RESPONSE_SUCCESS_REPORT + registRequestStatus));
                            sentryEvent.setTag(LOG_SUB_EVENT_TYPE_KEY, LOG_EVENT_TYPE);
                            // Rounds down to tenths of a second: 1234 ms gives 1234 / 100 = 12,
                            // then 12 * 100.0f / 1000.0f = 1.2.
                            sentryEvent.setTag(LOG_REQUEST_TIME_KEY, String.valueOf((reqTime / 100 * 100.0f / 1000.0f)));
                            // A copy is iterated because requestLog is a static field that another
                            // request may replace.
                            Map<String, String> map = new HashMap<>(requestLog);
                            if (!map.isEmpty()) {
                                Breadcrumb breadcrumb;
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    breadcrumb = new Breadcrumb();
                                    breadcrumb.setType(entry.getKey());
                                    breadcrumb.setMessage(entry.getValue());
                                    breadcrumb.setLevel(SentryLevel.WARNING);
                                    sentryEvent.addBreadcrumb(breadcrumb);
                                }
                            }
                            PluginRely.captureEvent(sentryEvent);
                        } catch (Throwable e) {
                        }
                        break;
                    case 0: // 请求失败

                        // The status is set before the canProceed check, so it records the failure
                        // even when the rest is skipped.
                        registRequestStatus = REGIST_STATUS_NETFAIL;
                        if (!canProceed()) return;

                        //接口报警时间记录
                        long reqFailTime = SystemClock.elapsedRealtime() - requestStartTime;

                        if (preRequestHook != null) preRequestHook.onResult(false, -1);

                        //以sentry事件上报
                        try {
                            SentryEvent sentryEvent = new SentryEvent();
                            sentryEvent.setThrowable(new Exception(INTERFACE_RESPONSE_FAIL_REPORT + registRequestStatus));
                            sentryEvent.setTag(LOG_SUB_EVENT_TYPE_KEY, LOG_EVENT_TYPE);
                            sentryEvent.setTag(LOG_REQUEST_TIME_KEY, String.valueOf((reqFailTime / 100 * 100.0f / 1000.0f)));
                            Map<String, String> map = new HashMap<>(requestLog);
                            if (!map.isEmpty()) {
                                Breadcrumb bc;
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    bc = new Breadcrumb();
                                    bc.setType(entry.getKey());
                                    bc.setMessage(entry.getValue());
                                    bc.setLevel(SentryLevel.WARNING);
                                    sentryEvent.addBreadcrumb(bc);
                                }
                            }
                            PluginRely.captureEvent(sentryEvent);
                        } catch (Throwable e) {
                        }

                        break;
                }
            }
        });
        // The listener is in place before the post, and requestLog is reset just before postAsync
        // so the reply handler sees this request's parameters.
        Map<String, String> params = buildRegisterParams();
        if (preRequestHook != null) preRequestHook.onStart();
        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_REGIST);

        //开始注册的请求，先记录一下
        registRequestStatus = REGIST_STATUS_START;
        // Starts from the signed parameters; i_url is added here and i_resp later by
        // parseRegisterResponse.
        requestLog = new HashMap<>(params);
        requestLog.put("i_url", url);
        // Start of the duration reported in the req_time tag of the Sentry event.
        requestStartTime = SystemClock.elapsedRealtime();

        httpRequest.postAsync(url, params);
    }

    /**
     * A request still under way is dropped before the next one starts.
     */
    private void prepareRequest() {
        if (httpRequest != null) {
            httpRequest.cancel();
        }
    }

    /**
     * Adds to the counter and returns the new total.
     */
    private int addRetryCount(int count) {
        return retryCount += count;
    }

    private int getRetryCount() {
        return retryCount;
    }

    /**
     * Holds errorCode as last set by parseRegisterResponse, which parseStatusDataLoginResponse
     * does not change.
     */
    private int getRegisterResponseCode() {
        return errorCode;
    }

    public void setPreRequestHook(FixRegisterListener listener) {
        this.preRequestHook = listener;
    }

    /**
     * With 0 the next startRegister passes the two-minute check.
     */
    public void resetLastRequestTime() {
        lastRequestTime = 0L;
    }
}
