/*
 * Drives a verification-code screen. It builds a LoginPresenter tied to the fragment and relays
 * that presenter's progress, countdown, code and error callbacks to the view. Before asking it to
 * send a code or log in, it turns the caller's LauncherForType into a login type and a flag. A
 * LoginBroadReceiver registered in the constructor uses this presenter as its callback, and
 * onDestroy unregisters it and cancels the login. Phones that fail with error 30023 are remembered
 * so that doLogin later switches them to phone login. After a login, onNextStep sends a result
 * broadcast, delayed by the value that finishPendingLogin returns.
 */
package app.maintab.recommend;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.GetCodeFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

import org.json.JSONObject;

import zalverel.account.LoginHelper;
import zalverel.account2.LoginPresenter;

/**
 * 验证码Presenter
 */
public class BindPhoneCodePresenter extends FragmentPresenter<GetCodeFragment> implements LoginPresenter.SmsView
    , LoginPresenter.LoginView
    , LoginBroadReceiver.LoginCallback, LoginPresenter.LoadingView {

    /**
     * Registered in the constructor for the login-finish action at priority 3, which is higher
     * than the 2 that ForgotPwdPresenter uses, and unregistered in onDestroy.
     */
    public LoginBroadReceiver loginReceiver;

    /**
     * Set only through setLoginState. showCodeError uses it both as the entry it records and as
     * the number it resends to.
     */
    public String phoneNumber; //为登录而填写的手机号码
    /**
     * While this is false, confirmExit shows an exit prompt instead of ending the pending login at
     * once.
     */
    public boolean verifyCompleted;
    public String loginUserName = ""; //登录账号
    /**
     * Delay before the result broadcast in onNextStep. A value of 0 also makes needFinishAnimation
     * true. It keeps its previous value whenever changePwd is true.
     */
    public int sendDelay;
    /**
     * Copied from the isMale argument of requestCode. When true, onNextStep skips
     * finishPendingLogin and broadcasts the change-password action, and onSuccess passes it to the
     * set-password page.
     */
    public boolean changePwd;
    /**
     * Bound to the looper of the thread that builds the presenter, so the runnables from
     * onNextStep run on that thread.
     */
    public Handler handler = new Handler(Looper.myLooper());
    /**
     * Created on the first 30023 error. Null means no phone has been flagged, which doLogin checks
     * before calling contains.
     */
    public ArrayList<String> unregisteredPhones; //未注册的手机号列表

    public LoginPresenter loginManager; //登录管理者

    public BindPhoneCodePresenter(GetCodeFragment view) {
        super(view);
        // The same object is registered as the loading, SMS and login view, so progress, code and
        // result callbacks all arrive in this class.
        this.loginManager = new LoginPresenter(view.getActivity());
        this.loginManager.setLoadingView(this);
        this.loginManager.setSmsView(this);
        this.loginManager.setView(this);

        //注册接收App状态的BroadCast
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        intentFilter.setPriority(3);
        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
    }

    /**
     * 请求验证码
     * @param phoneNumber
     */
    public void requestCode(String phoneNumber, int dialCode, boolean isMale, LauncherForType type) {
        // The isMale argument is kept as changePwd and also forwarded to sendSmsCode. The phone
        // number is not stored here.
        this.changePwd = isMale;

        //传入一次性验证码功能flag
        if (type == LauncherForType.CHANGE_PWD) {
            loginManager.setLoginFlags(2);
        } else if (type == LauncherForType.CHANGE_PHONE) {
            loginManager.setLoginFlags(16);
        }
        loginManager.sendSmsCode(phoneNumber, dialCode, isMale, loginManager.isSilentMode());
    }

    /**
     * 显示Progress框
     *
     * @param sms
     */
    @Override
    public void show(String sms) {
        if (isViewAttached()) {
            getView().showProgressDialog(sms);
        }
    }

    /**
     * 设置登录状态,用于判断退出弹出框
     * @param verifyCompleted
     * @param phoneNum
     */
    public void setLoginState(boolean verifyCompleted, String phoneNum) {
        // verifyCompleted controls confirmExit, and phoneNum becomes the number that showCodeError
        // records and resends to.
        this.verifyCompleted = verifyCompleted;
        this.phoneNumber = phoneNum;
    }

    /**
     * 隐藏Progress框
     */
    @Override
    public void hide() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    /**
     * 登录成功,继续登录逻辑或设置新密码
     *
     * @param isNotPwd
     * @param isNotSyncUserID
     */
    @Override
    public void onSuccess(boolean isNotPwd, boolean isNotSyncUserID) {
        // Acts only when isNotPwd is true: the code screen closes and a set-password page opens
        // for the account, carrying changePwd and isNotSyncUserID. Otherwise nothing happens.
        if (isNotPwd && isViewAttached()) {
            getView().finish();
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstanceForPcode(loginManager.getAccount(), changePwd, isNotSyncUserID));
        }
    }

    /**
     * 显示错误框
     *
     * @param status
     * @param content
     * @param message
     */
    @Override
    public void onError(int status, String content, String message) {
        // Statuses 30055 and 30054 reopen LoginFragment with NEED_BIND or NEED_VERIFY and the
        // loginUserName saved by startLogin. Four other statuses only show a toast.
        Bundle bundle = new Bundle();
        switch (status) {
            case 30055:
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_BIND);
                bundle.putString("LoginUserName", loginUserName);
                LoginFragment loginFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFragment);
                break;
            case 30054:
                bundle.putSerializable("LauncherFor", LauncherForType.NEED_VERIFY);
                bundle.putString("LoginUserName", loginUserName);
                // For 30054 the phone is read from body.phone in the JSON message. An empty result
                // leaves LoginPhoneNum out of the bundle.
                String errorPhone = parsePhone(message);
                if (!TextUtils.isEmpty(errorPhone)) {
                    bundle.putString("LoginPhoneNum", errorPhone);
                }
                loginFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFragment);
                break;
            case 20901:
                APP.showToast("绑定失败，请重试");
                break;
            case 20501:
                APP.showToast("手机号已被其他账号绑定");
                break;
            case 20508:
                APP.showToast("已被其他账号绑定");
                break;
            case 20104:
                APP.showToast("验证码错误次数过多");
                break;
            default:
                // An unknown status with empty or null content shows nothing. With content, a
                // generic failure toast appears and the code input is cleared.
                if (!TextUtils.isEmpty(content)) {
                    APP.showToast("绑定失败");
                    if (isViewAttached()) {
                        getView().clearCodeInput();
                    }
                }
                break;
        }

    }

    /**
     * 处理验证码请求错误
     *
     * @param errorCode
     */
    @Override
    public void showCodeError(int errorCode) {
        // Error 30023 records phoneNumber as unregistered and asks the activity for a dialog. Any
        // other code returns the view to its resend state.
        if (errorCode == 30023) {
            if (unregisteredPhones == null) {
                unregisteredPhones = new ArrayList<>();
            }
            // The contains check keeps out duplicates, so repeated 30023 errors for one number add
            // it only once.
            if (!unregisteredPhones.contains(phoneNumber)) {
                unregisteredPhones.add(phoneNumber);
            }
            if (getView().getActivity() instanceof ActivityBase) {
                ((ActivityBase) (getView().getActivity())).setDialogEventListener(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichButton, Object data) {
                        // Button 11 resends to phoneNumber with dial code 0 and false as the third
                        // argument. Any other button puts the view back in its resend state.
                        if (whichButton == 11) {
                            //点击重发
                            loginManager.sendSmsCode(phoneNumber, 0, false, loginManager.isSilentMode());
                        } else {
                            if (isViewAttached()) {
                                getView().showResendState();
                            }
                        }
                    }
                }, null);
                // The listener is installed before the message goes out. The message asks the
                // activity's handler for a dialog: what is 3103, arg1 is the button array
                // resource, and obj holds the title and tip strings.
                Message msg = new Message();
                String[] btn = new String[] { APP.getString(R.string.phone_number_not_register), APP.getString(R.string.phone_number_not_register_tip) };
                msg.what = 3103;
                msg.arg1 = R.array.alert_btn_d;
                msg.arg2 = 0;
                msg.obj = btn;
                ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            }
        } else {
            if (isViewAttached()) {
                getView().showResendState();
            }
        }
    }

    /**
     * 登录
     *
     * @param loginType
     * @param phoneNum  手机号
     * @param code      验证码
     * @param pwd       密码
     */
    public void startLogin(LoginType loginType, String username, String phoneNum, String code, String pwd, LauncherForType type) {
        // Kept so that onError can pass the name on to LoginFragment.
        loginUserName = username;
        // Each listed LauncherForType picks its own login type and, except NEED_VERIFY, a flag.
        // Unmatched types keep the given loginType and the last flag.
        LoginType loginType1 = loginType;
        if (type == LauncherForType.CHANGE_PWD) {
            loginType1 = LoginType.ChangePwd;
            loginManager.setLoginFlags(2);
        } else if (type == LauncherForType.BIND_PHONE) {
            loginType1 = LoginType.BundPhone;
            loginManager.setLoginFlags(4);
        } else if (type == LauncherForType.CHANGE_PHONE) {
            loginType1 = LoginType.ChangePhone;
            loginManager.setLoginFlags(16);
        } else if (type == LauncherForType.NEED_VERIFY) {
            loginType1 = LoginType.NeedVerify;
            // NEED_VERIFY logs a click event and sends pwd in place of code, without changing the
            // flag.
            EventMapData data = new EventMapData();
            data.page_type = "account_code";
            data.page_name = "验证码校验账号";
            data.cli_res_type = "confirm";
            Util.clickEvent(data);
            code = pwd;
        } else  if (type == LauncherForType.NEED_BIND){
            // NEED_BIND sets flag 4 like BIND_PHONE and also sends pwd as the code.
            loginType1 = LoginType.NeedBindPhone;
            loginManager.setLoginFlags(4);
            EventMapData data = new EventMapData();
            data.page_type = "account_phone";
            data.page_name = "手机号校验账号";
            data.cli_res_type = "confirm";
            Util.clickEvent(data);
            code = pwd;
        }

        // The arguments here are username, phone and code, whereas doLogin passes phone, code and
        // an empty string.
        loginManager.loginWithType(loginType1, username, phoneNum, code);
    }

    /**
     * 登录,未注册的手机号改用手机号登录
     *
     * @param loginType
     * @param phoneNum
     * @param code
     */
    public void doLogin(LoginType loginType, String phoneNum, String code) {
        // Flag 1 is always used. If phoneNum was flagged by a 30023 error, LoginType.Phone
        // replaces the requested type, for example when a number rejected earlier logs in by SMS.
        loginManager.setLoginFlags(1);
        LoginType finalType = loginType;
        if (unregisteredPhones != null && unregisteredPhones.contains(phoneNum)) {
            finalType =  LoginType.Phone;
        }

        loginManager.loginWithType(finalType, phoneNum, code, "");
    }

    /**
     * 传入验证码
     *
     * @param inputText
     */
    @Override
    public void fillCode(String inputText) {
        if (isViewAttached()) {
            getView().onSmsCodeReceived(inputText);
        }
    }

    /**
     * 处理通知广播，确认后关闭自己
     *
     * @param isSuccess
     */
    @Override
    public void onFinish(boolean isSuccess) {
        if (isViewAttached()) {
            // Closes the screen with animation, whatever isSuccess says.
            getView().getCoverFragmentManager().finishFragmentWithAnimation((BaseFragment) getView());
        }
    }

    /**
     * 登录完成后，发送登录结果广播
     *
     * @param isSuccess
     */
    @Override
    public void onNextStep(final boolean isSuccess) {
        // The work is posted to handler so it runs after the current callback returns. Each
        // runnable checks the view again, since it may detach in the meantime.
        if (!isViewAttached()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                if (!changePwd) {
                    // When changePwd is true this call is skipped, and sendDelay keeps its earlier
                    // value, which starts at 0.
                    sendDelay = LoginHelper.finishPendingLogin(isSuccess);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent();
                        // needFinishAnimation is true only for a zero delay. For example, a
                        // returned delay of 300 waits 300 ms and then sends false.
                        intent.setAction(changePwd ? "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS" : "MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", isSuccess);
                        intent.putExtra("needFinishAnimation", sendDelay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, sendDelay);
            }
        });
    }

    /**
     * 解析手机号码
     *
     * @param response
     * @return
     */
    private String parsePhone(String response) {
        // Returns an empty string for null or empty input, for JSON without a body object or phone
        // field, and when parsing throws. In that last case the error is only logged.
        String phone = "";
        try {
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject body = jsonObject.optJSONObject("body");
                if (body != null) {
                    phone = body.optString("phone", "");
                }
            }
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        return phone;
    }

    /**
     * 如果未完成验证，提示退出登录
     *
     * @return
     */
    public boolean confirmExit() {
        // Returns true when a confirm dialog was shown and the exit waits for the user. Returns
        // false after the pending login has been ended as failed, so the caller can exit.
        if (!verifyCompleted && isViewAttached() && getView().getActivity() instanceof ActivityBase) {
            ((ActivityBase) (getView().getActivity())).setDialogEventListener(new IDefaultFooterListener() {
                @Override
                public void onEvent(int whichButton, Object data) {
                    // Only button 11 leaves: the screen closes and the pending login ends as
                    // failed. Other buttons keep the user on the screen.
                    if (whichButton == 11 && isViewAttached()) {
                        getView().finish();
                        LoginHelper.finishPendingLogin(false);
                    }
                }
            }, null);
            Message msg = new Message();
            String[] btn = new String[] { "登录提醒", "未完成验证，是否退出" };
            msg.what = 3103;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = btn;
            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            return true;
        } else {
            LoginHelper.finishPendingLogin(false);
            return false;
        }
    }

    /**
     * 请求更新倒计时
     * @param msg
     */
    @Override
    public void updateCountdown(boolean requestFlag, boolean isSuccess, String msg) {
        if (isViewAttached()) {
            getView().startCountdown(requestFlag, isSuccess, msg);
        }
    }

    /**
     * 回调结果处理
     *
     * @param isSuccess
     */
    @Override
    public void onResult(boolean isSuccess) {
        if (isViewAttached()) {
            // Closes without animation, unlike onFinish.
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    /**
     * 销毁页面时注销广播
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in the constructor, so the receiver no longer holds this
        // presenter after destruction.
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
        //销毁时要注销loginmanager中的通知
        if (loginManager != null) loginManager.cancelLogin();
    }
}
