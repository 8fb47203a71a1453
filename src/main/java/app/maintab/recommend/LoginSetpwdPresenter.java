/*
 * Drives the set-password step of the login flow, or a password reset when the "isForgetPwd"
 * argument is set. The constructor builds a LoginPresenter for the account in the "pcodeSid"
 * argument, registers itself as its loading and result view, and registers a broadcast receiver
 * for the login-finish and password-changed actions. submitPassword passes the password to
 * verifyAccountCode. onNextStep then sends an ordered broadcast, after an optional delay, and the
 * onResult and onFinish overrides close the fragment. onDestroy unregisters the receiver.
 */
package app.maintab.recommend;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import zalverel.account.LoginHelper;
import zalverel.account2.LoginPresenter;

/**
 * 处理设置密码的请求
 */
public class LoginSetpwdPresenter extends FragmentPresenter<LoginSetpwdFragment>
        implements LoginPresenter.LoadingView, LoginPresenter.LoginView, LoginBroadReceiver.LoginCallback {
    /**
     * Does the verification work; because this presenter is set as both its loading view and its
     * result view, the show, hide and onNextStep methods here are called by it.
     */
    public final LoginPresenter loginManager;
    public boolean loggedIn;
    public int finishDelay;
    public boolean forgetPwd;

    public LoginBroadReceiver loginReceiver;

    public LoginSetpwdPresenter(LoginSetpwdFragment view) {
        super(view);
        loginManager = new LoginPresenter(view.getActivity());
        loginManager.setLoadingView(this);
        loginManager.setView(this);
        loginManager.setAccount(view.getArguments().getString("pcodeSid"));
        // Chooses between the login flow and the reset flow: it decides which action is broadcast
        // and whether a pending login is finished.
        forgetPwd = view.getArguments().getBoolean("isForgetPwd");

        loginReceiver = new LoginBroadReceiver(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        // The priority places this receiver among the receivers of the ordered broadcast this
        // presenter sends later.
        filter.setPriority(1);
        // Registered for the presenter's lifetime; onDestroy removes it, so each presenter
        // registers one receiver.
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public void submitPassword(String password) {
        loginManager.verifyAccountCode(password, forgetPwd);
    }

    @Override
    public void show(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void hide() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onError(int code, String msg, String tips) {
    }

    public void goBack() {
        if (isViewAttached()) {
            getView().getActivity().onBackPressed();
        }
    }

    @Override
    public void onSuccess(boolean next, boolean rebind) {
    }

    @Override
    public void onNextStep(final boolean backgroundUser) {
        if (!isViewAttached()) {
            return;
        }
        getView().getHandler().post(new Runnable() {

            @Override
            public void run() {
                // Only the login flow finishes the pending login, and the returned value becomes
                // the delay in milliseconds before the broadcast. In the reset flow finishDelay
                // keeps its earlier value, which is 0 unless it was set before.
                if (!forgetPwd) {
                    finishDelay = LoginHelper.finishPendingLogin(backgroundUser);
                }
                if (isViewAttached()) {
                    getView().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                Intent data = new Intent();
                                data.setAction(!forgetPwd ? "MSG_NOTIFIY_LOGIN_FINISH" : "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
                                data.putExtra("loginSuccess", backgroundUser);
                                // Requests the finish animation only when there was no delay; for
                                // example, finishDelay 0 gives true and 300 gives false.
                                data.putExtra("needFinishAnimation", finishDelay == 0);
                                ActionManager.sendOrderedBroadcast(data);
                            }
                        }
                    }, finishDelay);
                }
            }
        });

        // The tracking call is made only for a background user in the login flow, and it runs
        // straight away rather than waiting for the posted work.
        if (backgroundUser && !forgetPwd) {
            LoginPresenter.trackPasswordChangeSuccess(1);
        }
    }

    @Override
    public void onResult(boolean cancel) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }

    @Override
    public void onFinish(boolean cancel) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
        }
    }

    /**
     * Returns true only if it sent the broadcast. That needs an attached view and either
     * setLoggedIn(true) called earlier or the reset flow. Unlike onNextStep, it always reports
     * loginSuccess as true.
     */
    public boolean sendLoginResult() {
        if (isViewAttached() && (loggedIn || forgetPwd)) {
            Intent data = new Intent();
            data.setAction(!forgetPwd ? "MSG_NOTIFIY_LOGIN_FINISH" : "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
            data.putExtra("loginSuccess", true);
            data.putExtra("needFinishAnimation", finishDelay == 0);
            ActionManager.sendOrderedBroadcast(data);
            return true;
        }
        return false;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }
}
