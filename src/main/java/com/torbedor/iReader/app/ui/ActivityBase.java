package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's activities: it makes itself the current activity in APP while resumed, owns a
 * main-thread handler whose messages reach handleMessage, the progress and alert dialogs, the
 * window control for menus and panels, the page stack (CoverFragmentManager), the swipe-back
 * gesture, the status bar tint and the night/theme notifications.
 */
public class ActivityBase extends FragmentActivity implements Handler.Callback, IToolbar, OnThemeChangedListener,
        IAddThemeView, GlobalObserver.NightChangeObserver {

    /** Time the last third-party splash ad was shown, for the warm start interval. */
    public static long mCurrentTime = 0;

    /** Data that plugin pages leave for the pages below them to refresh from, by key. */
    public static Map<String, Map<String, String>> mSyncRefreshData;

    public Handler mHandler;
    public WindowControl mControl;
    public CoverFragmentManager mFragmentManager;
    private ViewTreeObserver.OnGlobalLayoutListener mDecorLayoutListener;
    private int mDecorWidth;
    private int mDecorHeight;
    public ZYToolbar mToolbar;
    public NightShadowView mNightShadowView;
    public ListDialogHelper mListDialogHelper;
    public AlertDialogController mAlertDialogController;
    public ProgressDialogHelper mProgressDialog;
    public APP.ProgressDialogListener mDialogListener;
    public Object mDialogParam;
    public int mProgressDialogWeight;
    public SystemBarTintManager mSystemBarTintManager;
    public IDefaultFooterListener mDialogEventListener;
    public Object mDialogEventData;

    /**
     * Messages that show an alert dialog: obj holds title and message, arg1 the buttons; the
     * listener set by setDialogEventListener gets the buttons.
     */
    public static final int MSG_SHOW_DIALOG = 3103;
    public static final int MSG_SHOW_DIALOG_LOGOUT = 3105;

    /** Set by subclasses when onNewIntent brought them a new intent. */
    public boolean mHasNewIntent;
    /** Started from outside the app (push, link): finishing goes back to the shelf. */
    public boolean isNeedStartBookShelf;
    /** Finishing without the slide-out animation. */
    public boolean mIsDisableExitAnim;
    public boolean mIsStoped;
    public boolean mIsResumed;
    public boolean mGuestureEnable = true;
    public GestureDetector mGestureDetector;

    public ArrayList<OnThemeChangedListener> mThemeListeners = new ArrayList<>();
    public ArrayList<ThemeView> mThemeViews = new ArrayList<>();

    /**
     * A view whose themed attribute (type: "background", "textColor" or "src") is set again from
     * the resource resId on a theme change.
     */
    public static class ThemeView {
        public final View view;
        public final String type;
        public final int resId;

        public ThemeView(View view, String type, int resId) {
            this.view = view;
            this.type = type;
            this.resId = resId;
        }
    }

    /**
     * Each caller gets its own inflater: a page's host sets the page's factory on the inflater it
     * gets, and an inflater takes one factory only.
     */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            return ((LayoutInflater) super.getSystemService(name)).cloneInContext(this);
        }
        return super.getSystemService(name);
    }

    // ---- lifecycle ----

    /** Runs before the window is set up, for subclasses that must change the intent or theme first. */
    public void beforeOnCreate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        beforeOnCreate();
        super.onCreate(savedInstanceState);
        if (mSyncRefreshData == null) {
            mSyncRefreshData = new HashMap<>();
        }
        mHandler = new Handler(Looper.getMainLooper(), this);
        mControl = new WindowControl(this);
        mFragmentManager = new CoverFragmentManager(this);
        if (getIntent() != null) {
            isNeedStartBookShelf = getIntent().getBooleanExtra("isNeedStartBookshelf", false);
        }
        APP.setCurrActivity(this);
        if (isTransparentStatusBarAble()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mSystemBarTintManager = new SystemBarTintManager(this);
            mSystemBarTintManager.setStatusBarTintEnabled(true);
            mSystemBarTintManager.setStatusBarTintColor(getStatusBarBgColor());
        }
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return onSwipeBack(e1, e2, velocityX, velocityY);
            }
        });
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        BEvent.onActivityCreate(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsStoped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        mIsStoped = false;
        setCurrAcvitity();
        APP.sIsFontground = true;
        BEvent.onActivityResume(this);
    }

    /** Makes this the current activity in APP; lock screens keep the one they cover. */
    public void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        BEvent.onActivityPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsStoped = true;
    }

    @Override
    public void onDestroy() {
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismissDialog();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }

    public boolean isStoped() {
        return mIsStoped;
    }

    // ---- content ----

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentSet();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentSet();
    }

    private void onContentSet() {
        initToolbar();
        if (isSupportNight() && mNightShadowView == null) {
            mNightShadowView = new NightShadowView(this);
            ((ViewGroup) getWindow().getDecorView()).addView(mNightShadowView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mDecorLayoutListener == null) {
            final View decorView = getWindow().getDecorView();
            mDecorLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only a change of the window's size is passed on, not every layout pass.
                    if (decorView.getWidth() != mDecorWidth || decorView.getHeight() != mDecorHeight) {
                        mDecorWidth = decorView.getWidth();
                        mDecorHeight = decorView.getHeight();
                        onGlobalLayoutChanged(decorView);
                    }
                }
            };
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(mDecorLayoutListener);
        }
    }

    /** Told when the size of the window's decor view changes (split screen, rotation, cut-outs). */
    public void onGlobalLayoutChanged(View fullDecorView) {
    }

    /**
     * Binds the ZYToolbar of the content: navigation and menu clicks come here, then
     * assembleToolbar fills it in.
     */
    public void initToolbar() {
        View found = findViewById(R.id.toolbar_layout_id);
        if (!(found instanceof ZYToolbar)) {
            return;
        }
        mToolbar = (ZYToolbar) found;
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
        addThemeView(mToolbar);
    }

    /** The view that darkens the window in night mode; null for pages without night mode. */
    public NightShadowView getNightShadowView() {
        return mNightShadowView;
    }

    @Override
    public void finish() {
        super.finish();
        if (isNeedStartBookShelf && !ActivityBookShelf.activityStarted) {
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /** Finishes the welcome screen once this one is up. */
    public void closeWelcomeActivity() {
        Activity welcome = APP.welcomeActivity;
        if (welcome != null && welcome != this) {
            welcome.finish();
            APP.welcomeActivity = null;
        }
    }

    /** Tells the user when external storage cannot be used. */
    public void alertSdcard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            APP.showToast(R.string.tip_sdcard_error);
        }
    }

    // ---- messages ----

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Messages sent through APP to this activity. A book to open goes on to the application's
     * handler; the rest go to onHandleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if ((msg.what == MSG_SHOW_DIALOG || msg.what == MSG_SHOW_DIALOG_LOGOUT) && msg.obj instanceof String[]) {
            String[] texts = (String[]) msg.obj;
            showDialogOfMessage(texts.length > 0 ? texts[0] : "", texts.length > 1 ? texts[1] : "", msg.arg1);
            return true;
        }
        if (msg.what == APP.MSG_OPEN_BOOK) {
            Handler appHandler = IreaderApplication.getInstance().getHandler();
            if (appHandler != null) {
                Message copy = Message.obtain(msg);
                appHandler.sendMessage(copy);
            }
            return true;
        }
        onHandleMessage(msg);
        return true;
    }

    /** Messages of this activity that handleMessage leaves. */
    public void onHandleMessage(Message msg) {
    }

    // ---- progress dialog ----

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public void showProgressDialog(String msg, APP.ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    /** listener gets onCancel(param) when the user cancels the dialog. */
    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object param) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogHelper(this);
        }
        mDialogListener = listener;
        mDialogParam = param;
        mProgressDialog.setDialogListener(wrap(listener), param);
        mProgressDialog.show(msg);
    }

    /**
     * As above, with the weight of the dialog (see setProgressDialogWeight), whether it keeps the
     * navigation bar hidden (a reader without system bars), and a listener for its dismissal.
     */
    public void showProgressDialog(String msg, int weight, boolean hideNavigationBar,
            DialogInterface.OnDismissListener dismissListener, APP.ProgressDialogListener listener, Object param) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogHelper(this);
        }
        mProgressDialogWeight = weight;
        mDialogListener = listener;
        mDialogParam = param;
        mProgressDialog.setDialogListener(wrap(listener), param);
        mProgressDialog.showDialog(msg, true, dismissListener, hideNavigationBar);
    }

    private APP.OnCancelCallback wrap(final APP.ProgressDialogListener listener) {
        if (listener == null) {
            return null;
        }
        return new APP.OnCancelCallback() {
            @Override
            public void onCancel(Object param) {
                mDialogListener = null;
                listener.onCancel(param);
            }
        };
    }

    public void hideProgressDialog() {
        mDialogListener = null;
        mDialogParam = null;
        if (mProgressDialog != null && mProgressDialog.isDialogProgressShown()) {
            mProgressDialog.hide();
        }
    }

    /** Hides the progress dialog; reason tells why, for the log. */
    public void hideProgressDialog(int reason) {
        LOG.D("ActivityBase", "hideProgressDialog reason " + reason);
        hideProgressDialog();
    }

    /** Cancels the dialog, so that its listener hears of it. */
    public void cancelProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    public boolean isDialogProgressShown() {
        return mProgressDialog != null && mProgressDialog.isDialogProgressShown();
    }

    /** The value the cancel listener of the progress dialog gets. */
    public void setDialogParam(Object param) {
        mDialogParam = param;
        if (mProgressDialog != null) {
            mProgressDialog.setDialogListener(wrap(mDialogListener), param);
        }
    }

    /** Closes whatever dialog this activity shows, when it goes out of sight. */
    public void tryDismissDialog() {
        if (isDialogProgressShown()) {
            hideProgressDialog();
        }
        if (isShowDialog()) {
            mAlertDialogController.dismiss();
        }
    }

    public APP.ProgressDialogListener getDialogProgressListener() {
        return mDialogListener;
    }

    /** Replaces the cancel listener of the dialog now shown, and the value it gets. */
    public void setDialogListener(APP.ProgressDialogListener listener, Object param) {
        mDialogListener = listener;
        mDialogParam = param;
        if (mProgressDialog != null) {
            mProgressDialog.setDialogListener(wrap(listener), param);
        }
    }

    /** Replaces the cancel listener of the dialog now shown. */
    public void setDialogListener(APP.ProgressDialogListener listener) {
        mDialogListener = listener;
        if (mProgressDialog != null) {
            mProgressDialog.setDialogListener(wrap(listener), mDialogParam);
        }
    }

    /** How much the progress dialog shown now matters; 0 once it is gone. */
    public void setProgressDialogWeight(int weight) {
        mProgressDialogWeight = weight;
    }

    public int getProgressDialogWeight() {
        return mProgressDialogWeight;
    }

    // ---- alert dialogs ----

    /** The listener, and the data handed to it, of the next dialog shown from a message. */
    public void setDialogEventListener(IDefaultFooterListener listener, Object data) {
        mDialogEventListener = listener;
        mDialogEventData = data;
    }

    private void showDialogOfMessage(String title, String message, int buttons) {
        if (isFinishing()) {
            return;
        }
        final IDefaultFooterListener listener = mDialogEventListener;
        final Object data = mDialogEventData;
        mDialogEventListener = null;
        mDialogEventData = null;
        AlertDialogController controller = getAlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (listener != null) {
                    listener.onEvent(which, data);
                }
            }
        });
        controller.showDialog(this, message, title, buttons);
    }

    public AlertDialogController getAlertDialogController() {
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    public boolean isShowDialog() {
        return mAlertDialogController != null && mAlertDialogController.isShowing();
    }

    /** Closes the alert dialog without telling its listener of a cancel. */
    public void dismissDialogWithoutNegativeCk() {
        if (mAlertDialogController != null) {
            mAlertDialogController.dismiss();
        }
    }

    // ---- pages ----

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    /** The view the pages and panels are added to. */
    public ViewGroup getRootViewGroup() {
        return (ViewGroup) getWindow().getDecorView();
    }

    @Override
    public void onBackPressed() {
        if (mFragmentManager != null && mFragmentManager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mFragmentManager != null && mFragmentManager.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFragmentManager != null && mFragmentManager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFragmentManager != null && mFragmentManager.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragmentManager != null) {
            mFragmentManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- swipe back ----

    /** Whether a swipe to the right closes this activity. */
    public boolean isEnableGuesture() {
        return true;
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
    }

    public void setGuestureEnabled(boolean enable) {
        setGuestureEnable(enable);
    }

    /** A fast swipe from the left edge to the right closes the activity. */
    public boolean onSwipeBack(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (!mGuestureEnable || !isEnableGuesture() || start == null || end == null) {
            return false;
        }
        if (mFragmentManager != null && mFragmentManager.getFragmentCount() > 0) {
            return false;
        }
        float dx = end.getX() - start.getX();
        float dy = Math.abs(end.getY() - start.getY());
        int edge = Util.dipToPixel2(this, 30);
        if (start.getX() < edge && dx > dy * 2 && velocityX > 1000) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null && mGuestureEnable && isEnableGuesture()) {
            mGestureDetector.onTouchEvent(ev);
        }
        if (mFragmentManager != null && mFragmentManager.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---- screen ----

    public boolean isScreenPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        APP.isInMultiWindowMode = isInMultiWindowMode;
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    /** Told when the activity enters or leaves split screen. */
    public void onCustomMultiWindowChanged(boolean isEnableMultiWindow) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        APP.isScreenPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether the device shows a navigation bar. */
    public boolean phoneHasNav() {
        return DeviceInfor.hasNavigationBar(this);
    }

    /** The panels that a screen shows along its bottom edge (reader menus); null when it has none. */
    public ArrayList<View> getBottomView() {
        return null;
    }

    /**
     * Sets the window brightness the reader settings ask for (night mode has its own); automatic
     * brightness leaves it to the system. The level is kept at 0.03 at least.
     */
    public void setBrightnessToConfig() {
        boolean night = ConfigMgr.getInstance().getReadConfig().isNightMode();
        boolean auto = night ? ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight
                : ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
        float level = night ? ConfigMgr.getInstance().getReadConfig().mBrightnessForNight
                : ConfigMgr.getInstance().getReadConfig().mBrightness;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = auto ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(0.03f, level);
        getWindow().setAttributes(lp);
    }

    /** Lets the system decide the brightness again. */
    public void setBrightnessToSystem() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    public final Runnable mScreenOffRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Keeps the screen lit for the minutes the reader settings give from now on (less than 0:
     * always; 0: as the system decides).
     */
    public void restScreenOn() {
        int minutes = ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime;
        mHandler.removeCallbacks(mScreenOffRunnable);
        if (minutes == 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (minutes > 0) {
            mHandler.postDelayed(mScreenOffRunnable, minutes * 60 * 1000L);
        }
    }

    /** Immersive reading: the reader setting is on and the device can hide the bars. */
    public boolean isEnableImmersive() {
        return ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(this);
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ---- status bar ----

    /** Whether the content goes under a tinted, translucent status bar. */
    public boolean isTransparentStatusBarAble() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isSupportTranslucentBar();
    }

    public boolean isSupportTranslucentBar() {
        return true;
    }

    public int getStatusBarBgColor() {
        return Color.TRANSPARENT;
    }

    /** The padding the content needs at the top to stay clear of the status bar. */
    public int getContentPaddingTop() {
        return isTransparentStatusBarAble() ? Util.getStatusBarHeight() : 0;
    }

    public boolean isNeedShowShadow() {
        return false;
    }

    // ---- kinds of page ----

    public boolean isReadingPage() {
        return false;
    }

    public boolean isAppLockPage() {
        return false;
    }

    public boolean isThemeToolbar() {
        return true;
    }

    public boolean isSupportNight() {
        return true;
    }

    /** Whether coming back to this page after a while may show a splash ad. */
    public boolean isSupportStartShowAd() {
        return true;
    }

    // ---- toolbar ----

    @Override
    public void assembleToolbar() {
    }

    @Override
    public void onNavigationClick(View view) {
        finish();
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        return false;
    }

    // ---- theme and night ----

    @Override
    public void onNightChanged() {
        if (mFragmentManager != null) {
            mFragmentManager.onNightChanged();
        }
    }

    @Override
    public void onThemeChanged(boolean isReaderPlugin) {
        ThemeManager theme = ThemeManager.getInstance();
        for (ThemeView item : mThemeViews) {
            if ("background".equals(item.type)) {
                item.view.setBackgroundDrawable(theme.getDrawable(item.resId));
            } else if ("textColor".equals(item.type) && item.view instanceof TextView) {
                ((TextView) item.view).setTextColor(theme.getColorStateList(item.resId));
            } else if ("src".equals(item.type) && item.view instanceof ImageView) {
                ((ImageView) item.view).setImageDrawable(theme.getDrawable(item.resId));
            }
        }
        for (OnThemeChangedListener listener : new ArrayList<>(mThemeListeners)) {
            listener.onThemeChanged(isReaderPlugin);
        }
    }

    @Override
    public void addThemeView(View view, String type, int resId) {
        if (view != null) {
            mThemeViews.add(new ThemeView(view, type, resId));
        }
    }

    @Override
    public void addThemeView(OnThemeChangedListener view) {
        if (view != null && !mThemeListeners.contains(view)) {
            mThemeListeners.add(view);
        }
    }

    // ---- helpers ----

    public Activity getActivity() {
        return this;
    }
}
