/*
 * Drives the account login, SMS verification-code and password-change screens: callers set a view,
 * a loading view, an SMS view and mode flags, then call one of the request methods, and the shared
 * listener fields turn the network results into view calls on the main thread. A successful code
 * request records the request time and a deadline, then starts a TimerThread that refreshes the
 * countdown on the SMS view once per second until the deadline passes. SmsObserver reads the SMS
 * inbox and fills in the code it finds there. The static track methods send fixed analytics events
 * for the login and change-password pages.
 */
package zalverel.account2;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.AccountPWDChanger;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.account.SmsLoginController;
import zalverel.account.SmsCodeListener;
import zalverel.account.LoginListener;
import zalverel.account.AuthListener;
import zalverel.account.AuthorHelper;
import zalverel.account.LoginStatusListener;
import zalverel.account.SmsCodeRequest;
import zalverel.account.PhoneLoginManager;
import zalverel.account.ThirdPartyLoginTask;

import analytics.AnalyticsTracker;
import app.account2.AccountRegister;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter {
    /**
     * Posts the given task to the presenter's main-thread handler once per second until cancelled.
     */
    public static class TimerThread extends Thread {
        /**
         * Held weakly so a running timer does not keep the presenter alive; the loop ends once the
         * presenter has been collected.
         */
        public WeakReference<LoginPresenter> outerRef;
        public Runnable task;
        public boolean stopped;

        public TimerThread(LoginPresenter presenter) {
            this.outerRef = new WeakReference<>(presenter);
        }

        /**
         * Only sets a flag, so the loop stops at its next check, and a task already posted to the
         * handler may still run once.
         */
        public void cancel() {
            this.stopped = true;
        }

        /**
         * A Thread can be started only once, so each TimerThread can be scheduled a single time;
         * the SMS listener creates a new one for every countdown.
         */
        public void schedule(Runnable task) {
            this.task = task;
            this.stopped = false;
            this.start();
        }

        @Override
        public void run() {
            while (!stopped && outerRef != null) {
                LoginPresenter presenter = outerRef.get();
                if (presenter == null) {
                    break;
                }

                // Posting to the presenter's handler runs the task on the main thread, while this
                // thread only sleeps between ticks.
                Handler handler = presenter.handler;
                handler.post(task);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is logged and does not end the loop; only cancel() or
                    // collection of the presenter stops it.
                    LOG.E("log", e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the newest matching unread SMS and fills the verification code found in it.
     */
    public class SmsObserver extends ContentObserver {
        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Uri inboxUri = Uri.parse(SMS_INBOX_URI);
            Cursor cursor = null;
            try {
                // Sorting by date descending makes moveToFirst land on the newest unread message
                // that matches the selection.
                cursor = context.getContentResolver().query(inboxUri, SMS_PROJECTION, SMS_SELECTION, SMS_SELECTION_ARGS, "date desc");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String body = cursor.getString(cursor.getColumnIndex("body"));
                        long smsDate = cursor.getLong(cursor.getColumnIndex("date"));
                        // Ignore messages received before the code was requested.
                        if (smsDate >= smsStartTime) {
                            String smsCode = extractCode(body);
                            if (!TextUtils.isEmpty(smsCode)) {
                                smsView.fillCode(smsCode);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            } finally {
                // Runs on every path, including after an exception, so the cursor is always passed
                // to Util.close.
                Util.close(cursor);
            }
        }

        /**
         * Returns the first run of 4 to 6 digits in the body, or null if the body is empty or has
         * no such run; for example "code 123456, valid 5 min" gives "123456", and a 7-digit run
         * "1234567" gives "123456" because the match is greedy and stops at six.
         */
        private String extractCode(String body) {
            if (!TextUtils.isEmpty(body)) {
                Pattern pattern = Pattern.compile(SMS_CODE_PATTERN);
                Matcher matcher = pattern.matcher(body);
                if (matcher.find()) {
                    String matchResult = matcher.group(0);
                    if (!TextUtils.isEmpty(matchResult)) {
                        return matchResult;
                    }
                }
            }
            return null;
        }
    }

    public interface LoadingView {
        void hide();

        void show(String txt);
    }

    public interface LoginView {
        void onError(int errno, String msg, String from);

        void onNextStep(boolean error);

        void onSuccess(boolean alreay, boolean mergeBook);
    }

    public interface SmsView {
        void fillCode(String code);

        void showCodeError(int i);

        void updateCountdown(boolean error, boolean countdown, String str);
    }

    /**
     * Bit flags for loginFlags, tested by the isXxxMode methods with a bitwise AND; FLAG_CODE_MODE
     * and FLAG_VERIFY_MODE share the value 0x2, so isVerifyMode is true whenever that bit is set.
     */
    public static final int FLAG_BIND_MODE = 0x4;
    public static final int FLAG_CODE_MODE = 0x2;
    public static final int FLAG_PHONE_MODE = 0x1;
    public static final int FLAG_SILENT_MODE = 0x10;
    public static final int FLAG_VERIFY_MODE = 0x2;
    public static final String[] SMS_PROJECTION = {"_id ", "address", "body", "read", "type", "date"};
    public static final String SMS_INBOX_URI = "content://sms/inbox";
    /**
     * Matches unread messages (read=0) whose body contains the first selection argument.
     */
    public static final String SMS_SELECTION = "body like ? and read=?";
    public static final String[] SMS_SELECTION_ARGS = {"%示例公司%", "0"};
    /**
     * Used by SmsObserver.extractCode to pull the first 4 to 6 digit run out of a message body.
     */
    public static final String SMS_CODE_PATTERN = "[0-9]{4,6}";
    public static final String CHANNEL_CODE = "108960";
    public String account;
    public boolean agreed;
    public AuthListener authListener;
    /**
     * Passed to both the phone and the third-party login tasks; the before-change hook returns
     * true and the after-change hook returns false.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        public boolean changed;
        public Object lock = new Object();

        @Override
        public boolean onAfterAccountChange(String oldAccountId, String newAccountId) {
            return false;
        }

        @Override
        public boolean onBeforeAccountChange(String oldAccountId, String newAccountId) {
            return true;
        }
    };
    public Context context;
    /**
     * Measured on the SystemClock.uptimeMillis() clock, so changes to the wall clock do not shift
     * the countdown.
     */
    public long countdownDeadline;
    public Handler handler;
    public SmsLoginController pageController;
    public String phone;
    /**
     * Wall-clock time of the last successful code request; SmsObserver ignores messages dated
     * before it.
     */
    public long smsStartTime;
    public SmsView smsView;
    public TimerThread timer;
    public SmsCodeListener passwordChangeListener;
    public LoadingView loadingView;
    public LoginView view;
    public PhoneLoginManager phoneLoginManager;
    public LoginStatusListener smsListener;
    public boolean loginPending;
    public AccountPWDChanger pwdChanger;
    /**
     * Combination of the FLAG_ constants set through setLoginFlags; it decides the success branch
     * in netListener and the wording chosen in buildErrorMessage.
     */
    public int loginFlags;
    public ThirdPartyLoginTask thirdPartyLogin;
    public SmsCodeRequest smsLoginManager;
    public AccountRegister host;
    public String password;
    public AuthorHelper weixinLogin;

    /**
     * True only when Device.channelId equals CHANNEL_CODE.
     */
    public static boolean isSpecialChannel() {
        return CHANNEL_CODE.equals(Device.channelId);
    }

    /**
     * Each track method builds an EventMapData for the login or change-password page and sends it
     * with Util.clickEvent, except trackLoginShow and trackPasswordChangeShow, which use
     * Util.showEvent.
     */
    public static void trackGetCode() {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "get_code";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackGetPassword() {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "get_password";
        SimpleArrayMap<String, String> accountBean = new ArrayMap<>();
        accountBean.put("login_type", "1");
        evt.ext = accountBean;
        Util.clickEvent(evt);
    }

    /**
     * check is sent as the is_agree value, while login_type is always "0" here.
     */
    public static void trackLoginSuccess(int check) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "login";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        ext.put("is_agree", String.valueOf(check));
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackPermissionCancel() {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "cancel";
        evt.block_type = "window";
        evt.block_name = "登录权限弹窗";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackAgreement(int type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "agreement";
        evt.block_type = "window";
        evt.block_name = "登录权限弹窗";
        SimpleArrayMap<String, String> accountBean = new ArrayMap<>();
        accountBean.put("login_type", String.valueOf(type));
        evt.ext = accountBean;
        Util.clickEvent(evt);
    }

    public static void trackPrivacyAgree() {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "argee";
        evt.block_type = "window";
        evt.block_name = "登录权限弹窗";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", "0");
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackPrivacy(int type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "privacy";
        evt.block_type = "window";
        evt.block_name = "登录权限弹窗";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", String.valueOf(type));
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackLoginType(String type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "login";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", type);
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackLoginShow(int type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "show";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("login_type", String.valueOf(type));
        evt.ext = ext;
        Util.showEvent(evt);
    }

    public static void trackPasswordChangeShow(int type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "change_password";
        evt.page_name = "修改密码";
        evt.cli_res_type = "show";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", String.valueOf(type));
        evt.ext = ext;
        Util.showEvent(evt);
    }

    public static void trackPasswordChangeSuccess(int type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "change_password";
        evt.page_name = "修改密码";
        evt.cli_res_type = "change_success";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", String.valueOf(type));
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public static void trackThirdLogin(String type) {
        EventMapData evt = new EventMapData();
        evt.page_type = "login";
        evt.page_name = "登录页";
        evt.cli_res_type = "third_login";
        SimpleArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("bind_type", type);
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public LoginPresenter(Context context) {
        // Receives code-request results and turns them into either a countdown or an error on
        // smsView.
        this.smsListener = new LoginStatusListener() {
            public void onStart() {
                // Clears any code filled in earlier, so a value from a previous request is not
                // reused.
                LoginPresenter.this.smsView.fillCode("");
            }

            public void onResult(boolean success, int code, String message, int extra, int expired) {
                if ((code == 0) && success) {
                    // When extra is 1, the request counts as successful but no countdown starts
                    // and smsStartTime keeps its old value.
                    if (extra == 1) {
                        return;
                    }

                    smsStartTime = System.currentTimeMillis();
                    // For example, expired = 60 puts the deadline 60000 ms after now; a tick with
                    // 59500 ms left shows "59", and once under 1000 ms remain the tick reports -1
                    // to showCodeError and stops the timer.
                    countdownDeadline = SystemClock.uptimeMillis() + expired * 1000;
                    if (timer != null) {
                        // Stops any countdown from an earlier request so that two timers never
                        // drive the same view.
                        timer.cancel();
                    }
                    timer = new TimerThread(LoginPresenter.this);
                    timer.schedule(new Runnable() {
                        public void run() {
                            long left = countdownDeadline - SystemClock.uptimeMillis();
                            if (left < 1000L) {
                                smsView.showCodeError(-1);
                                if (timer != null) {
                                    timer.cancel();
                                }
                            } else {
                                long sec = left / 1000;
                                String countdown = String.valueOf(sec);
                                smsView.updateCountdown(true, false, countdown);
                            }

                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            // In phone mode, error 30023 is shown only through showCodeError and
                            // gets no toast; showCodeError runs for every failure.
                            if (!isPhoneMode() || (code != 30023)) {
                                APP.showToast(buildErrorMessage(code, message));
                            }

                            smsView.showCodeError(code);
                        }
                    });
                }
            }
        };
        // Shared by verifyAccountCode and changePassword; it shows the loading view while a
        // request runs and moves the view to the next step on success.
        this.passwordChangeListener = new SmsCodeListener() {
            public void onStart() {
                LoginPresenter.this.loadingView.show(APP.getString(R.string.progressing));
            }

            public void onResult(boolean success, int code, String message) {
                // Hidden directly on the thread that delivers the result, while the view update
                // below is posted to the main handler.
                LoginPresenter.this.loadingView.hide();
                handler.post(new Runnable() {
                    public void run() {
                        if (success) {
                            LoginPresenter.this.view.onNextStep(true);
                        } else {
                            APP.showToast(buildErrorMessage(code, message));
                        }

                    }
                });
            }
        };
        this.context = context;
        // The listeners above read handler only when they run, so assigning it after them still
        // works as long as no result arrives before construction ends.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Replaces the server message for three codes and passes any other message through. -2 gives a
     * bind-phone or change-password failure text depending on bind mode, -1 gives a generic text,
     * and 30001 gives one of two texts depending on phone mode. For example, code 500 with "busy"
     * returns "busy".
     */
    private String buildErrorMessage(int code, String message) {
        if (code != -2) {
            if (code != -1) {
                if (code == 30001) {
                    if (isPhoneMode()) {
                        message = APP.getString(R.string.login_errno_30001);
                    } else {
                        message = APP.getString(R.string.login_errno_30001_1);
                    }
                }
            } else {
                message = APP.getString(R.string.login_errno__1);
            }
        } else if (isBindMode()) {
            message = APP.getString(R.string.login_bind_phone_fail_switch);
        } else {
            message = APP.getString(R.string.login_change_pwd_fail_switch);
        }

        return message;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Cancels pageController if one is set; it does not stop the countdown timer, which
     * cancelLogin does.
     */
    public void dispose() {
        if (pageController != null) {
            pageController.cancel();
        }
    }

    public boolean isSilentMode() {
        return ((loginFlags & FLAG_SILENT_MODE) == FLAG_SILENT_MODE);
    }

    public void setView(LoginView view) {
        this.view = view;
    }

    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * Calls register() on the WeChat helper and drops it, then stops any running countdown.
     */
    public void cancelLogin() {
        if (weixinLogin != null) {
            weixinLogin.register();
            weixinLogin = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public boolean isBindMode() {
        return ((loginFlags & FLAG_BIND_MODE) == FLAG_BIND_MODE);
    }

    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    /**
     * Calls within 200 ms of the previous click are dropped; each accepted call creates a new
     * SmsCodeRequest that reports to smsListener.
     */
    public void sendSmsCode(String phone, final int type, boolean old, boolean silent) {
        if (Util.inQuickClick(200L)) {
            return;
        }

        this.phone = phone;
        this.smsLoginManager = new SmsCodeRequest();
        this.smsLoginManager.setListener(smsListener);
        this.smsLoginManager.sendCode(phone, type, old, silent);
    }

    /**
     * Fast login sends the password field, so setPassword must be called before using the
     * "fastLogin" point.
     */
    public void loginWithType(final LoginType type, String phone, String code, final String loginPoint) {
        if (Util.inQuickClick(200L)) {
            return;
        }

        this.phoneLoginManager = new PhoneLoginManager();
        this.phoneLoginManager.setMergeMe(true);
        if ("fastLogin".equals(loginPoint)) {
            this.phoneLoginManager.setFastLogin(true, password);
        }

        this.phoneLoginManager.setListener(netListener);
        this.phoneLoginManager.setAccountChangeCallback(accountChangeCallback);
        this.phoneLoginManager.login(type, phone, code, loginPoint);
    }

    /**
     * Checks the branches in order: a successful login with a user name in phone or verify mode,
     * then a successful login with a user name that is mergeable when the user has not agreed,
     * then any other success, then failure.
     */
    public LoginListener netListener = new LoginListener() {
        @Override
        public void onLoginResult(boolean success, final String from, final int code, final String message,
                String userName, boolean mergeable, boolean extraFlag) {
            loadingView.hide();
            if (success && !TextUtils.isEmpty(userName) && (isPhoneMode() || isVerifyMode())) {
                account = userName;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onSuccess(true, false);
                    }
                });
            } else if (success && !TextUtils.isEmpty(userName) && mergeable && !agreed) {
                account = userName;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.onSuccess(true, true);
                    }
                });
            } else if (success) {
                // Unlike the other branches, this call is not posted, so it runs on the thread
                // that delivers the result.
                view.onNextStep(true);
            } else {
                // A failure with code 0 produces no error callback at all; the loading view has
                // already been hidden above.
                if (code == 0) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside the posted runnable, so it reads the mode flags as they are
                        // when the runnable runs.
                        String errorMessage = buildErrorMessage(code, message);
                        view.onError(code, errorMessage, from);
                    }
                });
            }
        }

        @Override
        public void onRequestStart() {
            loadingView.show(APP.getString(R.string.loading));
        }
    };

    public boolean isPhoneMode() {
        return ((loginFlags & FLAG_PHONE_MODE) == FLAG_PHONE_MODE);
    }

    public String getPhone() {
        return phone;
    }

    public boolean isVerifyMode() {
        return ((loginFlags & FLAG_VERIFY_MODE) == FLAG_VERIFY_MODE);
    }

    /**
     * Uses the stored account field rather than a parameter, so setAccount or a successful login
     * must run first; useBindAccount is passed to setNeedVerify.
     */
    public void verifyAccountCode(String code, boolean useBindAccount) {
        if (Util.inQuickClick(200L)) {
            return;
        }

        pwdChanger = new AccountPWDChanger();
        pwdChanger.setNeedVerify(useBindAccount);
        pwdChanger.setListener(passwordChangeListener);
        pwdChanger.changePasswordByPcodeSid(this.account, code);
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Same as verifyAccountCode with useBindAccount set to false.
     */
    public void verifyCode(String code) {
        verifyAccountCode(code, false);
    }

    /**
     * The ThirdPartyLoginTask reports to whatever authListener was set before this call; a later
     * setAuthListener does not reach a task that is already running.
     */
    public void loginWithWeixin(String loginPoint) {
        if (Util.inQuickClick(200L)) {
            return;
        }

        trackThirdLogin(loginPoint);

        thirdPartyLogin = new ThirdPartyLoginTask();
        thirdPartyLogin.setListener(authListener);
        thirdPartyLogin.setAccountChangeCallback(accountChangeCallback);
        thirdPartyLogin.setMerged(true);

        // Kept in weixinLogin so that cancelLogin can call register() on it and drop it.
        weixinLogin = new AuthorHelper(thirdPartyLogin);
        weixinLogin.authorize(context, loginPoint);

        // The extra analytics event is sent only for the "weixin" login point, after authorization
        // has been started.
        if ("weixin".equals(loginPoint)) {
            try {
                JSONObject map = new JSONObject();
                map.put("login_method", "微信登录");
                AnalyticsTracker.track("loginButtonClick", map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the password using the old one; the result goes through passwordChangeListener like
     * code verification, so on success the view receives onNextStep(true).
     */
    public void changePassword(String oldPassword, String newPassword) {
        if (Util.inQuickClick(200L)) {
            return;
        }

        pwdChanger = new AccountPWDChanger();
        pwdChanger.setListener(passwordChangeListener);
        pwdChanger.changePasswordByOldPwd(oldPassword, newPassword);
    }

    /**
     * Replaces all flags at once; later calls to isPhoneMode, isBindMode, isVerifyMode and
     * isSilentMode read this value.
     */
    public void setLoginFlags(int loginFlags) {
        this.loginFlags = loginFlags;
    }

    /**
     * Read only by netListener, where it decides whether a mergeable login reports mergeBook =
     * true.
     */
    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }

    public void setSmsView(SmsView smsView) {
        this.smsView = smsView;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
