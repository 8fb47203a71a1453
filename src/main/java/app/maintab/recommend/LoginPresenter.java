/*
 * Drives a login fragment across the modes named by LauncherForType, sitting between the
 * LoginFragment view and an AuthLoginPresenter that does the account work. The constructor
 * registers this object as that presenter's auth, SMS, loading and login callbacks and subscribes
 * to the login-finish broadcast. onViewCreated reads the launch arguments into launcherBy,
 * launcherFor, phoneNum and userName, then picks the page to show. User actions reach submitLogin,
 * loginWithAccount or onPlatformClick, and results return through the callbacks, which show
 * toasts, open further fragments or, through onNextStep, send the login-finish broadcast;
 * onDestroy removes the receiver.
 */
package app.maintab.recommend;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.ui.OnUiPlatformClickListener;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.GetCodeFragment;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.account.AuthListener;
import zalverel.account.LoginHelper;
import zalverel.login.AuthLoginPresenter;
import zalverel.cloudnav.OnlineNavigator;
import analytics.EventTracker;
import zalverel.delayedrun.DelayedRunnableManager;
import app.util2.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most callbacks return early when isViewAttached is false, so a result that arrives after the
 * fragment is gone changes nothing.
 */
public class LoginPresenter extends FragmentPresenter<LoginFragment> implements AuthLoginPresenter.SmsView, AuthListener, AuthLoginPresenter.LoadingView, AuthLoginPresenter.LoginView
        , LoginBroadReceiver.LoginCallback {

    public LoginBroadReceiver loginReceiver;
    /**
     * Bound to the looper of the thread that builds the presenter, so the runnables posted in
     * onNextStep run on that thread.
     */
    public Handler handler = new Handler(Looper.myLooper());
    public AuthLoginPresenter loginManager;

    /**
     * Set by loginWithAccount; while true, handleBackPressed asks for confirmation instead of
     * letting back close the page.
     */
    public boolean verifyInProgress;

    /**
     * Holds the user name from the last submitLogin call, so onError can pass it on to a
     * verification or bind page that it opens.
     */
    public String pendingUserName = "";
    public String phoneNum;
    public String userName;

    public LauncherByType launcherBy;
    public LauncherForType launcherFor;

    public LoginPresenter(LoginFragment view) {
        super(view);

        // All four callback roles point back at this object, so whatever the auth presenter
        // reports ends up in the overrides below.
        loginManager = new AuthLoginPresenter(view.getActivity());

        loginManager.setAuthListener(this);
        loginManager.setSmsView(this);
        loginManager.setLoadingView(this);
        loginManager.setView(this);

        loginReceiver = new LoginBroadReceiver(LoginPresenter.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        // The priority is set for the ordered broadcast that onNextStep sends with this same
        // action; the registration is undone in onDestroy.
        filter.setPriority(3);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    /**
     * Reads the "data" argument as JSON and passes its loginFromBindPhone flag to the auth
     * presenter. A missing or unparsable value gives false; for example
     * {"loginFromBindPhone":true} gives true.
     */
    private void handleBindPhoneData(Bundle bundle) {


        if (loginManager != null && bundle != null) {

            String extraData = bundle.getString("data");
            boolean loginFromBindPhone = false;

            if (!StringUtils.isNullString(extraData)) {

                JSONObject json = null;

                try {

                    json = new JSONObject(extraData);
                    loginFromBindPhone = json.optBoolean
                            ("loginFromBindPhone", false);

                } catch (JSONException e) {

                    // Malformed JSON is only logged, and loginFromBindPhone stays false.
                    LOG.E("log", e.getMessage());
                }

            }

            // Runs even when "data" is absent, so the flag is reset to false rather than left at
            // an earlier value.
            loginManager.setLoginFromBindPhone(loginFromBindPhone);

        }
    }

    /**
     * When the activity's dialog is cancelled, the pending auth work in loginManager is disposed.
     */
    private void installDialogListener() {

        if (!isViewAttached()) {
            return;
        }

        ((ActivityBase)getView().getActivity()).setDialogListener(new APP.DialogListener() {

            @Override
            public void onCancel(Object userData) {

                loginManager.dispose();
            }
        }, null);
    }

    /**
     * Returns body.phone from a JSON response, or an empty string when the text is empty, has no
     * body object or does not parse. For example {"body":{"phone":"123"}} gives "123".
     */
    private String extractPhone(String responseString) {

        if (!TextUtils.isEmpty(responseString)) {

            try {

                JSONObject json = new JSONObject(responseString).optJSONObject("body");

                if (json != null) {

                    return json.optString("phone", "");
                }

            } catch (Throwable tr) {

                LOG.E("log", tr.getMessage());
            }
        }

        return "";
    }

    /**
     * Chooses the page for launcherFor. Login, password change and the binding modes also prefill
     * the phone field from the device, while the two verification modes do not.
     */
    private void updateViewState() {

        switch (launcherFor) {

            case LOGIN:

                getView().initPasswordLoginPage();
                getView().fillPhoneNumberFromDevice();

                break;

            case CHANGE_PWD:

                getView().initChangePasswordPage(phoneNum);
                getView().fillPhoneNumberFromDevice();

                break;

            case BIND_PHONE:
            case CHANGE_PHONE:

                getView().initBindPhoneView(false);
                getView().fillPhoneNumberFromDevice();

                EventTracker.trackBindAccountShow();
                break;

            case NEED_VERIFY:

                getView().showSecurityVerifyPage(phoneNum);
                break;

            case NEED_BIND:

                getView().showPhoneVerifyPage();
                break;

            default:

                getView().initPasswordLoginPage();
                getView().fillPhoneNumberFromDevice();
                break;

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These defaults apply when there are no arguments or when either enum argument is
        // missing.
        launcherBy = LauncherByType.Unknow;
        launcherFor = LauncherForType.LOGIN;

        Bundle bundle = getView().getArguments();

        if (bundle != null) {

            // Both lookups handle a missing key the same way; each value is cast to the enum
            // stored under its own key.
            Serializable serializableForType = bundle.getSerializable("LauncherBy");
            Serializable serializableByType = bundle.getSerializable("LauncherFor");

            launcherBy = (serializableForType == null ? LauncherByType.Unknow : (LauncherByType) serializableForType);
            launcherFor = (serializableByType == null ? LauncherForType.LOGIN : (LauncherForType) serializableByType);

            phoneNum = bundle.getString("LoginPhoneNum");
            userName = bundle.getString("LoginUserName");

            // Must run after the arguments are read and before the page is chosen, so the auth
            // presenter already knows whether this login came from phone binding.
            handleBindPhoneData(bundle);
        }

        updateViewState();
        installDialogListener();

        // Records when the login page was last shown.
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());

        // 统计打开登录
        HashMap<String, String> data = new HashMap<>();
        // The origin is sent as the enum's ordinal, so reordering LauncherByType changes the
        // values reported for existing origins.
        data.put("origin", String.valueOf(launcherBy.ordinal()));
        BEvent.event("launchLogin", data);
    }

    @Override
    public void onResume() {


    }

    /**
     * Closes this fragment with an animation; onResult closes it without one.
     */
    @Override
    public void onFinish(boolean success) {

        if (!isViewAttached()) {
            return;
        }

        getView().getCoverFragmentManager().finishFragmentWithAnimation((BaseFragment) getView());
    }

    @Override
    public void onAuthResult(boolean success, int type) {

        if (isViewAttached()) {
            getView().hideProgressDialog();
        }

        // 非手机号登陆成功后要转发消息并finish掉所有登录界面
        if (success) {

            // Only a successful result goes on to the finish broadcast; a failure just shows a
            // toast.
            onNextStep(success);

        } else {

            APP.showToast(R.string.authorize_failure);
        }
    }

    @Override
    public void onResult(boolean success) {

        if (!isViewAttached()) {
            return;
        }

        getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
    }

    /**
     * When the phone-binding flow succeeded, this fragment is finished first, then the
     * set-password page opens for the account held by loginManager.
     */
    @Override
    public void onSuccess(boolean success, boolean isBindPhoneOrigin) {

        if (!success || !isViewAttached()) {
            return;
        }

        if (isBindPhoneOrigin) {
            getView().finish();
        }

        getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstanceForPcode(loginManager.getAccount(), false, isBindPhoneOrigin));
    }


    /**
     * Finishing is split into two posted steps. The first asks LoginHelper how long to wait; the
     * second sends the broadcast after that delay. A delay of 0 sends it on the next loop with
     * needFinishAnimation true, while a delay of 300 waits 300 ms and sends false.
     */
    @Override
    public void onNextStep(final boolean loginSuccess) {

        if (!isViewAttached()) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                final int delay = LoginHelper.finishPendingLogin(loginSuccess);

                // The view is checked again after each post, because the fragment can be detached
                // before a queued runnable runs.
                if (!isViewAttached()) {
                    return;
                }

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (!isViewAttached()) {
                            return;
                        }

                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");

                        intent.putExtra("loginSuccess", loginSuccess);
                        intent.putExtra("needFinishAnimation", delay == 0);

                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delay);
            }

        });

        // Runs straight away, before either posted runnable, and only for a successful password
        // change.
        if (loginSuccess && launcherFor == LauncherForType.CHANGE_PWD) {
            AuthLoginPresenter.trackPasswordChangeSuccess(2);
        }
    }

    @Override
    public void onAuthFinish() {

    }

    @Override
    public void show(String msg) {

        if (!isViewAttached()) {
            return;
        }

        getView().showProgressDialog(msg);
    }

    @Override
    public void onAuthStart() {

        if (!isViewAttached()) {
            return;
        }

        getView().showProgressDialog(APP.getString(R.string.progressing));
    }

    @Override
    public void hide() {

        if (!isViewAttached()) {
            return;
        }

        getView().hideProgressDialog();
    }

    @Override
    public void onDestroy() {

        // The progress dialog is hidden before the base teardown while the view can still be
        // attached.
        hide();
        super.onDestroy();

        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    @Override
    public void onError(int errCode, final String errMsg, String resultJson) {

        Bundle bundle = new Bundle();

        // Some known codes only show a fixed toast. 30054 and 30055 open a new LoginFragment in
        // NEED_VERIFY or NEED_BIND mode, carrying the pending user name so that the new page's
        // submitLogin can send it as the phone number.
        switch (errCode) {

            case 20104:

                APP.showToast("验证码错误次数过多");

                break;

            case 20501:

                APP.showToast("手机号已被其他账号绑定");

                break;

            case 20508:
                
                APP.showToast("已被其他账号绑定");

                break;

            case 30054: // 安全校验

                bundle.putSerializable("LauncherFor", LauncherForType.NEED_VERIFY);
                bundle.putString("LoginUserName", pendingUserName);

                // The phone number from the response body is added only when present; without it
                // the verify page gets a null phoneNum.
                String phone = extractPhone(resultJson);

                if (!TextUtils.isEmpty(phone)) {
                    bundle.putString("LoginPhoneNum", phone);
                }

                LoginFragment fragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(fragment);
                break;

            case 30055:

                bundle.putSerializable("LauncherFor", LauncherForType.NEED_BIND);
                bundle.putString("LoginUserName", pendingUserName);

                LoginFragment loginFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFragment);
                break;

            default:

                // errMsg decides only whether a toast appears; the toast shows a fixed text, not
                // errMsg.
                if (!TextUtils.isEmpty(errMsg)) {

                    APP.showToast("登录失败，请重试");
                }

                break;
        }
    }

    public void onPlatformClick(OnUiPlatformClickListener.Platform platform) {

        switch (platform) {

            case weixin:

                loginManager.loginWithWeixin("weixin");
                break;

            case qq:

                loginManager.loginWithWeixin("qq");
                break;

            case sina:

                // The named delayed group is run first so that its deferred tasks have completed
                // before the "weibo" login starts.
                DelayedRunnableManager.getInstance().runGroup("group_id_weibo_sdk_init");
                loginManager.loginWithWeixin("weibo");

                break;

            default:
                break;
        }
    }

    /**
     * Apart from the login mode, launcherFor replaces the caller's type and some modes set login
     * flags. In both verification modes the phone number argument is replaced by the userName read
     * from the launch arguments, which onError filled from pendingUserName.
     */
    public void submitLogin(LoginType type, String userName, String password, String phoneNumber) {

        pendingUserName = userName;

        if (launcherFor == LauncherForType.CHANGE_PWD) {

            loginManager.setLoginFlags(2);
            type = LoginType.ChangePwd;
        }
        else if (launcherFor == LauncherForType.BIND_PHONE) {

            loginManager.setLoginFlags(4);
            type = LoginType.BundPhone;
        }
        else if (launcherFor == LauncherForType.CHANGE_PHONE) {

            loginManager.setLoginFlags(16);
            type = LoginType.ChangePhone;
        }
        else if (launcherFor == LauncherForType.NEED_VERIFY) {

            // Unlike NEED_BIND, this branch sets no login flags.
            type = LoginType.NeedVerify;
            phoneNumber = this.userName;

            EventMapData data = new EventMapData();

            data.page_type = "account_code";
            data.page_name = "验证码校验账号";
            data.cli_res_type = "confirm";

            Util.clickEvent(data);
        }
        else if (launcherFor == LauncherForType.NEED_BIND) {

            type = LoginType.NeedBindPhone;
            phoneNumber = this.userName;

            loginManager.setLoginFlags(4);

            EventMapData data = new EventMapData();

            data.page_type = "account_phone";
            data.page_name = "手机号校验账号";
            data.cli_res_type = "confirm";

            Util.clickEvent(data);
        }

        loginManager.loginWithType(type, userName, password, phoneNumber);
    }

    public void openUserAgreement() {
        OnlineNavigator.openUrl(URL.URL_AGREEMENT);
    }

    public void openPrivacyPolicy() {
        OnlineNavigator.openUrl(URL.URL_PRIVACY);
    }

    public void openUnbindPage() {

        OnlineNavigator.openUrl(URL.URL_UNBIND_PAGE);

        EventMapData data = new EventMapData();

        data.page_type = "account_code";
        data.page_name = "验证码校验账号";
        data.cli_res_type = "change";

        Util.clickEvent(data);
    }

    public void goBack() {

        getView().getActivity().onBackPressed();
    }

    /**
     * Marks verification as in progress before the SMS request so that a back press from here on
     * asks before leaving.
     */
    public void loginWithAccount(String account, int restrict, boolean showHelp) {

        verifyInProgress = true;

        if (launcherFor == LauncherForType.CHANGE_PWD) {

            loginManager.setLoginFlags(2);
        }

        loginManager.sendSmsCode(account, restrict, showHelp, false);
    }

    /**
     * Shows the agreement prompt as a dialog whose button clicks go to listener. The inflated
     * layout's root must be a TextView, because it is cast directly.
     */
    public void showAgreementDialog(IDefaultFooterListener listener) {

        if (!isViewAttached()) {
            return;
        }

        TextView textView = (TextView)(View.inflate(getView().getActivity(), R.layout.dialog_agreement_privacy_policy, null));

        FrameLayout.LayoutParams layoutParams;

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Gives the text 24 dp margins on the left, right and top inside the dialog.
        layoutParams.leftMargin = Util.dipToPixel2(24);
        layoutParams.rightMargin = Util.dipToPixel2(24);
        layoutParams.topMargin = Util.dipToPixel2(24);

        textView.setLayoutParams(layoutParams);
        textView.setText("根据相关政策要求，需要阅读并同意“用户协议和隐私策略”后才能进行登录操作。");

        AlertDialogController mAlertController = new AlertDialogController();

        mAlertController.showDialog(getView().getActivity(), textView, "", R.array.alert_login_agreement, true, false);
        mAlertController.setListenerResult(listener);
    }

    public void openGetCode(String phones, int restrict, boolean noCountry) {

        // The stored userName and launcherFor go with the phone list so that the code page
        // continues in the same mode.
        getView().getCoverFragmentManager().startFragment(GetCodeFragment.newInstance(phones, userName, launcherFor, restrict, noCountry, true));
    }

    public void openForgetPassword() {

        if (getView() == null) {
            return;
        }

        LoginForgetpwdFragment loginForgetpwdFragment = new LoginForgetpwdFragment();

        Bundle bundle = new Bundle();

        bundle.putString("mLoginUsrName", userName);
        bundle.putSerializable("mLauncherForType", launcherFor);

        loginForgetpwdFragment.setArguments(bundle);

        // Opened with request code 1, so its result comes back to this fragment.
        getView().getCoverFragmentManager().startFragmentForResult(loginForgetpwdFragment, 1);
    }

    /**
     * Returns true when back is taken over by the exit-confirmation dialog. Otherwise the pending
     * login is finished as failed and false lets the normal back handling go on.
     */
    public boolean handleBackPressed() {

        if (verifyInProgress && isViewAttached() && getView().getActivity() instanceof ActivityBase) {

            ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {

                @Override
                public void onEvent(int msgWhat, Object data) {

                    // 11: the exit button of the dialog
                    boolean shouldExit = msgWhat == 11;

                    if (shouldExit && isViewAttached()) {

                        getView().finish();

                        // The pending login is finished as failed only after the page has been
                        // closed.
                        LoginHelper.finishPendingLogin(false);
                    }
                }

            }, null);

            final int msgID = 3103;

            // The activity's handler builds the dialog from what, the button array in arg1 and the
            // title and message in obj.
            Message msg = new Message();
            String[] param = new String[2];

            param[0] = "登录提醒";
            param[1] = "未完成验证，是否退出";

            msg.what = msgID;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = param;

            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            return true;

        }

        LoginHelper.finishPendingLogin(false);
        return false;
    }

    @Override
    public void fillCode(String code) {
        // Fills an SMS code delivered through the SMS callback into the view; unlike most
        // callbacks, it does not check isViewAttached.
        getView().fillSmsCode(code);
    }

    public void checkVerifyCode(String pcode, String account) {
        // Sends the entered code and account through the auth presenter's changePassword call.
        loginManager.changePassword(pcode, account);
    }

    @Override
    public void updateCountdown(boolean available, boolean retryOrCancel, String hintStr) {

        if (!isViewAttached()) {
            return;
        }

        getView().setPcodeState(available, retryOrCancel, hintStr);
    }

    @Override
    public void showCodeError(int errorCode) {

        // On a code error the code input is shown again; the error code itself is not used.
        if (isViewAttached()) {
            getView().showPcodeInput();
        }
    }
}
