/*
 * Gets, caches and uses login tokens through a single helper object. getAccessTokenOnImplicit,
 * getAccessTokenOnOauth and silentLogin first try a stored token and return it at once when it
 * decrypts to a non-empty value. Otherwise they pick a route from the network type string:
 * NETWORK_NONE reports 102101, TYPE_MOBILE and TYPE_TELECOM call AuthRequest.requestAuth directly,
 * and other types open a web page through showAuthPage. Replies come back on DownloadListener or
 * PluginCallback objects, which save successful tokens in TokenStore and turn each outcome into a
 * JSONObject for the caller's AuthCallback. The Handler posts 5000 ms and 6000 ms timers that race
 * the network replies, and timeoutFired and cancelled record which side acted first.
 */
package app.authn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cm.pass.sdk.b.a;
import cm.pass.sdk.utils.AuthEncryptUtil;

import zalverel.callback3.DownloadListener;
import zalverel.callback3.PluginCallback;
import zalverel.callback3.StatusListener;

import zalverel.util.AuthRequest;
import zalverel.util.AuthUtils;
import zalverel.util.ConfigManager;
import zalverel.util.DeviceInfo2;
import zalverel.util.GlobalConfig;
import zalverel.util.LogSwitch;
import app.util2.NetworkUtil;
import zalverel.util.TokenStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {
    /**
     * Application context taken in the constructor, so the singleton keeps no Activity alive;
     * TokenStore, AuthRequest and network lookups all use it.
     */
    public Context appContext;
    /**
     * Set only by getAccessTokenOnDisplay and handed back by getPendingCallback, so each display
     * call replaces the previous caller's callback.
     */
    public AuthCallback pendingCallback;
    /**
     * Singleton built by getInstance and reassigned in initWap. authTelecom and authWithFallback
     * lock on it while they test and set timeoutFired.
     */
    public static AuthnHelper instance;
    /**
     * Route type strings are compared with AuthUtils.getNetType's result and passed as the type
     * argument of requestAuth. TYPE_UNICOM is the type used for SMS login and the phone query.
     */
    public static final String TYPE_UNICOM = "2";
    public static final String TYPE_MOBILE = "3";
    public static final String TYPE_TELECOM = "4";
    public static final String TYPE_WEB = "5";
    /**
     * Network type value meaning no connection; every login method answers it with result code
     * 102101 and sends no request.
     */
    public static final String NETWORK_NONE = "-1";
    /**
     * Static, so every helper passes the same value as the url to requestAuth and showAuthPage.
     */
    public static String baseUrl = "http://dev.10086.cn";
    /**
     * Holds "000" until the constructor replaces it with DeviceInfo2's id. The two timer paths and
     * initWap read this stored copy.
     */
    public String deviceId = "000";
    /**
     * Handler() binds to the Looper of the thread that builds the singleton and throws if that
     * thread has none, so getInstance must first run on a Looper thread.
     */
    public Handler handler;
    /**
     * Reset to false at the start of the implicit and OAuth logins, and set true only when the
     * 6000 ms fallback runnable takes over.
     */
    public boolean cancelled = false;
    /**
     * Last fallback runnable posted by getAccessTokenOnImplicit; each implicit login with a direct
     * route overwrites it.
     */
    public Runnable timeoutRunnable;
    /**
     * Listener last handed to showAuthPage, stored even when that call then rejects its arguments.
     */
    public DownloadListener callback;
    public String appId;
    public String authState;
    public AuthDialog authDialog;
    /**
     * First-wins flag shared by a network reply and its 5000 ms timer. Both reset it before
     * starting and test-and-set it under the instance lock, so only one of them acts per attempt.
     */
    public boolean timeoutFired = false;
    /**
     * Carrier type from NetworkUtil.getCarrierType, overwritten by each login call before it is
     * passed to requestAuth.
     */
    public int netType;

    /**
     * GlobalConfig.setup runs first, so logging and config are set up before the device id lookup.
     * The Handler is created on the calling thread.
     */
    public AuthnHelper(Context context) {
        GlobalConfig.setup("umcsdk", "umcsdk_outer_v1.2.2");
        this.appContext = context.getApplicationContext();
        handler = new Handler();
        this.deviceId = DeviceInfo2.get(context).getDeviceId();
    }

    private String getNetworkType(Context mContext) {
        return AuthUtils.getNetType(mContext);
    }

    /**
     * Asks ConfigManager whether the application context supports this login flow.
     */
    public boolean isSupported() {
        return ConfigManager.getInstance().checkSupport(appContext);
    }

    public AuthCallback getPendingCallback() {
        return pendingCallback;
    }

    /**
     * Returns null for a missing record or the sentinel value, and otherwise the decrypted d()
     * value. For example, a null record gives null, TextUtils.isEmpty is true, and the caller goes
     * on to the network.
     */
    public static String getDecryptedToken(Context context, a info) {
        String token = null;
        if (info != null) {
            token = AuthEncryptUtil.getInstance(context).doDesrypt(info.d());
            // This value marks a token that is no longer valid
            if ("ASDFGHJKLQWERTYUIOPZXCVBNMMNBVCX".equals(token)) {
                token = null;
            }
        }
        return token;
    }

    /**
     * Serves a cached token at once; with no network it reports 102101. Mobile or telecom routes
     * start a direct request, optionally behind an AuthDialog, and schedule a web login 6000 ms
     * later. Any other type goes straight to the web login with processFlag "1".
     */
    public void getAccessTokenOnImplicit(final Context context, final String appid, final String appSecret,
            final boolean authShow, final AuthCallback authCallback) {
        GlobalConfig.logD("AuthnHelper", "getAccessTokenOnImplicit authShow:" + authShow + " appid:" + appid);
        // Read before the cache check but used only if no cached token is found.
        String mNetWorkType = getNetworkType(appContext);
        cancelled = false;
        final Context mContext = context;
        // Only the direct request reports through this wrapper. The web fallback and the plain web
        // route hand the caller's authCallback directly to getAccessTokenByType.
        final AuthResultHandler resultHandler = new AuthResultHandler(this, authShow, authCallback, mContext, appid,
                appSecret);
        a tokenInfo = TokenStore.get(appContext).getCachedToken();
        String token = getDecryptedToken(appContext, tokenInfo);
        if (!TextUtils.isEmpty(token)) {
            // tokenInfo is non-null here because getDecryptedToken returns null for a null record.
            // c() and h() fill the uniqueId and expiry slots that the network paths fill from the
            // reply.
            authCallback.onResult(AbstractReportTask.buildResult("000", token, tokenInfo.c(), "",
                    "", tokenInfo.h()));
            return;
        }
        if (mNetWorkType.equals(NETWORK_NONE)) {
            authCallback.onResult(AbstractReportTask.buildResult("102101", "", "", "",
                    "网络连接异常", ""));
        } else if (mNetWorkType.equals(TYPE_MOBILE) || mNetWorkType.equals(TYPE_TELECOM)) {

            if (authShow) {
                authDialog = new AuthDialog(context);
                authDialog.show();
            }

            // processFlag "0" is used only by the web route, as its state, so it has no effect on
            // types "3" and "4".
            getAccessTokenByType(context, appid, appSecret, mNetWorkType, "0", resultHandler);
            // Falls back to the web login when the automatic login takes too long
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    GlobalConfig.logI("AuthnHelper", "取消自动登录");
                    // Records in cancelled that the web route has taken over; isCancelled exposes
                    // this through a static accessor.
                    setCancelled(AuthnHelper.this, true);
                    if (authShow && authDialog != null && authDialog.isShowing()) {
                        authDialog.dismiss();
                    }
                    // The web attempt gets processFlag "1" and the caller's callback, not
                    // resultHandler.
                    getAccessTokenByType(context, appid, appSecret, TYPE_WEB, "1", authCallback);
                }
            };

            // Only this branch schedules the fallback; the runnable stays reachable through
            // timeoutRunnable and getTimeoutRunnable.
            handler.postDelayed(timeoutRunnable, 6000L);
        } else {
            // TYPE_UNICOM and any unrecognised network type reach this branch.
            getAccessTokenByType(context, appid, appSecret, TYPE_WEB, "1", authCallback);
        }

    }

    /**
     * Never returns early with a cached token. It builds token, expiry, mask and uniqueid from the
     * cached record and opens the auth page for mobile and telecom. For other types it opens the
     * page only when a token exists, and otherwise runs the web login.
     */
    public void getAccessTokenOnDisplay(final Context context, String appid, String appSecret,
            final AuthCallback authCallback) {
        GlobalConfig.logD("AuthnHelper", "getAccessTokenOnDisplay appid:" + appid);
        this.pendingCallback = authCallback;
        String mNetWorkType = this.getNetworkType(appContext);
        a tokenInfo = TokenStore.get(appContext).getCachedToken();
        String token = "";
        String tokenExpire = "";
        String tokenMask = "";
        String uniqueid = "";
        if (tokenInfo != null) {
            // Calls doDesrypt directly rather than getDecryptedToken, so the sentinel case can set
            // the placeholder mask while a real record fills expiry, mask and uniqueid.
            token = AuthEncryptUtil.getInstance(appContext).doDesrypt(tokenInfo.d());
            if ("ASDFGHJKLQWERTYUIOPZXCVBNMMNBVCX".equals(token)) {
                token = "";
                // A fixed placeholder mask stands in for a record's mask whenever no usable token
                // exists, the same as when no record exists.
                tokenMask = "本机号码";
            } else {
                tokenExpire = tokenInfo.h();
                tokenMask = tokenInfo.a();
                uniqueid = tokenInfo.c();
            }
        } else {
            token = "";
            tokenExpire = "";
            tokenMask = "本机号码";
        }
        if (mNetWorkType.equals(NETWORK_NONE)) {
            this.pendingCallback.onResult(AbstractReportTask.buildResult("102101", "", "", "",
                    "网络连接异常", ""));
        } else if (mNetWorkType.equals(TYPE_MOBILE)) {
            AuthUtils.startAuthPage(context, mNetWorkType, appid, appSecret, token, tokenExpire, tokenMask, uniqueid);
        } else if (mNetWorkType.equals(TYPE_TELECOM)) {
            AuthUtils.startAuthPage(context, mNetWorkType, appid, appSecret, token, tokenExpire, tokenMask, uniqueid);
        } else {
            // The check accepts null as well as "" because doDesrypt's result is assigned without
            // a null check.
            if (token == null || "".equals(token)) {
                this.getAccessTokenByType(context, appid, appSecret, TYPE_WEB, "1",
                        this.pendingCallback);
            } else {
                AuthUtils.startAuthPage(context, mNetWorkType, appid, appSecret, token, tokenExpire, tokenMask,
                        uniqueid);
            }
        }
    }

    /**
     * Asks AuthRequest.checkStatus first. Whichever comes first, the status reply or the 5000 ms
     * timer, sends one TYPE_TELECOM requestAuth. The status path uses the deviseID it receives;
     * the timer path resets AuthRequest and uses the stored deviceId. For example, a reply at 1200
     * ms sends the request, and at 5000 ms the timer finds timeoutFired true and does nothing.
     */
    private void authTelecom(final String appid, final String appSecret, final int netType,
            final DownloadListener listener) {
        timeoutFired = false;
        AuthRequest.checkStatus(appContext, new StatusListener() {

            // Text notifications from the status check are ignored; only notifyStatus can start
            // the request.
            @Override
            public void notifyText(String a, String c) {
            }

            @Override
            public void notifyStatus(boolean success, String resultcode, String resultmsg, String deviseID) {
                // The success flag and result code are not checked: any status reply wins the race
                // if it arrives before the timer.
                synchronized (AuthnHelper.instance) {
                    if (!timeoutFired) {
                        timeoutFired = true;
                        AuthRequest.requestAuth(appContext, "000", deviseID, TYPE_TELECOM, appid, appSecret, baseUrl,
                                netType, listener);
                    }
                }
            }
        });
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                synchronized (AuthnHelper.instance) {
                    if (!timeoutFired) {
                        timeoutFired = true;
                        // Only the timer path resets AuthRequest before requesting, because the
                        // status check may still be running.
                        AuthRequest.reset(appContext);
                        AuthRequest.requestAuth(appContext, "000", AuthnHelper.instance.deviceId, TYPE_TELECOM, appid,
                                appSecret, baseUrl, netType, listener);
                    }
                }

            }
        }, 5000L);

    }

    /**
     * Sends an immediate TYPE_MOBILE request with its own listener, which acts only on success. If
     * nothing has succeeded after 5000 ms, it resets and retries with the caller's listener, which
     * reports success and failure. For example, a failure at 800 ms leaves timeoutFired false, so
     * the 5000 ms retry decides the result; a success at 800 ms saves, reports, and disables the
     * retry.
     */
    private void authWithFallback(final String appid, final String appSecret, final AuthCallback authCallback,
            final int netType, final DownloadListener listener) {
        timeoutFired = false;

        // Resets AuthRequest before the first attempt; the timer resets again before its retry.
        AuthRequest.reset(appContext);
        AuthRequest.requestAuth(appContext, "000", AuthnHelper.instance.deviceId,
                TYPE_MOBILE, appid, appSecret, baseUrl, netType, new DownloadListener() {
                    @Override
                    public void onDownloadEvent(boolean isSuccess, String resultcode, String message, String uniqueId,
                            String token, String msisdn, String accountType, String tokenExpire, String passId) {
                        // A failed first attempt delivers nothing here, and a null authCallback
                        // also skips the save, so only the timer's retry can report in those
                        // cases.
                        if (authCallback != null) {
                            if (isSuccess) {
                                synchronized (AuthnHelper.instance) {
                                    if (!timeoutFired) {
                                        timeoutFired = true;

                                        // Saved with TYPE_MOBILE as the route, the same value
                                        // silentLogin passes when it picks this path.
                                        TokenStore.get(appContext).save(token, uniqueId,
                                                AuthUtils.toPhoneNumber(accountType), msisdn, tokenExpire,
                                                TYPE_MOBILE);
                                        JSONObject result = AbstractReportTask.buildResult(resultcode, token, uniqueId,
                                                msisdn, message, tokenExpire);
                                        authCallback.onResult(result);
                                    }
                                }

                            }
                        }
                    }
                });

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                synchronized (AuthnHelper.instance) {
                    if (!timeoutFired) {
                        timeoutFired = true;
                        AuthRequest.reset(appContext);
                        AuthRequest.requestAuth(appContext, "000", AuthnHelper.instance.deviceId, TYPE_MOBILE,
                                appid, appSecret, baseUrl, netType, listener);
                    }
                }

            }
        }, 5000L);

    }

    /**
     * Turns logging on or off through LogSwitch.
     */
    public static void setDebugMode(boolean isDebugMode) {
        LogSwitch.setEnabled(isDebugMode);
    }

    /**
     * Prefetches a token in the background only on a TYPE_MOBILE network and only when no saved
     * token decrypts to a non-empty value. The reply is saved on success and otherwise dropped,
     * and no caller is told either way.
     */
    public static void initWap(final Context context, final String appid, final String appSecret) {
        GlobalConfig.logD("AuthnHelper", "initWap appid:" + appid);

        AuthnHelper helper = AuthnHelper.getInstance(context);
        // getInstance already stored this same object, so the assignment leaves instance
        // unchanged.
        instance = helper;
        final String networkType = helper.getNetworkType(context);
        if (TYPE_MOBILE.equals(networkType)) {
            a tokenInfo = TokenStore.get(context).getSavedToken();
            String token = getDecryptedToken(context, tokenInfo);
            if (!TextUtils.isEmpty(token)) {
                return;
            }
            // Read from the context passed in, not from the helper's appContext.
            int carrierType = NetworkUtil.getCarrierType(context);

            DownloadListener listener = new DownloadListener() {
                @Override
                public void onDownloadEvent(boolean isSuccess, String resultcode, String message, String uniqueId,
                        String token, String msisdn, String accountType, String tokenExpire, String passId) {
                    GlobalConfig.logI("AuthnHelper",
                            "获取accessToken 数据：account=" + accountType + ", success=" + isSuccess);
                    if (isSuccess) {
                        TokenStore.get(context).save(token, uniqueId, AuthUtils.toPhoneNumber(accountType), msisdn,
                                tokenExpire, networkType);
                    }
                }
            };
            // Uses the singleton's stored deviceId, with no "000" substitution for an empty id.
            AuthRequest.requestAuth(context, "000", instance.deviceId, networkType, appid, appSecret, baseUrl,
                    carrierType, listener);
        }
    }

    /**
     * Runs prepareNetwork on the singleton, creating it from context if needed.
     */
    public static void prepare(Context context) {
        AuthnHelper.getInstance(context).prepareNetwork(context);
    }

    /**
     * Double-checked creation: the first caller's context becomes appContext and the Handler's
     * thread, and later contexts are ignored for construction.
     */
    public static AuthnHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (context) {
                if (instance == null) {
                    instance = new AuthnHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing without a network. Otherwise it resets AuthRequest now and again 5000 ms later
     * on the Handler's thread.
     */
    private void prepareNetwork(final Context context) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            AuthRequest.reset(context);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AuthRequest.reset(context);
                }
            }, 5000L);
        }

    }

    /**
     * Passes straight to AuthRequest.clearSession for the given context.
     */
    public void clearSession(Context context) {
        AuthRequest.clearSession(context);
    }

    /**
     * Routes on the literals "3", "4" and "5", which equal TYPE_MOBILE, TYPE_TELECOM and TYPE_WEB.
     * Any other type sends no request and never calls the callback.
     */
    public void getAccessTokenByType(final Context context, final String appid, final String appSecret,
            final String type, final String processFlag, final AuthCallback authCallback) {
        final DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadEvent(boolean isSuccess, String resultcode, String message, String uniqueId,
                    String token, String msisdn, String accountType, String tokenExpire, String passId) {
                GlobalConfig.logI("AuthnHelper",
                        "获取accessToken 数据：account=" + accountType + ", success=" + isSuccess);
                // With a null callback the reply is dropped and the token is not saved, because
                // the save is inside this check.
                if (authCallback != null) {
                    if (isSuccess) {

                        // The route type passed in is stored with the token. A failure reply keeps
                        // only its result code and message, and every other field is blank.
                        TokenStore.get(appContext).save(token, uniqueId, AuthUtils.toPhoneNumber(accountType),
                                msisdn, tokenExpire, type);
                        JSONObject result = AbstractReportTask.buildResult(resultcode, token, uniqueId, msisdn,
                                message, tokenExpire);
                        authCallback.onResult(result);
                    } else {
                        JSONObject result = AbstractReportTask.buildResult(resultcode, "", "", "", message, "");
                        authCallback.onResult(result);
                    }
                }
            }
        };
        // Both direct routes read the carrier type, reset AuthRequest and fetch a fresh device id,
        // replacing an empty id with "000". They differ only in passing type or TYPE_TELECOM,
        // which hold the same value here.
        if (type.equals("3")) {
            netType = NetworkUtil.getCarrierType(context);
            AuthRequest.reset(appContext);
            String deviceId = DeviceInfo2.get(appContext).getDeviceId();
            if ("".equals(deviceId)) {
                deviceId = "000";
            }
            AuthRequest.requestAuth(appContext, "000", deviceId, type, appid, appSecret, baseUrl,
                    netType, listener);
        } else if (type.equals("4")) {
            netType = NetworkUtil.getCarrierType(context);
            AuthRequest.reset(appContext);
            String deviceId = DeviceInfo2.get(appContext).getDeviceId();
            if ("".equals(deviceId)) {
                deviceId = "000";
            }
            AuthRequest.requestAuth(appContext, "000", deviceId, TYPE_TELECOM, appid, appSecret, baseUrl,
                    netType, listener);
        } else if (type.equals("5")) {
            // processFlag becomes the page state and "code" the scope, so the implicit fallback
            // sends state "1" and the OAuth login state "0".
            showAuthPage(context, appid, appSecret, baseUrl, processFlag, "code", listener);
        }

    }

    /**
     * Reports code 102 through the listener when appid or url is null. It stores listener, appId
     * and scope in fields, and returns silently when the context is a finishing Activity.
     * Otherwise it shows a SingleDownloadTask dialog built from these values.
     */
    private void showAuthPage(final Context context, final String appid, final String appSecret, final String url,
            String state, String scope, final DownloadListener listener) {
        // Stored before validation, so even a rejected call replaces the previous listener.
        callback = listener;
        if (appid == null) {
            listener.onDownloadEvent(false, "102", "appid is null", null, null, null, null, null, null);
            return;
        }
        this.appId = appid;
        if (url == null) {
            listener.onDownloadEvent(false, "102", "redirecturl is null", null, null, null, null, null, null);
            return;
        }
        this.authState = scope;
        GlobalConfig.logI("", "调用 auth登录方式");

        if (context instanceof Activity) {
            Activity activiy = (Activity) context;
            GlobalConfig.logI("", "(mContext instanceof Activity isFinishing " + activiy.isFinishing());
            if (activiy.isFinishing()) {
                // The listener is not called on this path, so the caller gets no result.
                return;
            }
        }
        // The appId field was set from appid above, so the two are equal here.
        SingleDownloadTask.create(context, appId, appSecret, url, state, listener).show();

    }

    /**
     * Checks run in order: appid, then smsCode, then the mobile number for emptiness, then for
     * digits only. The first failure reports 102, so "138-0000" fails only at the digits check.
     * The number and code take requestAuth's slots that other routes fill with "000" and the
     * device id, and the result is not saved in TokenStore.
     */
    public void smsCodeLogin(final Context context, final String appid, final String appSecret,
            final String mobileNumber, final String smsCode, final AuthCallback authCallback) {
        GlobalConfig.logD("AuthnHelper", "smsCodeLogin mobilenumber:" + mobileNumber);
        if (TextUtils.isEmpty(appid)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "appid无效"));
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "验证码无效"));
            return;
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "手机号码无效"));
            return;
        }
        if (!TextUtils.isDigitsOnly(mobileNumber)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "手机号码无效"));
            return;
        }
        final DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadEvent(boolean isSuccess, String resultcode, String message, String uniqueId,
                    String token, String msisdn, String accountType, String tokenExpire, String passId) {
                GlobalConfig.logI("AuthnHelper",
                        "获取accessToken 数据：account=" + accountType + ", success=" + isSuccess);
                if (authCallback != null) {
                    if (isSuccess) {
                        JSONObject result = AbstractReportTask.buildResult(resultcode, token, uniqueId, msisdn,
                                message, tokenExpire);
                        authCallback.onResult(result);

                    } else {
                        JSONObject result = AbstractReportTask.buildResult(resultcode, "", "", "", message, "");
                        authCallback.onResult(result);
                    }
                }
            }
        };
        // The carrier type is read from the caller's context, not appContext.
        netType = NetworkUtil.getCarrierType(context);
        AuthRequest.requestAuth(appContext, mobileNumber, smsCode, TYPE_UNICOM, appid, appSecret,
                baseUrl, netType, listener);
    }

    /**
     * Returns a saved token when one decrypts non-empty. Otherwise no network gives 102101, mobile
     * goes to authWithFallback, telecom goes to authTelecom, and any other type gives 102122. The
     * shared listener saves successes under the network type read here.
     */
    public void silentLogin(final String appid, final String appSecret, AuthCallback callback) {
        GlobalConfig.logD("AuthnHelper", "silentLogin appid:" + appid);
        final AuthCallback authCallback = callback;
        a tokenInfo = TokenStore.get(appContext).getSavedToken();
        String token = getDecryptedToken(appContext, tokenInfo);
        if (!TextUtils.isEmpty(token)) {
            authCallback.onResult(AbstractReportTask.buildResult("000", token, tokenInfo.c(), "", "",
                    tokenInfo.h()));
            return;
        }
        final String networkType = getNetworkType(appContext);
        // Read once before branching; both helper methods get this value.
        netType = NetworkUtil.getCarrierType(appContext);
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadEvent(boolean isSuccess, String resultcode, String message, String uniqueId,
                    String token, String msisdn, String accountType, String tokenExpire, String passId) {
                GlobalConfig.logI("AuthnHelper",
                        "获取accessToken 数据：account=" + accountType + ", success=" + isSuccess);
                if (authCallback != null) {
                    if (isSuccess) {
                        TokenStore.get(appContext).save(token, uniqueId, AuthUtils.toPhoneNumber(accountType),
                                msisdn, tokenExpire, networkType);
                        JSONObject result = AbstractReportTask.buildResult(resultcode, token, uniqueId, msisdn,
                                message, tokenExpire);
                        authCallback.onResult(result);
                    } else {
                        JSONObject result = AbstractReportTask.buildResult(resultcode, "", "", "", message, "");
                        authCallback.onResult(result);
                    }
                }
            }
        };
        if (networkType.equals(NETWORK_NONE)) {
            authCallback.onResult(AbstractReportTask.buildResult("102101", "", "", "",
                    "网络连接异常", ""));
        } else if (networkType.equals(TYPE_MOBILE)) {
            authWithFallback(appid, appSecret, authCallback, netType, listener);
        } else if (networkType.equals(TYPE_TELECOM)) {
            authTelecom(appid, appSecret, netType, listener);
        } else {
            authCallback.onResult(AbstractReportTask.buildResult("102122",
                    "", "", "", "非移动号码不能使用", ""));
        }
    }

    /**
     * Cached token first, then 102101 without a network. Any connected network goes to the web
     * login with processFlag "0", with no carrier-specific route.
     */
    public void getAccessTokenOnOauth(Context context, String appid, String appSecret, AuthCallback callback) {
        final AuthCallback authCallback = callback;
        GlobalConfig.logD("AuthnHelper", "getAccessTokenOnOuth appid:" + appid);
        String mNetWorkType = getNetworkType(appContext);
        cancelled = false;
        String mToken;
        a tokenInfo = TokenStore.get(appContext).getCachedToken();
        mToken = getDecryptedToken(appContext, tokenInfo);
        if (!TextUtils.isEmpty(mToken)) {
            authCallback.onResult(AbstractReportTask.buildResult("000", mToken, tokenInfo.c(), "", "",
                    tokenInfo.h()));
            return;
        }
        if (mNetWorkType.equals(NETWORK_NONE)) {
            authCallback.onResult(AbstractReportTask.buildResult("102101", "", "", "",
                    "网络连接异常", ""));
        } else {
            getAccessTokenByType(context, appid, appSecret, TYPE_WEB, "0", authCallback);
        }
    }

    /**
     * The token must be non-empty and digits only, or the call reports 102. Each reply is reduced
     * to its result code and message, and the params map is dropped.
     */
    public void getPhoneNumber(String appid, String token, AuthCallback callback) {
        final AuthCallback authCallback = callback;
        if (TextUtils.isEmpty(appid)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "appid无效"));
            return;
        }
        if (TextUtils.isEmpty(token)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "手机号码无效"));
            return;
        }
        if (!TextUtils.isDigitsOnly(token)) {
            authCallback.onResult(AbstractReportTask.buildError("102", "手机号码无效"));
            return;
        }
        PluginCallback pluginCallback = new PluginCallback() {
            @Override
            public void onPluginEvent(boolean success, String resultcode, String message,
                    Map<String, String> params) {
                authCallback.onResult(AbstractReportTask.buildError(resultcode, message));
            }
        };
        AuthRequest.queryPhone(appid, token, TYPE_UNICOM, pluginCallback);
    }

    /**
     * Each of the three arguments must be non-empty, checked in order, and a failed check reports
     * 102 with null params. A reply is passed on with its params map.
     */
    public void getUserInfo(final String appid, String accessToken, String uniqueId, AuthCallback callback) {
        final AuthCallback authCallback = callback;
        GlobalConfig.logD("AuthnHelper", "getUserInfo appid:" + appid + " uniqueId:" + uniqueId);
        if (TextUtils.isEmpty(appid)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "appid is null", null));
            return;
        }
        if (TextUtils.isEmpty(accessToken)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "accessToken is null", null));
            return;
        }
        if (TextUtils.isEmpty(uniqueId)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "uniqueId is null", null));
            return;
        }
        PluginCallback pluginCallback = new PluginCallback() {

            @Override
            public void onPluginEvent(boolean arg0, String resultcode, String resultmsg,
                    Map<String, String> params) {
                authCallback.onResult(AbstractReportTask.buildResponse(resultcode, resultmsg, params));
            }
        };
        AuthRequest.queryUserInfo(appid, accessToken, uniqueId, pluginCallback);
    }

    /**
     * Runs silentLogin and, on result code "000", uses its token fields to call requestOrder. Any
     * other code is reported to the caller as code and description.
     */
    public void getAuthnOrder(final Context context, final String appid, final String appSecret, final String wabpsub, final AuthCallback callback) {
        GlobalConfig.logD("AuthnHelper", "getAuthnOrder appid:" + appid + " wabpsub:" + wabpsub);
        final AuthCallback authCallback = callback;
        final PluginCallback pluginCallback = new PluginCallback() {
            @Override
            public void onPluginEvent(boolean isSuccess, String resultcode, String message, Map<String, String> params) {
                authCallback.onResult(AbstractReportTask.buildError(resultcode, message));
            }
        };
        silentLogin(appid, appSecret, new AuthCallback() {
            @Override
            public void onResult(JSONObject obj) {
                String resultCode = "";
                String accessToken = "";
                String uniqueId = "";
                String passId = "";
                String resultDesc = "";
                // org.json's get throws JSONException for a missing key, and the catch keeps
                // values read so far. If passId is absent, for example, resultCode and accessToken
                // remain set while resultDesc stays "".
                try {
                    GlobalConfig.logI("loginListener", "loginListener onGetTokenComplete:" + obj.optString("resultcode"));
                    resultCode = (String) obj.get("resultcode");
                    accessToken = (String) obj.get("accessToken");
                    uniqueId = (String) obj.get("uniqueid");
                    passId = (String) obj.get("passId");
                    resultDesc = (String) obj.get("resultdesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // requestOrder's reply reaches the caller through pluginCallback, again as code
                // and message only.
                if ("000".equals(resultCode)) {
                    AuthRequest.requestOrder(appid, wabpsub, accessToken, uniqueId, passId, pluginCallback);
                } else {
                    authCallback.onResult(AbstractReportTask.buildError(resultCode, resultDesc));
                }
            }
        });
    }

    /**
     * The same three-step non-empty check as getUserInfo, then queryBill. The reply's params map
     * goes to the caller.
     */
    public void getBillByMobileNumber(String appId, String mobileNumber, String uniqueId, final AuthCallback authCallback) {
        GlobalConfig.logD("AuthnHelper", "getBillByMobileNumber appid:" + appId + " uniqueId:" + uniqueId);
        if (TextUtils.isEmpty(appId)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "appid is null", null));
            return;
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "accessToken is null", null));
            return;
        }
        if (TextUtils.isEmpty(uniqueId)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "uniqueId is null", null));
            return;
        }
        PluginCallback pluginCallback = new PluginCallback() {
            @Override
            public void onPluginEvent(boolean arg0, String resultcode, String resultmsg, Map<String, String> params) {
                authCallback.onResult(AbstractReportTask.buildResponse(resultcode, resultmsg, params));
            }
        };
        AuthRequest.queryBill(appId, mobileNumber, uniqueId, pluginCallback);
    }

    /**
     * Validates like getBillByMobileNumber and then calls queryStatusByMobile, passing the params
     * map through.
     */
    public void getStatusByMobileNumber(String appId, String mobileNumber, String uniqueId, final AuthCallback authCallback) {
        GlobalConfig.logD("AuthnHelper", "getStatusByMobileNumber appid:" + appId + " uniqueId:" + uniqueId);
        if (TextUtils.isEmpty(appId)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "appid is null", null));
            return;
        }
        if (TextUtils.isEmpty(mobileNumber)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "accessToken is null", null));
            return;
        }
        if (TextUtils.isEmpty(uniqueId)) {
            authCallback.onResult(AbstractReportTask.buildResponse("102", "uniqueId is null", null));
            return;
        }
        PluginCallback pluginCallback = new PluginCallback() {
            @Override
            public void onPluginEvent(boolean arg0, String resultcode, String resultmsg,
                    Map<String, String> params) {
                authCallback.onResult(AbstractReportTask.buildResponse(resultcode, resultmsg, params));
            }
        };
        AuthRequest.queryStatusByMobile(appId, mobileNumber, uniqueId, pluginCallback);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The static accessors read or write the given helper's fields directly and may be used with
     * any instance, not only the singleton.
     */
    public static String getDeviceId(AuthnHelper authnHelper) {
        return authnHelper.deviceId;
    }

    public static Handler getHandler(AuthnHelper authnHelper) {
        return authnHelper.handler;
    }

    public static Context getAppContext(AuthnHelper authnHelper) {
        return authnHelper.appContext;
    }

    public static Runnable getTimeoutRunnable(AuthnHelper authnHelper) {
        return authnHelper.timeoutRunnable;
    }

    public static boolean isCancelled(AuthnHelper authnHelper) {
        return authnHelper.cancelled;
    }

    /**
     * Returns the value just stored, so the call can be used inside an expression.
     */
    public static boolean setCancelled(AuthnHelper authnHelper, boolean val) {
        authnHelper.cancelled = val;
        return val;
    }

    public static AuthDialog getAuthDialog(AuthnHelper authnHelper) {
        return authnHelper.authDialog;
    }

    public static boolean isTimeoutFired(AuthnHelper authnHelper) {
        return authnHelper.timeoutFired;
    }

    /**
     * Writes timeoutFired without taking the instance lock that authTelecom and authWithFallback
     * hold while they test it.
     */
    public static boolean setTimeoutFired(AuthnHelper authnHelper, boolean val) {
        authnHelper.timeoutFired = val;
        return val;
    }

}
