package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.thirdAuthor.ZYAuthorActivity;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.vellelor.cata.bkyd.R;
import com.vellelor.iReader.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;


import zalverel.auth.AuthManager;

/**
 * The login screen as the mine page's 登录 button opens it, with no server: asking for a code,
 * logging in with a code or a password, and the third-party logins each fail as the screen shows
 * it, the screen stays open and usable, and the account stays logged out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginScreenTest {

    private ActivityController<? extends Activity> main;
    private ActivityController<? extends Activity> login;
    private LoginFragment form;

    @Before
    public void enter() throws Exception {
        AppHost.enter();
        main = AppHost.startToShelf();
        MainTabFragment tabs = ((ActivityBookShelf) main.get()).mainTabFragment;
        AppHost.tapTab(main.get(), R.string.tab_me);
        shadowOf(main.get()).clearNextStartedActivities();
        tap(((MineFragment) tabs.tabEntries[MainTabConfig.currentTabIndex].fragment).headView.loginButton);
        login = AppHost.next(main);
        form = ((LoginActivity) login.get()).loginFragment;
        assertTrue(form.getView().isShown());
    }

    @After
    public void leave() {
        login.pause().stop().destroy();
        main.destroy();
        AppHost.leave();
    }

    private static void tap(View view) {
        Util.resetLastClickTime();
        ShadowToast.reset();
        view.performClick();
        AppHost.settle();
    }

    /** The toast that the failed request shows, waited for about ten seconds at most. */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            AppHost.settle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen is still open, shows no progress, and no one is logged in. */
    private void assertStillLoggedOut() {
        assertTrue(AppHost.dialogs().isEmpty());
        assertFalse(login.get().isFinishing());
        assertTrue(form.getView().isShown());
        assertFalse(Account.getInstance().isLoggedIn());
        assertTrue(AppHost.escaped.toString(), AppHost.escaped.isEmpty());
    }

    private void agreeAndEnterPhone() {
        tap(form.bottomLayout);
        assertTrue(form.agreementCheckBox.isChecked());
        form.pcodeView.getPhoneEditText().setText("13800000000");
    }

    @Test
    public void askingForACodeFailsWithTheNetworkToastAndOffersItAgain() throws Exception {
        form.pcodeView.getPhoneEditText().setText("13800000000");
        TextView getCode = form.pcodeView.findViewById(R.id.bt_code);
        assertTrue(getCode.isShown() && getCode.isEnabled());
        tap(getCode);
        assertEquals(login.get().getString(R.string.need_agree_privacy_agreement_get_code), ShadowToast.getTextOfLatestToast());

        agreeAndEnterPhone();
        tap(getCode);
        assertEquals(login.get().getString(R.string.login_errno__1), awaitToast());
        assertEquals("重新获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        assertStillLoggedOut();
    }

    @Test
    public void loginWithACodeFailsAndLeavesTheAccountLoggedOut() throws Exception {
        agreeAndEnterPhone();
        ((DeleteEditText) form.pcodeView.findViewById(R.id.et_pccode)).getEditText().setText("1234");
        assertEquals("登录失败，请重试", awaitToast());
        assertStillLoggedOut();
    }

    @Test
    public void codePageFieldsShowTheirDividerEachTimeTheyTakeFocus() {
        DeleteEditText phone = form.pcodeView.findViewById(R.id.account_block_phonenum_login_name);
        DeleteEditText code = form.pcodeView.findViewById(R.id.et_pccode);
        phone.getEditText().requestFocus();
        code.getEditText().requestFocus();
        phone.getEditText().requestFocus();
        AppHost.settle();
        assertEquals(View.VISIBLE, phone.divider.getVisibility());
        assertEquals(View.GONE, code.divider.getVisibility());
    }

    @Test
    public void loginWithAPasswordFailsAndLeavesTheAccountLoggedOut() throws Exception {
        tap(form.switchLoginTypeText);
        assertEquals(LoginFragment.PAGE_PASSWORD, form.viewPager.getCurrentItem());
        assertEquals(login.get().getString(R.string.login_with_pcode), form.switchLoginTypeText.getText().toString());
        form.passwordView.phoneNumEdit.setText("reader01");
        form.passwordView.passwordEdit.setText("secret01");
        tap(form.passwordView.loginButton);
        assertEquals("登录失败，请重试", awaitToast());
        assertStillLoggedOut();
    }

    @Test
    public void thirdPartyLoginsReportNotInstalled() throws Exception {
        String[] platforms = {"weixin", "qq", "weibo"};
        View[] icons = {form.weixinIcon, form.qqIcon, form.sinaWeiboIcon};
        assertTrue(form.weixinIcon.isShown());
        for (int i = 0; i < icons.length; i++) {
            shadowOf(login.get()).clearNextStartedActivities();
            tap(icons[i]);
            Intent started = shadowOf(login.get()).getNextStartedActivity();
            assertEquals(ZYAuthorActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(platforms[i], started.getStringExtra("AuthorType"));
            ActivityController<? extends Activity> auth = AppHost.start(started);
            assertTrue(platforms[i], auth.get().isFinishing());
            auth.pause().stop().destroy();
            if (i == 0) {
                assertEquals(login.get().getString(R.string.weixin_not_install_or_support), ShadowToast.getTextOfLatestToast());
            }
            assertFalse(AuthManager.isAuthorized(login.get(), platforms[i]));
            assertStillLoggedOut();
        }
    }
}
