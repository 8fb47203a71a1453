/*
 * Lets a user reset a forgotten password with a phone code inside a LoginViewPcode view,
 * forwarding its events to ForgotPwdPresenter. The presenter is set in onAttach, before
 * onCreateView wires the two listener fields into the view. The username and launcher type read
 * from the arguments travel with each code request. showCodeFailure, onSmsCodeReceived and
 * setGetCodeState are public hooks that only update the view.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.maintab.recommend.ForgotPwdPresenter;
import zalverel.callback4.LoginCallback;
import zalverel.callback4.StringIntCallback;

public class LoginForgetpwdFragment extends BaseFragment<ForgotPwdPresenter> {

    public View contentView;
    public LoginViewPcode loginView;

    /**
     * This and userName stay null when the fragment has no arguments, and are then passed to the
     * presenter as null.
     */
    public LauncherForType launcherType;
    public String userName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new ForgotPwdPresenter(this));
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.account_forgetpwd, null);
        loginView = (LoginViewPcode) contentView.findViewById(R.id.login_view);
        // The argument keys must match the names the launching code used, or both values stay
        // null.
        if (getArguments() != null) {
            userName = getArguments().getString("mLoginUsrName");
            launcherType = (LauncherForType) getArguments().getSerializable("mLauncherForType");
        }
        loginView.setLoginListener(loginListener);
        loginView.setPcodeListener(pcodeListener);
        // Reuses the login view as a reset form by relabelling its button and hiding the agreement
        // text.
        loginView.setSubmitName("提交");
        loginView.hideAgreementContent();
        loginView.setNotShowKeyboard(false);
        return contentView;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public void assembleToolbar() {
        // do nothing
    }

    @Override
    public int onCreateAnimation(boolean enter) {
        return enter ? R.style.coverFragmentAnimation : R.anim.options_panel_exit;
    }

    public void showCodeFailure() {
        loginView.setCodeFailVisible(View.VISIBLE);
    }

    /**
     * Fills in the received code, sets the get-code control to disabled with countdown and no
     * text, then resets the view state.
     */
    public void onSmsCodeReceived(String code) {
        loginView.setSMSCode(code);
        loginView.setGetCode(false, true, "");
        loginView.resetState();
    }

    public void setGetCodeState(boolean enable, boolean countdown, String currentVisibleText) {
        loginView.setGetCode(enable, countdown, currentVisibleText);
    }

    @Override
    public void onNavigationClick(View view) {
        // loginView is still null if navigation fires before the view is created.
        if (loginView != null) {
            loginView.hideKeyboard();
        }
        mPresenter.goBack();
    }

    /**
     * Built with the fragment, so it is non-null when onCreateView hands it to the view; the type
     * passed in by the view is ignored and LoginType.Forget is always sent.
     */
    public LoginCallback loginListener = new LoginCallback() {
        @Override
        public void onLogin(LoginType loginType, String userName, String password) {
            mPresenter.doLogin(LoginType.Forget, userName, password);
        }
    };

    /**
     * Forwards the phone number and requestTime with a fixed true flag plus the username and
     * launcher type taken from the arguments.
     */
    public StringIntCallback pcodeListener = new StringIntCallback() {
        @Override
        public void onEvent(String phoneNumber, int requestTime) {
            mPresenter.openGetCode(phoneNumber, requestTime, true, userName, launcherType);
        }
    };

}
