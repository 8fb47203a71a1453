/*
 * Drives a one-tap phone-number login through the UMVerify SDK, with a custom login panel and a
 * WeChat option. init must run first: it stores the context, registers token and UI-click
 * listeners, configures the auth page, requests a token, and then builds a LoginPresenter that
 * reports back through the callbacks here. Token results are parsed into QuickLoginBean and passed
 * to the registered LoginCallback, and startFastLogin sends a token on to the presenter. Success
 * paths reset state, close the page and broadcast a login-finished intent after the delay
 * LoginHelper returns. One shared instance keeps the callback and privacy-checkbox flag between
 * calls.
 */
package zalverel.fastlogin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterViewConfig;
import com.umeng.umverify.view.UMAuthUIConfig;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.QuickLoginBean;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.localstore.FastLoginPrefs;
import app.ui.anim.PayResultHandler;
import analytics.AnalyticsTracker;
import zalverel.account.AuthListener;
import zalverel.account.LoginHelper;
import zalverel.account2.LoginPresenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the presenter's listener and view interfaces lets LoginPresenter call back into
 * this same shared instance.
 */
public class FastLoginManager implements AuthListener, LoginPresenter.LoginView, LoginPresenter.LoadingView {
    /**
     * Passed to setAuthSDKInfo before any token is requested.
     */
    public static final String AUTH_SDK_INFO = "YOUR_UMVERIFY_AUTH_SDK_INFO";
    /**
     * Null until init; startFastLogin checks for that, but the panel's WeChat click handler calls
     * it directly.
     */
    public LoginPresenter loginManager;
    public Context context;
    public UMVerifyHelper verifyHelper;
    /**
     * Set only from UI click events with code 700003; the WeChat text refuses to log in while it
     * is false, and resetLoginState clears it.
     */
    public boolean privacyChecked;
    /**
     * Cleared by resetLoginState, so SDK results that arrive after a reset hit the null checks and
     * are dropped.
     */
    public LoginCallback loginCallback;
    /**
     * Built with the looper of the thread that loads the class, because the static instance below
     * is created at class load.
     */
    public Handler mainHandler = new Handler(Looper.myLooper());
    public UMTokenResultListener tokenResultListener;
    /**
     * Created eagerly; getInstance always returns this object.
     */
    public static FastLoginManager instance = new FastLoginManager();

    /**
     * onLoginResult can receive null: from the tv_order button, from error 30233, or when the
     * token JSON does not parse.
     */
    public interface LoginCallback {
        void onLoginResult(QuickLoginBean quickLoginBean);

        void onLoginCancelled();
    }

    /**
     * The presenter's auth-start, show and hide hooks are no-ops here; the SDK loading view is
     * hidden in onError, onSuccess and onNextStep instead.
     */
    @Override
    public void onAuthStart() {
    }

    @Override
    public void show(String msg) {
    }

    @Override
    public void hide() {
    }

    /**
     * Resolves the string through APP resources; if anything throws, it is logged and no toast
     * appears.
     */
    private  void toastResource(int resourceId) {
        try {
            showToast(APP.getResources().getString(resourceId));
        } catch (Throwable th2) {
            LOG.e(th2);
        }

    }

    /**
     * Removing the earlier XML and view configs first stops repeated init calls from stacking
     * panels. The custom panel from createLoginView is registered as content_view with root id 0.
     * Both this and createLoginView read context, so it must already be set.
     */
    private void configAuthUi() {
        verifyHelper.removeAuthRegisterXmlConfig();
        verifyHelper.removeAuthRegisterViewConfig();
        verifyHelper.addAuthRegistViewConfig(
                "content_view",
                new UMAuthRegisterViewConfig.Builder().setView(createLoginView()).setRootViewId(0).build()
        );
        int privacyTextSize = 12;
        verifyHelper.setAuthUIConfig(new UMAuthUIConfig.Builder()
                .setNavHidden(true)
                .setStatusBarHidden(true)
                .setLightColor(true)
                .setWebNavColor(context.getResources().getColor(R.color.zz_black_50_percent_transparent))
                .setWebNavReturnImgPath(context.getResources().getResourceName(R.drawable.ic_nac_close))
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setNumberColor(context.getResources().getColor(R.color.black))
                .setNumberSize(20)
                .setDialogBottom(true)
                .setNumFieldOffsetY_B(200)
                .setLogBtnText(Util.isLianYue()?"同意协议并一键登录":"一键登录")
                .setLogBtnTextColor(Util.isLianYue()?context.getResources().getColor(R.color.color_FF185087):
                        context.getResources().getColor(R.color.white))
                .setLogBtnTextSize(16)
                .setLogBtnMarginLeftAndRight(25)
                .setLogBtnBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_fast_login))
                .setLogBtnOffsetY_B(110)
                .setLogBtnHeight(89)
                .setSwitchAccHidden(true)
                .setDialogWidth(Util.pixelTodip(DeviceInfor.DisplayWidth()))
                .setDialogHeight(Util.pixelTodip((float) (DeviceInfor.DisplayHeight() * 0.95)))
                .setPageBackgroundPath("bg_fast_dialog")
                .setCheckboxHidden(false)
                .setCheckedImgDrawable(context.getDrawable(R.drawable.switch_read_history_selector))
                .setPrivacyBefore("我已阅读并同意")
                .setAppPrivacyOne("用户协议", URL.URL_AGREEMENT)
                .setAppPrivacyTwo("隐私协议", URL.URL_PRIVACY)
                .setAppPrivacyColor(Color.parseColor("#59181A22"), context.getResources().getColor(R.color.colorAccent))
                .setPrivacyOffsetY_B(20)
                .setPrivacyTextSize(privacyTextSize)
                .setProtocolGravity(Gravity.LEFT)
                .setProtocolLayoutGravity(Gravity.LEFT)
                .setPrivacyMargin(25)
                .setAuthPageActOut("push_bottom_in", "push_bottom_out")
                .setAuthPageActIn("push_bottom_in", "push_bottom_out")
                .create());
    }

    /**
     * Success and failure token JSON both come here and are handled on the application handler. A
     * parse failure is swallowed, so the callback still gets a null bean. Tracking happens only
     * after the callback is called, and only when both the callback and the bean are non-null.
     * Codes are compared as strings.
     */
    private void handleLoginResult(String tokenJson){
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                QuickLoginBean loginBean = null;
                try {
                    loginBean = JSON.parseObject(tokenJson, QuickLoginBean.class);
                } catch (Exception e) {
                }
                if(loginCallback != null){
                    loginCallback.onLoginResult(loginBean);
                    if(loginBean != null){
                        if("700001".equals(loginBean.getCode())){
                            LoginPresenter.trackThirdLogin("other");
                        }else if("600000".equals(loginBean.getCode())){
                            LoginPresenter.trackThirdLogin("onekey");
                        }else if("600001".equals(loginBean.getCode())){
                            LoginPresenter.trackLoginShow(2);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("login_method", "一键登录");
                                AnalyticsTracker.track("loginButtonClick", jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Order matters: context is stored before configAuthUi builds views from it, and getLoginToken
     * runs last so the UI config is in place, with a 3000 timeout.
     */
    private void initVerifyHelper(final Context context){
        this.context = context;
        tokenResultListener = new UMTokenResultListener(){
            @Override
            public void onTokenSuccess(String s) {
                FastLoginManager.this.handleLoginResult(s);
            }

            @Override
            public void onTokenFailed(String s) {
                FastLoginManager.this.handleLoginResult(s);
            }
        };
        verifyHelper = UMVerifyHelper.getInstance(context, tokenResultListener);
        verifyHelper.setAuthSDKInfo(AUTH_SDK_INFO);
        verifyHelper.setAuthListener(tokenResultListener);
        verifyHelper.setUIClickListener(new UMAuthUIControlClickListener() {
            @Override
            public void onClick(final String code, final Context context, final String jsonString) {
                try {
                    // Only click code 700003 carries the checkbox state in its JSON; other codes
                    // are ignored, and malformed JSON is only logged.
                    if("700003".equals(code)){
                        JSONObject jsonObject = new JSONObject(jsonString);
                        privacyChecked = jsonObject.getBoolean("isChecked");
                    }
                } catch (JSONException e) {
                    LOG.E("log",e.getMessage());
                }
            }
        });
        verifyHelper.setLoggerEnable(false);
        this.configAuthUi();
        verifyHelper.getLoginToken(FastLoginManager.this.context, 3000);
    }
    public static FastLoginManager getInstance(){
        return instance;
    }


    /**
     * Builds a row aligned to the parent's bottom, 80 dp up, with 70 dp side padding and a centred
     * 32 dp icon. Its click calls loginWithWeixin without reading privacyChecked.
     */
    private View buildWeixinLoginView(){
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        parentParams.bottomMargin = Util.dipToPixel2(80);
        relativeLayout.setLayoutParams(parentParams);
        relativeLayout.setPadding(Util.dipToPixel2(70),0,Util.dipToPixel2(70),0);
        ImageView weixinImg = new ImageView(context);
        RelativeLayout.LayoutParams weixinParams = new RelativeLayout.LayoutParams(Util.dipToPixel2(32), Util.dipToPixel2(32));
        weixinImg.setLayoutParams(weixinParams);
        weixinImg.setBackgroundResource(R.drawable.img_login_weixin_selector);
        // The rule still takes effect after setLayoutParams, because the view holds this same
        // params object.
        weixinParams.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        weixinImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FastLoginManager.this.loginManager.loginWithWeixin("weixin");
            }
        });
        relativeLayout.addView(weixinImg);
        return relativeLayout;
    }

    /**
     * Clears the callback and privacy flag, closes the SDK page and cancels any presenter login.
     * verifyHelper is used without a check, so init must have run.
     */
    public void resetLoginState() {
        loginCallback = null;
        privacyChecked = false;
        verifyHelper.quitLoginPage();
        if (loginManager != null) {
            loginManager.cancelLogin();
        }
    }

    /**
     * Shows the toast directly on the main thread, otherwise posts it to mainHandler; with no
     * handler the message is dropped.
     */
    private void showToast(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PayResultHandler.showToast(msg);
        } else if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    PayResultHandler.showToast(msg);
                }
            });
        }
    }

    /**
     * Hides the SDK loading view first. Codes 20104, 20501, 20508 and 20901 each show their own
     * fixed text, 30231, 30232 and 30234 show nothing, and 30233 passes null to the callback. Any
     * other code shows a generic retry message, but only when errorMessage is non-empty.
     */
    @Override
    public void onError(int errorCode, String errorMessage, String s1) {
        verifyHelper.hideLoginLoading();
        switch (errorCode){
            case 20104:
                showToast("验证码错误次数过多");
                break;
            case 20501:
                showToast("手机号已被其他账号绑定");
                break;
            case 20508:
                showToast("已被其他账号绑定");
                break;
            case 20901:
                showToast("登录失败，请稍后再试");
                break;
            case 30231:
            case 30232:
            case 30234:
                // do nothing
                break;
            case 30233:
                if(loginCallback != null){
                    loginCallback.onLoginResult(null);
                }
                break;
            default:
                if(!TextUtils.isEmpty(errorMessage)){
                    showToast("登录失败，请重试");
                }
                break;
        }
    }

    /**
     * Sets the SDK verify id as the presenter's password, then logs in as LoginType.Phone with the
     * token, package name and a "fastLogin" tag; before init this does nothing.
     */
    public void startFastLogin(String token){
        if(loginManager != null){
            loginManager.setPassword(verifyHelper.getVerifyId(context));
            loginManager.loginWithType(LoginType.Phone, token, APP.getPackageName(), "fastLogin");
        }
    }

    public void setLoginCallback(LoginCallback loginCallback){
        this.loginCallback = loginCallback;
    }

    /**
     * Safe to call before init, unlike the other methods that use verifyHelper.
     */
    public void hideLoading() {
        if(verifyHelper != null){
            verifyHelper.hideLoginLoading();
        }
    }

    @Override
    public void onSuccess(boolean hasLogin, boolean needToken) {
        verifyHelper.hideLoginLoading();
    }

    @Override
    public void onAuthFinish() {

    }

    /**
     * Success resets state before notifying; failure only shows a toast and leaves the page and
     * callback in place.
     */
    @Override
    public void onAuthResult(boolean success, int type) {
        if (success) {
            resetLoginState();
            notifyLoginFinished(success);
            return;
        }
        toastResource(R.string.authorize_failure);
    }

    /**
     * Resets whether or not the step succeeded, then runs the same two-stage post as
     * notifyLoginFinished with the given result.
     */
    @Override
    public void onNextStep(boolean success) {
        verifyHelper.hideLoginLoading();
        resetLoginState();
        mainHandler.post(new Runnable() {
            public void run() {
                // The returned delay feeds postDelayed in milliseconds; 0 sets needFinishAnimation
                // true, while 300 sends the broadcast 300 ms later with it false.
                final int delaytime = LoginHelper.finishPendingLogin(success);
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", success);
                        intent.putExtra("needFinishAnimation", delaytime == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delaytime);
            }
        });
    }

    /**
     * The verify helper goes first so this.context is set before the presenter is built from it.
     * The token request has therefore started before loginManager exists.
     */
    public void init(Context context) {
        initVerifyHelper(context);
        // 初始化调登录接口
        loginManager = new LoginPresenter(this.context);
        loginManager.setAuthListener(this);
        loginManager.setView(this);
        loginManager.setLoadingView(this);
    }

    /**
     * finishPendingLogin runs on mainHandler's looper. The ordered broadcast follows after the
     * delay it returns, carrying the result and whether a finish animation is needed.
     */
    public void notifyLoginFinished(final boolean success) {
        mainHandler.post(new Runnable() {
            public void run() {
                final int delaytime = LoginHelper.finishPendingLogin(success);
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", success);
                        intent.putExtra("needFinishAnimation", delaytime == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delaytime);
            }
        });
    }

    /**
     * Inflates the panel and wires its controls. ll_empty cancels and resets, tv_order reports a
     * null result, and tv_weixin starts a WeChat login gated on privacyChecked. The "last used"
     * markers come from FastLoginPrefs keys login, fast_login and three_login, each defaulting to
     * false.
     */
    public View createLoginView(){
        View loginView = LayoutInflater.from(context).inflate(R.layout.account_fast_login, null);
        View llEmpty = loginView.findViewById(R.id.ll_empty);
        TextView weixinTextView = loginView.findViewById(R.id.tv_weixin);
        View tvlogin = loginView.findViewById(R.id.tv_order);
        View tvLoginLast = loginView.findViewById(R.id.tv_tv_order_last);
        View tvButtonLast = loginView.findViewById(R.id.tv_button_last);
        View tvWeixinLast = loginView.findViewById(R.id.tv_weixin_last);
        llEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loginCallback != null) {
                    loginCallback.onLoginCancelled();
                }
                // The callback is notified before the reset because resetLoginState nulls it.
                resetLoginState();
            }
        });
        tvlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginCallback != null){
                    // Reports null without closing the page or resetting state.
                    loginCallback.onLoginResult(null);
                }
            }
        });
        weixinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!privacyChecked){
                    toastResource(R.string.need_agree_privacy_agreement);
                    return;
                }
                loginManager.loginWithWeixin("weixin");
            }
        });
        boolean loginLast = FastLoginPrefs.getInstance().getBoolean("login", false);
        boolean fastLoginLast = FastLoginPrefs.getInstance().getBoolean("fast_login", false);
        boolean weixinLast = FastLoginPrefs.getInstance().getBoolean("three_login", false);
        // INVISIBLE rather than GONE keeps each marker's space, so the layout does not shift.
        tvLoginLast.setVisibility(loginLast ? View.VISIBLE : View.INVISIBLE);
        tvButtonLast.setVisibility(fastLoginLast ?View.VISIBLE : View.INVISIBLE);
        tvWeixinLast.setVisibility(weixinLast ?View.VISIBLE : View.INVISIBLE);
        return loginView;
    }
}
