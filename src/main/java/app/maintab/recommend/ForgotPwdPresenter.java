/*
 * Backs the forgot-password screen. It sends SMS codes with flag 1 through its own LoginPresenter,
 * relays progress, code, countdown and error callbacks to the fragment, and opens GetCodeFragment
 * or LoginSetpwdFragment for the next step. A LoginBroadReceiver registered in the constructor at
 * priority 2 listens for both the login-finish and the change-password success actions, with this
 * presenter as its callback. onDestroy unregisters it and cancels the login. requestCode stores
 * the number so that a 30023 error can mark it unregistered, after which doLogin logs that number
 * in by phone.
 */
package app.maintab.recommend;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.GetCodeFragment;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

import zalverel.account2.LoginPresenter;

/**
 * 忘记密码Presenter
 */
public class ForgotPwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginPresenter.SmsView
    , LoginPresenter.LoginView, LoginBroadReceiver.LoginCallback, LoginPresenter.LoadingView {

    //登陆广播
    public LoginBroadReceiver loginReceiver;

    //登录管理类
    public final LoginPresenter loginManager;

    /**
     * Same wiring as BindPhoneCodePresenter, except that the receiver also takes the
     * change-password success action, which BindPhoneCodePresenter broadcasts when changePwd is
     * set.
     */
    public ForgotPwdPresenter(LoginForgetpwdFragment view) {
        super(view);
        loginManager = new LoginPresenter(view.getActivity());
        loginManager.setSmsView(this);
        loginManager.setLoadingView(this);
        loginManager.setView(this);

        //注册接收App状态的BroadCast
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        intentFilter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        intentFilter.setPriority(2);
        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
    }

    /**
     * Set by requestCode right after sendSmsCode. showCodeError records and resends to this
     * number.
     */
    public String phoneNumber; //为登录而填写的手机号码
    /**
     * Null until the first 30023 error. doLogin checks for null before calling contains.
     */
    public ArrayList<String> unregisteredPhones; //未注册的手机号列表

    public void goBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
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
        // Only status 30055 is handled, reusing the activity's intent extras as the LoginFragment
        // arguments. Every other status is ignored here.
        if (status == 30055) {
            Bundle bundle = getView().getActivity().getIntent().getExtras();
            LoginFragment loginFragment = LoginFragment.newInstance(bundle);
            getView().getCoverFragmentManager().startFragment(loginFragment);
        }
    }

    /**
     * 传入验证码
     *
     * @param message
     */
    @Override
    public void fillCode(String message) {
        if (isViewAttached()) {
            getView().onSmsCodeReceived(message);
        }
    }

    /**
     * 登录成功
     * @param terminalNum
     * @param devicesUpdate
     */
    @Override
    public void onSuccess(boolean devicesUpdate, boolean terminalNum) {
        // When the first flag is true, the screen closes and a set-password page opens with
        // changePwd fixed to true and the second flag passed on.
        if (devicesUpdate && isViewAttached()) {
            getView().finish();
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstanceForPcode(loginManager.getAccount(), true, terminalNum));
        }
    }

    /**
     * 关闭进度框
     */
    @Override
    public void hide() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    /**
     * 回调结果处理
     * @param isSuccess
     */
    @Override
    public void onResult(boolean isSuccess) {
        if (isViewAttached()) {
            // Returns loginManager's phone as result code 1 and closes without animation. onFinish
            // does the same but calls finish.
            Intent in = new Intent();
            in.putExtra("phone", loginManager.getPhone());
            getView().setResult(1, in);
            getView().finishWithoutAnimation();
        }
    }

    /**
     * 请求验证码
     * @param mobileNum 账号
     * @param selectType
     * @param isChangePwd
     */
    public void requestCode(String mobileNum, int selectType, boolean isChangePwd) {
        // Flag 1 is set before each request, and silent mode is always false here.
        // BindPhoneCodePresenter asks loginManager.isSilentMode() instead.
        loginManager.setLoginFlags(1);
        loginManager.sendSmsCode(mobileNum, selectType, isChangePwd, false);
        phoneNumber = mobileNum;
    }

    /**
     * 显示进度框
     * @param message
     */
    @Override
    public void show(String message) {
        if (isViewAttached()) {
            getView().showProgressDialog(message);
        }
    }

    /**
     * 销毁时注销广播
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
        //销毁时要注销loginmanager中的通知
        if (loginManager != null) loginManager.cancelLogin();
    }

    /**
     * 通知广播信息,处理接下来的UI页面
     * @param isSuccess
     */
    @Override
    public void onFinish(boolean isSuccess) {
        if (isViewAttached()) {
            Intent in = new Intent();
            in.putExtra("phone", loginManager.getPhone());
            getView().setResult(1, in);
            getView().finish();
        }
    }

    /**
     * 发送验证码后跳转界面
     *
     * @param phonenumber
     * @param selectType
     * @param isForgetPwd
     * @param from
     * @param launcherForType
     */
    public void openGetCode(String phonenumber, int selectType, boolean isForgetPwd, String from, LauncherForType launcherForType) {
        if (isViewAttached()) {
            // The last argument is false, and the other values come straight from the caller.
            GetCodeFragment fragment = GetCodeFragment.newInstance(phonenumber, from, launcherForType, selectType, isForgetPwd, false);
            getView().getCoverFragmentManager().startFragment(fragment);
        }
    }

    /**
     * 关闭当前界面
     * @param isSuccess
     */
    @Override
    public void onNextStep(boolean isSuccess) {
        if (isViewAttached()) {
            // Closes the screen whatever isSuccess is.
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    /**
     * 处理验证码请求错误
     *
     * @param errorCode
     */
    @Override
    public void showCodeError(int errorCode) {
        // The early return means the dialog path below never touches a detached view.
        if (!isViewAttached()) {
            return;
        }
        // Code 30023 marks phoneNumber unregistered and shows the not-registered dialog. Other
        // codes show the code-failure state.
        if (errorCode == 30023) {
            if (unregisteredPhones == null) {
                unregisteredPhones = new ArrayList<>();
            }
            if (!unregisteredPhones.contains(phoneNumber)) {
                unregisteredPhones.add(phoneNumber);
            }

            if (getView().getActivity() instanceof ActivityBase) {
                ((ActivityBase) (getView().getActivity())).setDialogEventListener(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichButton, Object data) {
                        // Button 11 resends with dial code 0. Unlike BindPhoneCodePresenter, other
                        // buttons do nothing.
                        if (whichButton == 11) {
                            //点击重发
                            loginManager.sendSmsCode(phoneNumber, 0, false, false);
                        }
                    }
                }, null);
                // Dialog request for the activity's handler: what is 3103, arg1 is the button
                // array resource, and obj holds the title and tip strings.
                Message msg = new Message();
                String[] btn = new String[] {
                        APP.getString(R.string.phone_number_not_register)
                        , APP.getString(R.string.phone_number_not_register_tip)
                };
                msg.what = 3103;
                msg.arg1 = R.array.alert_btn_d;
                msg.arg2 = 0;
                msg.obj = btn;
                ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            }
        } else {
            if (isViewAttached()) {
                getView().showCodeFailure();
            }
        }

    }

    /**
     * 登录
     *
     * @param loginType
     * @param phoneNum
     * @param code
     */
    public void doLogin(LoginType loginType, String phoneNum, String code) {
        // Same rule as in BindPhoneCodePresenter: a number flagged by a 30023 error logs in as
        // LoginType.Phone with flag 1.
        loginManager.setLoginFlags(1);
        LoginType finalType = loginType;
        if (unregisteredPhones != null && unregisteredPhones.contains(phoneNum)) {
            finalType =  LoginType.Phone;
        }

        loginManager.loginWithType(finalType, phoneNum, code, "");
    }

    /**
     * 请求更新倒计时
     * @param msg
     */
    @Override
    public void updateCountdown(boolean requestFlag,boolean reached, String msg) {
        if (isViewAttached()) {
            getView().setGetCodeState(requestFlag,reached, msg);
        }
    }
}
