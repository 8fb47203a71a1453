/*
 * Hosts the login screen in a full-screen container and reports how login ended. onCreate reads
 * the launch extras, then either shows LoginFragment at once or, when the fast-login switch is on
 * and the purpose is login, waits for FastLoginManager's result code to choose between finishing,
 * starting fast login or falling back to the fragment. A LoginBroadReceiver registered at top
 * priority calls back into onResult or onFinish. Both route to finishWithResult, which sets the
 * activity result, may open cloud navigation or start a bookshelf sync, broadcasts "action_login"
 * and logs an event.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.QuickLoginBean;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import zalverel.account.LoginHelper;
import app.bookshelf.links.BookshelfSyncManager;
import zalverel.cloudnav.CloudNavigator;
import zalverel.config.FeatureSwitch;
import zalverel.fastlogin.FastLoginManager;
import audio.fee.ClubFeeHelper;
import app.util2.NetworkUtil;
import zalverel.share.QqShareHandler;

import java.io.Serializable;

/**
 * Implements LoginBroadReceiver.LoginCallback so the receiver registered in onCreate can end the
 * activity through onResult and onFinish.
 */
public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginCallback
{
    public static final String LOGIN_PHONE_NUM_KEY = "LoginPhoneNum";
    public static final String LOGIN_USER_NAME_KEY = "LoginUserName";
    public static final String LAUNCHER_BY_KEY     = "LauncherBy";
    public static final String LAUNCHER_FOR_KEY    = "LauncherFor";
    public static final String DATA_KEY            = "data";

    /**
     * Result code used instead of RESULT_CANCELED when login fails and the launcher was ORDER; 2
     * differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int ORDER_RESULT_CODE = 2;

    /**
     * Stays null until showLoginFragment runs, so on the fast-login path it can be null for a
     * while; the container click listener, onBackPressed and onNavigationClick all check it.
     */
    public LoginFragment      loginFragment;
    public FrameLayout        fragmentContainer;
    /**
     * Returned unchanged in the success result intent under DATA_KEY.
     */
    public String             dataExtra;
    /**
     * Both launcher fields stay null when the intent has no extras, because the defaults are only
     * applied inside the bundle check.
     */
    public LauncherByType     launcherBy;
    public LauncherForType    launcherFor;

    /**
     * False until finishWithResult stores the outcome, so a finish from back, cancel or a
     * fast-login branch broadcasts isLogin false.
     */
    public boolean loginSuccess;

    public LoginBroadReceiver loginReceiver;

    /**
     * Snapshot taken before any login, compared after a successful one to decide whether the
     * bookshelf sync runs.
     */
    public String userNameBeforeLogin;
    /**
     * Echoed in every "action_login" broadcast so receivers can match it to their request.
     */
    public String feeKey;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so the full-screen flags are on the
        // window before any content is attached.
        setupTransparentStatusBar();
        super.onCreate(savedInstanceState);

        // Full-screen container that serves as the target view for startFragment.
        fragmentContainer = new WrapNoSaveStateFrameLayout(this);
        fragmentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(fragmentContainer);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            dataExtra = bundle.getString(DATA_KEY);
            Serializable serializableToGet = bundle.getSerializable(LAUNCHER_BY_KEY);
            Serializable serializableFor = bundle.getSerializable(LAUNCHER_FOR_KEY);
            launcherBy = serializableToGet == null ? LauncherByType.Unknow : (LauncherByType) serializableToGet;
            launcherFor = serializableFor == null ? LauncherForType.LOGIN : (LauncherForType) serializableFor;
            feeKey = bundle.getString("feeKey");
        }

        userNameBeforeLogin = Account.getInstance().getUserName();
        // Reset on each launch; only the "700001" fast-login branch sets it to true.
        SPHelper.getInstance().setBoolean("is_fast_login_success", false);
        if (!FeatureSwitch.isFastLoginEnabled())
        {
            showLoginFragment();
        }
        else
        {
            // A null launcherFor, which happens when there are no extras, takes the fast-login
            // path like LOGIN.
            if (launcherFor != null && launcherFor != LauncherForType.LOGIN)
            {
                //非登录用途，直接展示loginFragment
                showLoginFragment();
            }
            else
            {
                //开启快速登录，先展示loading,查询接口，根据返回状态决定是否展示loginFragment
                FastLoginManager.getInstance().init(APP.getAppContext());
                // The dialog is hidden first in onLoginResult, whatever code comes back.
                showProgressDialog("登录授权中,请稍候");
                FastLoginManager.getInstance().setLoginCallback(new FastLoginManager.LoginCallback()
                {
                    @Override
                    public void onLoginResult(QuickLoginBean quickLoginBean)
                    {
                        hideProgressDialog();
                        if (quickLoginBean != null)
                        {
                            // For "600001" no fragment is shown; a tap on the container finishes
                            // the activity as long as no LoginFragment has been created.
                            if ("600001".equals(quickLoginBean.getCode()))
                            {
                                if (getFragmentContainer(LoginActivity.this) != null)
                                {
                                    getFragmentContainer(LoginActivity.this).setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if (getLoginFragment(LoginActivity.this) == null)
                                            {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                            else if ("600011".equals(quickLoginBean.getCode()))
                            {
                                // The toast branch only hides the loading, so the activity stays
                                // open without a fragment.
                                if (NetworkUtil.isNetworkAvailable())
                                {
                                    FastLoginManager.getInstance().hideLoading();
                                    APP.showToast(R.string.tip_net_error);
                                }
                                else
                                {
                                    FastLoginManager.getInstance().resetLoginState();
                                    openLoginFragment(LoginActivity.this);
                                }

                            }
                            else if ("600000".equals(quickLoginBean.getCode()))
                            {
                                // A null token leaves the screen with the dialog hidden and
                                // nothing else started.
                                String token = quickLoginBean.getToken();
                                if (token != null)
                                {
                                    FastLoginManager.getInstance().startFastLogin(token);
                                }
                            }
                            else if ("700000".equals(quickLoginBean.getCode()))
                            {
                                // "700000" resets the fast-login state and closes the activity
                                // through the finish override.
                                releaseQuickLogin();
                                finish();
                            }
                            else if ("700001".equals(quickLoginBean.getCode()))
                            {
                                // Marks fast login as succeeded before the fragment is opened.
                                SPHelper.getInstance().setBoolean("is_fast_login_success", true);
                                openLoginFragment(LoginActivity.this);
                                releaseQuickLogin();
                            }
                            else
                            {
                                // Any other code, and a null bean below, resets the state and
                                // falls back to the normal login fragment.
                                releaseQuickLogin();
                                openLoginFragment(LoginActivity.this);
                            }
                        }
                        else
                        {
                            releaseQuickLogin();
                            openLoginFragment(LoginActivity.this);
                        }
                    }

                    @Override
                    public void onLoginCancelled()
                    {
                        // Cancelling finishes with loginSuccess still false.
                        finish();
                    }


                });

            }
        }

        // Registered on every path, at priority Integer.MAX_VALUE so it gets the ordered broadcast
        // before other receivers; finishWithResult aborts it.
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        filter.setPriority(Integer.MAX_VALUE);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    @Override
    public boolean isEnableGuesture()
    {
        return false;
    }

    /**
     * Static accessors used from the anonymous FastLoginManager callback to reach this instance's
     * fields and private method.
     */
    public static void openLoginFragment(LoginActivity activity)
    {
        activity.showLoginFragment();
    }

    public static LoginFragment getLoginFragment(LoginActivity activity)
    {
        return activity.loginFragment;
    }

    public static FrameLayout getFragmentContainer(LoginActivity activity)
    {
        return activity.fragmentContainer;
    }

    @Override
    public void onNavigationClick(View v)
    {
        // Lets the fragment handle the click first, then the base class, then the pending login is
        // finished with false.
        if (loginFragment != null)
        {
            loginFragment.onNavigationClick(v);
        }

        super.onNavigationClick(v);
        LoginHelper.finishPendingLogin(false);
    }

    private void showLoginFragment()
    {
        // Passes the activity's own extras so the fragment sees the same launcher keys; each call
        // creates a new fragment and replaces the field.
        loginFragment = LoginFragment.newInstance(getIntent().getExtras());
        getCoverFragmentManager().startFragment(loginFragment, fragmentContainer);
    }

    private void setupTransparentStatusBar()
    {
        // Parses LAUNCHER_FOR_KEY itself because it runs before onCreate reads the extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            Serializable serializableFor = extras.getSerializable(LAUNCHER_FOR_KEY);
            launcherFor = serializableFor == null ? LauncherForType.LOGIN : (LauncherForType) serializableFor;


            // Only the login purpose gets the full-screen window with a tinted status bar; without
            // extras nothing changes.
            if (LauncherForType.LOGIN == launcherFor)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                SystemBarTintManager systemBarTintManager = SystemBarUtil.getSystemBar(this, false);
                SystemBarUtil.setSystemBarEnabled(systemBarTintManager, true);
                systemBarTintManager.setStatusBarTintResource(Color.parseColor("#00000000"));
                systemBarTintManager.setStatusBarTintColor(Color.parseColor("#00000000"));
            }
        }
    }

    private void finishWithResult(boolean loginResult, boolean needCallback)
    {
        try
        {
            // Aborting stops lower-priority receivers from also getting the login broadcast; any
            // exception, such as when the broadcast is not ordered, is only logged.
            loginReceiver.abortBroadcastImp();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }

        if (loginResult)
        {
            if (loginFragment != null)
            {
                loginFragment.clearRootBackground();
            }

            // For Cloud no result is set, so the caller receives the default result while the
            // cloud fragment opens.
            if (launcherBy == LauncherByType.Cloud)
            {
                CloudNavigator.openCloudFragmentIfLoggedIn(this);
            }
            else
            {
                if (launcherBy == LauncherByType.SwitchUser)
                {
                    APP.setSwitchUser(true);
                }
                Intent intent = new Intent();
                intent.putExtra(LAUNCHER_BY_KEY, launcherBy);
                intent.putExtra(DATA_KEY, dataExtra);
                setResult(RESULT_OK, intent);
            }
            // Sync runs when no user existed before or the name changed; for example "a" before
            // and "a" after skips it.
            if (userNameBeforeLogin == null || !userNameBeforeLogin.equals(Account.getInstance().getUserName()))
            {
                BookshelfSyncManager.getInstance().onLauncherStart(launcherBy);
            }
        }
        else
        {
            // On failure ORDER launchers get ORDER_RESULT_CODE and all others RESULT_CANCELED.
            if (launcherBy == LauncherByType.ORDER)
            {
                setResult(ORDER_RESULT_CODE);
            }
            else
            {
                setResult(RESULT_CANCELED);
            }
        }
        // Stops a current QQ share handler from acting on this activity's result.
        QqShareHandler qqShareHandler = null;
        if(Share.getInstance().getmBase() != null && Share.getInstance().getmBase() instanceof QqShareHandler)
        {
            qqShareHandler = (QqShareHandler) Share.getInstance().getmBase();
        }
        if(qqShareHandler != null)
        {
            qqShareHandler.suppressActivityResult();
        }
        // Stored before finishing so the broadcast below reports the real outcome.
        loginSuccess = loginResult;
        // Calls the base finish directly, so the override's ClubFeeHelper call and bottom-out
        // animation do not run on this path; push_right_out is used and the broadcast is sent here
        // instead.
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);

        ArrayMap<String, String> map = new ArrayMap<>();
        // Logs "tg" as "1" for success and "0" for failure.
        map.put("tg", loginResult ? "1" : "0");
        BEvent.event("launchLogin.Result", map);
    }

    @Override
    public void finish()
    {
        // Used by back, cancel and the fast-login branches; it broadcasts loginSuccess, which is
        // false unless finishWithResult stored true.
        super.finish();

        if (loginSuccess)
        {
            ClubFeeHelper.getInstance().onActivityFinish();
        }

        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    public void releaseQuickLogin()
    {
        // Clears FastLoginManager's state so a later launch starts over.
        FastLoginManager.getInstance().resetLoginState();
    }

    @Override
    public void onResult(boolean loginSuccess)
    {
        // Same path as onFinish, but with needCallback false.
        finishWithResult(loginSuccess, false);
    }

    @Override
    public void onBackPressed()
    {
        if (loginFragment != null)
        {
            // Hides the fragment's root background before the default back handling closes the
            // screen.
            loginFragment.hideRootBackground();
        }
        super.onBackPressed();
    }

    @Override
    public void onFinish(boolean loginResult)
    {
        finishWithResult(loginResult, true);
    }

}
