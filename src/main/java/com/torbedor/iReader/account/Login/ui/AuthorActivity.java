/*
 * Runs a sign-in authorization for another installed app and reports the outcome to
 * AccountService. onCreate reads the app id, package name and signature from the intent, then
 * shows the app and user info, sends the user to LoginActivity first, or fails at once. Success
 * needs two steps recorded in finishedSteps, in either order: the user's confirmation (button
 * click or a three-second timer) and the answer to the token request. Every exit goes through
 * finishWithResult, which stores the result and token under AccountService.authLock and notifies a
 * thread waiting on that lock.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import zalverel.account.OpenAuthManager;
import zalverel.account.ShelfItemInfo;
import zalverel.account.SingleDownloadTask;

/**
 * 分享登录授权
 */
public class AuthorActivity extends ActivityBase {

    public static final String KEY_APP_ID = "appId";
    public static final String KEY_PACKAGE_SIGN = "packageSign";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_SHOW_LOGIN = "showLogin";
    public static final String KEY_AUTH_FLAG = "authFlag";
    public static final int ERROR_CODE_LOGIN_REQUIRED = 6;
    public static final int FLAG_NONE = 0x0;
    public static final int FLAG_DEFAULT = 0x1;
    /**
     * 授权确认（点击确认或超时）
     */
    public static final int STEP_APP_INFO = 0x01;
    /**
     * 获取授权码
     */
    public static final int STEP_AUTH_DONE = 0x02;
    /**
     * Both step bits together; recordStep compares against this to decide completion.
     */
    public static final int STEP_MASK_ALL = 0x03;
    /**
     * 执行三秒后
     */
    public static final int MSG_TIMEOUT = 0x03 << 16;
    /**
     * 授权请求等待时间：ms
     */
    public static final int AUTH_TIMEOUT_MS = 3000;
    public static final String READER_PACKAGE = "com.torbedor.tingreader";
    public static final String EMPTY_TEXT = "";
    /**
     * 步骤完成情况的记录
     * 转换为对应的数值就是：
     * 授权确认：1
     * 获取授权码：2
     * 二者都完成标志：3
     */
    public int finishedSteps;

    public String appId;
    public String packageSign;
    public String packageName;
    public int authFlag;

    public ImageView appIconView;
    public ImageView iReaderIconView;
    public AvatartFrameView avatarView;
    public TextView nickView;
    public TextView appNameView;
    public Button submitButton;

    public AuthToken authToken;

    /**
     * Set once loadAppInfo has filled in the views; a failed token answer can relaunch login only
     * after this is true.
     */
    public boolean isAppInfoLoaded;

    /**
     * The LauncherBy extra marks this login as started from open authorization; the result comes
     * back to onActivityResult under PluginRely.CODE_LOGIN_ACTIVITY.
     */
    private void launchLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.OpenAuthor);
        startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
    }

    /**
     * authSucceeded is written and notify is called while holding authLock, so a thread woken from
     * authLock.wait reads the new value. The token is cached by appId only on success and only
     * when one exists; a failed run leaves the cache unchanged.
     */
    private void finishWithResult(boolean result) {
        synchronized (AccountService.authLock) {
            AccountService.authSucceeded = result;
            AccountService.authLock.notify();
            if (result && authToken != null) {
                AccountService.authTokenCache.put(appId, authToken);
            }
        }
        finish();
    }

    /**
     * Fills the screen from the target package's info and starts the token request; if that
     * package is not found, the run fails with errno -104.
     */
    private void loadAppInfo() {
        PackageInfo packageInfo = Util.getPackageInfoByPackageName(this, packageName);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            String userHead = Account.getInstance().getUserAvatarName();
            String diskHeadPath = PATH.getUsrHeadPicPath(userHead);
            // The avatar is read from its disk path at 48 by 48; a null bitmap leaves the avatar
            // view as it was.
            Bitmap headBitmap = VolleyLoader.getInstance().get(diskHeadPath, 48, 48);
            Drawable appIcon = null;
            // A failure loading the icon or label is swallowed, so the screen still shows with
            // whatever did load.
            try {
                appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                appNameView.setText(packageInfo.applicationInfo.loadLabel(getPackageManager()));
            } catch (Exception e) {
            }
            iReaderIconView.setImageResource(R.mipmap.icon);
            nickView.setText(Account.getInstance().getNickName());
            if (headBitmap != null) {
                avatarView.setImageBitmap(headBitmap);
            }
            if (appIcon != null) {
                appIconView.setImageDrawable(appIcon);
            }
            // The confirm button is only wired here, so a click records nothing before the app is
            // known; the timer can still record the step earlier.
            submitButton.setOnClickListener(submitClickListener);
            isAppInfoLoaded = true;
            requestAuth(appId, packageName, packageSign, authFlag);
        } else {
            authToken.setErrorno(-104);
            finishWithResult(false);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Fields are reset before the intent is read, so a null intent leaves them empty and leads
        // to the -104 failure below.
        authFlag = FLAG_NONE;
        appId = null;
        packageSign = null;
        packageName = null;
        authToken = new AuthToken();
        Intent intent = getIntent();
        boolean isSetLogin = true;
        if (intent != null) {
            appId = intent.getStringExtra(KEY_APP_ID);
            packageSign = intent.getStringExtra(KEY_PACKAGE_SIGN);
            packageName = intent.getStringExtra(KEY_PACKAGE_NAME);
            // A missing showLogin defaults to true, allowing the login screen; a missing authFlag
            // defaults to FLAG_DEFAULT.
            isSetLogin = intent.getBooleanExtra(KEY_SHOW_LOGIN, true);
            authFlag = intent.getIntExtra(KEY_AUTH_FLAG, FLAG_DEFAULT);
        }
        setContentView(R.layout.account_author);
        appIconView = (ImageView) findViewById(R.id.icon_app);
        avatarView = (AvatartFrameView) findViewById(R.id.icon_avatar);
        iReaderIconView = (ImageView) findViewById(R.id.icon_ireader);
        appNameView = (TextView) findViewById(R.id.tex_author_app_name);
        nickView = (TextView) findViewById(R.id.tex_account_nick);
        submitButton = (Button) findViewById(R.id.btn_author_submit);
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(packageSign)) {
            // The three-second timer starts only when all three values are present; when it fires
            // it records the confirmation step even without a click.
            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, AUTH_TIMEOUT_MS);
            // Without both an account and a token, login comes first; with showLogin false the run
            // fails with -11 instead.
            if (Account.getInstance().hasAccount() && Account.getInstance().hasToken()) {
                loadAppInfo();
            } else {
                if (isSetLogin) {
                    launchLogin();
                } else {
                    authToken.setErrorno(-11);
                    finishWithResult(false);
                }
            }
        } else {
            authToken.setErrorno(-104);
            finishWithResult(false);
        }
    }

    /**
     * Steps are kept as bits, so recording one twice changes nothing. For example, a click (1) and
     * then a token answer (2) give 3, which equals STEP_MASK_ALL and finishes with true.
     */
    private void recordStep(int step) {
        finishedSteps |= step;
        if ((finishedSteps & STEP_MASK_ALL) == STEP_MASK_ALL) {
            finishWithResult(true);
        }
    }

    /**
     * A flag with the low bit set uses OpenAuthManager and answers through authCallback. Because
     * FLAG_NONE is zero, the second test holds for every other flag, such as 0 or 2, which fetch
     * an auth code on a background thread instead.
     */
    private void requestAuth(final String appId, final String packageName, final String packageSign,
                             int flag) {
        if ((flag & FLAG_DEFAULT) == FLAG_DEFAULT) {
            OpenAuthManager manager = new OpenAuthManager();
            manager.requestAuthToken(appId, packageName, packageSign, authCallback);
        } else if ((flag & FLAG_NONE) == FLAG_NONE) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    //此方法是一个耗时过程，进行异步处理
                    SingleDownloadTask SDT = new SingleDownloadTask();
                    // The fetched code becomes the token and the user name is stored as uid; the
                    // step is then recorded from this thread, not the main thread.
                    String authCode = SDT.fetchAuthCode(appId, packageName, packageSign);
                    authToken.setToken(authCode);
                    // 额外存储uid
                    authToken.setUid(Account.getInstance().getUserName());
                    recordStep(STEP_AUTH_DONE);
                }
            }, "authCode");
            thread.start();
        }
    }


    /**
     * Records STEP_AUTH_DONE on success and on most failures, and copies a failure's errno into
     * authToken.
     */
    public ShelfItemInfo authCallback = new ShelfItemInfo() {
        @Override
        public void onStart() {
        }

        @Override
        public void onAuthResult(boolean result, int errno, AuthToken token, String tag) {
            if (result) {
                // The received token replaces the one made in onCreate and is the one
                // finishWithResult caches.
                authToken = token;
                recordStep(STEP_AUTH_DONE);
            } else if (!result && isAppInfoLoaded && Device.getNetworkType() != -1) {
                if (null != token && null != authToken) {
                    authToken.setErrorno(token.getErrorno());
                }
                // Errno 6 relaunches login and leaves the step open, so a later RESULT_OK calls
                // loadAppInfo, which requests the token again.
                if (null != token && token.getErrorno() == ERROR_CODE_LOGIN_REQUIRED) {
                    launchLogin();
                } else {
                    recordStep(STEP_AUTH_DONE);
                }
            } else {
                if (null != token && null != authToken) {
                    authToken.setErrorno(token.getErrorno());
                }
                recordStep(STEP_AUTH_DONE);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The pending timer is removed so it cannot record a step after the cancel.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        if (authToken != null) {
            authToken.setErrorno(-10);
        }
        // The result is published before the normal back handling; an IllegalStateException from
        // that handling is logged and ignored.
        finishWithResult(false);
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            LOG.e(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
            // Any other result from login, including a cancel, fails the run with errno -12.
            if (resultCode == RESULT_OK) {
                loadAppInfo();
            } else {
                authToken.setErrorno(-12);
                finishWithResult(false);
            }
        }
    }

    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click records only the confirmation; success still waits for the token answer.
            recordStep(STEP_APP_INFO);
        }
    };

    @Override
    public void onNavigationClick(View v) {
        // Same cancel as back: the timer is removed, errno is set to -10 and failure is reported.
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        authToken.setErrorno(-10);
        finishWithResult(false);
    }

    public OnUiHeaderClickListener headerClickListener = new OnUiHeaderClickListener() {
        @Override
        public void onHeaderClick(Position position) {
            // Only the left header position cancels; other positions are ignored.
            if (position == Position.left) {
                timeoutHandler.removeMessages(MSG_TIMEOUT);
                authToken.setErrorno(-10);
                finishWithResult(false);
            }
        }
    };

    /**
     * Created along with the activity and tied to that thread's Looper; messages other than
     * MSG_TIMEOUT are ignored.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    recordStep(STEP_APP_INFO);
                    break;
            }
        }
    };
}
