/*
 * Shows a set-password form and forwards its submit, back and navigation events to
 * LoginSetpwdPresenter. newInstanceForPcode packs three values into the arguments. assembleToolbar
 * later reads isNewPhone back, picks the navigation icon and passes the flag to the presenter. The
 * presenter is created in onAttach, so it exists before onCreateView runs.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Login.ui.LoginViewSetPwd;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.maintab.recommend.LoginSetpwdPresenter;
import zalverel.account2.LoginPresenter;

public class LoginSetpwdFragment extends BaseFragment<LoginSetpwdPresenter> {

    /**
     * Filled from the arguments in assembleToolbar; it stays false until then, and also when the
     * arguments or the key are missing.
     */
    public boolean isNewPhone;
    public LoginViewSetPwd setPwdView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginSetpwdPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.account_main_setpwd, null);
        setPwdView = (LoginViewSetPwd) v.findViewById(R.id.setpwd);
        setPwdView.setOnClickSubmitPwdListener(submitListener);
        // Records a show event every time the view is created, including recreations.
        LoginPresenter.trackPasswordChangeShow(1);
        return v;
    }

    /**
     * The keys must match the names read back from the arguments, as "isNewPhone" is in
     * assembleToolbar.
     */
    public static LoginSetpwdFragment newInstanceForPcode(String pcodeSid, boolean isForgetPwd, boolean isNewPhone) {
        LoginSetpwdFragment fragment = new LoginSetpwdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pcodeSid", pcodeSid);
        bundle.putBoolean("isNewPhone", isNewPhone);
        bundle.putBoolean("isForgetPwd", isForgetPwd);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void assembleToolbar() {
        if (getArguments() != null) {
            isNewPhone = getArguments().getBoolean("isNewPhone");
        }
        // For a new phone the navigation icon becomes a close icon; otherwise the toolbar keeps
        // its existing icon.
        if (isNewPhone) {
            mToolbar.setNavigationIcon(R.drawable.ic_nac_close);
        }
        mPresenter.setLoggedIn(isNewPhone);
    }

    @Override
    public boolean enableGesture() {
        return false;
    }

    @Override
    public int onCreateAnimation(boolean enter) {
        return enter ? R.style.coverFragmentAnimation : R.anim.options_panel_exit;
    }

    @Override
    public void onNavigationClick(View view) {
        // Clears the typed password before leaving, so it is not kept in the view.
        if (setPwdView != null) {
            setPwdView.clearPassword();
        }
        mPresenter.goBack();
    }

    @Override
    public boolean onBackPress() {
        return mPresenter.sendLoginResult();
    }

    /**
     * The submitted password goes straight to the presenter, with no check in this class.
     */
    public LoginViewSetPwd.SubmitPwdListener submitListener = new LoginViewSetPwd.SubmitPwdListener() {

        @Override
        public void onSubmit(String pwd) {
            mPresenter.submitPassword(pwd);
        }
    };
}
