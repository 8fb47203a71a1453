package com.torbedor.iReader.cartoon.ui;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonSaleView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanmuInfoView;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import zalverel.account.LoginHelper;
import zalverel.cartoon.BookPayInfo;
import zalverel.cartoon.CartoonBookController;
import zalverel.cartoon.CartoonBookHelper;
import zalverel.cartoon2.BaseDownloadActivity;
import zalverel.cartoon2.SimpleCallback;
import zalverel.feature.FeatureSwitch;
import zalverel.book.PendantLoader;
import zalverel.operation.pendant.BuyInfo;
import zalverel.operation.pendant.FloatConfig;
import zalverel.operation.pendant.FloatMessage;
import zalverel.operation.pendant.PendantInfo;
import zalverel.purchase.PurchaseEvents;
import zalverel.readtime.ReadTimeTracker;
import zalverel.vip.VipRenewDialog;
import java.util.List;

/**
 * 漫画阅读器主界面。
 */
public class ActivityCartoon extends BaseDownloadActivity implements SimpleCallback, CartoonSaleView.SaleListener {
    public static final String TAG = "ActivityCartoon";

    public CartoonBookController bookData;
    public CartoonViewPager viewPager;
    public CartoonListView listView;
    public String bookId;
    public SparseArray<CartoonPaintHead> paintHeads;
    public Runnable delayedTask;

    public BuyInfo buyInfo;
    public PendantLoader.PendantListener mChapterCache;
    public PendantLoader pendantLoader;
    public boolean adPending;

    public SystemBarTintManager tintManager;

    public boolean isFullScreen2;

    public ZyEditorView editorView;

    public DanmuInfoView danmuInfoView;

    public View anchorView;

    public boolean danmuEnabled;
    public ReadTimeTracker readTimeTracker;
    /** 悬浮信息条 */
    public FloatMessage feeInfo;
    public long lastActionTime;

    public BookPayInfo currentChapter;
    // 进入阅读页时读到的系统熄屏时长
    public int bookshelfState;

    private void addBookmark() {
        TaskMgr.getInstance().addFeatureTask(7);
        CartoonPaintHead head = paintHeads.get(bookData.getCurrentChapterIndex());
        // A chapter without a paint head is bookmarked with an empty name.
        String chapterName = head == null ? "" : head.mChapName;
        // An existing bookmark and a failed add show the same toast; the feature task is counted
        // before either check.
        if (bookData.isBookmarked()) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        } else if (!bookData.addBookmark(chapterName)) {
            APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
        }
    }

    /**
     * 把目标页的弹幕数显示到弹幕入口上。
     */
    private void seekDanmuToChapter(CartoonPaintHead.Page page) {
        // A page without an owner leaves the current count on the button untouched.
        if (page == null || page.owner == null)
            return;
        int index = page.getDanmuCount();
        // A negative count is shown as zero.
        index = Math.max(index, 0);
        danmuInfoView.setCount(index);
    }

    public static boolean isShowingDanmaku(ActivityCartoon activity) {
        return activity.isFullScreen2;
    }

    /**
     * 有悬浮消息时通过书城插件展示，否则隐藏。
     */
    private void showFloatMessageView() {
        // The float is hidden when there is no message or the activity is finishing.
        if (feeInfo == null || isFinishing()) {
            hideFloatMessage();
        } else {
            // The plugin is installed from assets before the proxy is requested. If no proxy can
            // be created, the method returns without hiding or binding anything.
            PluginManager.installAssetPlugin("pluginweb_bookbrowser");
            BookBrowserProxy proxy = ProxyFactory.createProxy(BookBrowserProxy.class);
            if (proxy == null)
                return;
            LOG.E(TAG, "showFloatMessageView");
            attachMessageView(ActivityCartoon.this, proxy);
            bindFloatMessage(feeInfo, proxy);
        }
    }

    private void setupDanmakuButton() {
        danmuInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //快速点击    防重
                if (Util.inQuickClick(800)) {
                    return;
                }
                // 点击埋点：漫画阅读页弹幕入口
                if (getBookInfo(ActivityCartoon.this) != null && getBookInfo(ActivityCartoon.this).getBookItem() != null) {
                    ActivityCartoon cartoon = ActivityCartoon.this;
                    reportClickEvent(cartoon, "reading",
                            getBookInfo(cartoon).getBookItem().mName, getBookInfo(ActivityCartoon.this).getBookId(),
                            isShowingEditor(ActivityCartoon.this) ? "danmaku_edit" : "danmaku_open", null);
                }
                if (isShowingEditor(ActivityCartoon.this)) {
                    // A logged-out user is sent to login with no callback, so the editor does not
                    // open after login.
                    if (PluginRely.isLoginSuccess()) {
                        getEditorView(ActivityCartoon.this).setVisibility(View.VISIBLE);
                    } else {
                        LoginHelper.startLoginNoCallback(ActivityCartoon.this);
                    }
                } else {
                    openDanmaku(ActivityCartoon.this);
                }
            }
        });
    }

    private void initScreenOffTimeout() {
        // Any pending reminder is removed first, so entering again restarts the timer instead of
        // queuing a second reminder.
        getHandler().removeMessages(451);
        long timeOutMinutes = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // Zero or less turns the reminder off. Minutes become milliseconds, e.g. 30 * 60000 =
        // 1800000.
        if (timeOutMinutes > 0) {
            // 到达休息提醒时长后发出提醒消息
            getHandler().sendEmptyMessageDelayed(451, timeOutMinutes * 60000);
        }
        try {
            // If the setting is missing, the exception is logged, restScreenOn is skipped and
            // bookshelfState keeps its old value.
            bookshelfState = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
            restScreenOn();
        } catch (Settings.SettingNotFoundException e) {
            LOG.e(e);
        }
    }

    public static String getCurrentUrl(ActivityCartoon activity) {
        // Returns the id last stored by loadChapter.
        return activity.bookId;
    }

    public void applySystemBarWorkaround() {
        // Applies only on API 18, and only when the read config hides the system bar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                showSystemStatusBar();
            }
        }
    }

    public void showFeeDialogDelayed() {
        if (IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The orientation is checked after the 800 ms delay, so it reflects the state
                    // at that moment. In landscape nothing is shown.
                    if (isLandscape(ActivityCartoon.this)) {
                        return;
                    }
                    if (getChapterBuyInfo(ActivityCartoon.this) != null) {
                        // This pending flag is set before the dialog is shown.
                        setAdPending(ActivityCartoon.this, true);
                        getChapterBuyInfo(ActivityCartoon.this).bookId = getBookInfo(
                                ActivityCartoon.this).getBookId();
                        VipRenewDialog.show(ActivityCartoon.this,
                                getChapterBuyInfo(ActivityCartoon.this), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The fee page opens only when the buy info carries a fee
                                        // URL; otherwise the click does nothing.
                                        if (!TextUtils.isEmpty(getChapterBuyInfo(ActivityCartoon.this).feeUrl)) {
                                            Intent intent = new Intent(ActivityCartoon.this,
                                                    ActivityFee.class);
                                            intent.putExtra("feeUrl", getChapterBuyInfo(
                                                    ActivityCartoon.this).feeUrl);
                                            intent.putExtra("feetype", "vipRenew");
                                            intent.putExtra("start_from", 1);
                                            // Every fee page launch in this class uses request
                                            // code 4096, so all their results come back under the
                                            // same code.
                                            startActivityForResult(intent, 4096);
                                            Util.overridePendingTransition(ActivityCartoon.this,
                                                    R.anim.slide_in_bottom_500, 0);
                                        }
                                    }
                                });
                    }
                }
            }, 800);
        }
    }

    @Override
    public void onBuy() {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }

        // Login is demanded only when the download is not ready.
        if (!isDownloadReady() && !PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
            return;
        }
        if (currentChapter != null) {
            // 计费单位为 10 时按整本购买上报
            boolean wholeBook = currentChapter.feeUnit == 10;
            // A whole-book purchase reports an empty chapter id; otherwise the id is turned into a
            // string.
            reportPayClick(wholeBook   ? "buy_all" : "buy", wholeBook ? "" : currentChapter.chapterId + "");
        }
        if (currentChapter != null && currentChapter.payTemplate != null) {
            if (currentChapter.payTemplate.buttons != null) {
                // This assumes the list holds at least one button; only the first button decides
                // the flow.
                BookPayInfo.PayTemplate.PayButton btn = currentChapter.payTemplate.buttons.get(0);
                if ("api_command".equals(btn.type)) {
                    if (bookData != null) {
                        bookData.orderChapter(btn.url, new CartoonBookController.OrderCallback() {

                            @Override
                            public void onFailure() {
                                if (isActivityVisibleFor(ActivityCartoon.this) && getHandler() != null) {
                                    getHandler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (getPageView(ActivityCartoon.this) != null) {
                                                getPageView(ActivityCartoon.this).refresh();
                                            }
                                        }
                                    }, 200);
                                }
                                // Both flags are cleared on every failure. The refresh is posted
                                // 200 ms later, and only when the activity is visible.
                                setOrderPending(ActivityCartoon.this, false);
                                setBuyInProgress(ActivityCartoon.this, false);
                            }

                            @Override
                            public void onSuccess() {
                                PurchaseEvents.Dispatcher.onPurchased(
                                        getCurrentChapter(ActivityCartoon.this).rawJson);
                                PluginRely.mRefreshBookDetail = true;
                                if (getCartoonPageView(ActivityCartoon.this) != null) {
                                    getCartoonPageView(ActivityCartoon.this).refresh();
                                }
                            }

                            @Override
                            public void onInsufficientBalance() {
                                // Only a logged-out user is sent to login; a logged-in user gets
                                // no action here.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(ActivityCartoon.this);
                                }
                            }
                        });
                    }
                    return;
                } else if ("half_h5".equals(btn.type)) {
                    Intent intent = new Intent(this, ActivityFee.class);
                    intent.putExtra("feeUrl", btn.url);
                    startActivityForResult(intent, 4096);
                    Util.overridePendingTransition(this, R.anim.slide_in_bottom_500, 0);
                    return;
                }
            }
            // A template with no buttons, or with an unrecognised first button type, ends here
            // without opening any page.
            return;
        }
        // Reached only when there is no current chapter or it has no pay template.
        startActivityForResult(new Intent(this, ActivityFee.class), 4096);
    }

    public void loadChapter(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // While adPending is set, the call returns before anything changes, so bookId, the pendant
        // data and the reload timer keep their previous state.
        if (adPending) {
            return;
        }
        // Stored before loading, so the delayed reload and getCurrentUrl use the most recent id.
        bookId = id;
        // The action time is recorded only when the feature switch is on and read time should be
        // recorded.
        if (FeatureSwitch.isEnabled() && shouldRecordReadTime()) {
            lastActionTime = System.currentTimeMillis();
        }
        // The listener and loader are built only when neither buy info nor a loader exists; later
        // calls reuse the same loader and only load the new id.
        if (buyInfo == null && pendantLoader == null) {
            mChapterCache = new PendantLoader.PendantListener() {

                @Override
                public void onLoaded(BuyInfo info,
                                     PendantInfo pendant, FloatConfig config,
                                     List<FloatMessage> list) {
                    setListener(ActivityCartoon.this, info);
                    setFloatConfig(ActivityCartoon.this, config);
                    // Only the first message is kept as feeInfo; a null or empty list clears
                    // feeInfo and the pendants.
                    if (list != null && list.size() > 0) {
                        setFloatMessagePending(ActivityCartoon.this, true);
                        setFeeInfo(ActivityCartoon.this, list.get(0));
                        // With the orientation locked, the display is refreshed and the float is
                        // marked as not showing at once.
                        if (isOrientationLocked(ActivityCartoon.this)) {
                            refreshDisplay(ActivityCartoon.this);
                            setFloatShowing(ActivityCartoon.this, false);
                        }
                        LOG.E(TAG, "mPendants type = " + getFeeInfo(ActivityCartoon.this).type);
                    } else {
                        setFeeInfo(ActivityCartoon.this, null);
                        clearPendants(ActivityCartoon.this);
                    }
                }

                @Override
                public void onLoadFail() {
                    // A failed load only clears the showing flag; the previous feeInfo stays.
                    setFloatShowing(ActivityCartoon.this, false);
                }
            };
            pendantLoader = new PendantLoader(mChapterCache);
        }
        pendantLoader.load(id);
        // 启动一个定时任务,延时十分钟执行,如果十分钟后,该页面不调用finish(),会重新用 bookId,加载一次购买信息
        if (delayedTask == null) {
            delayedTask = new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing() && getPendantLoader(ActivityCartoon.this) != null && !TextUtils.isEmpty(getCurrentUrl(ActivityCartoon.this)))
                        loadChapter(getCurrentUrl(ActivityCartoon.this));
                }
            };
        } else {
            // The earlier post is removed before posting again, so repeated loads restart the ten
            // minute window and never stack several reloads.
            IreaderApplication.getInstance().getHandler().removeCallbacks(delayedTask);
        }
        // 10 * 60 * 1000 = 600000 ms. The runnable calls loadChapter again, which posts it again,
        // so the reload repeats every ten minutes until the activity finishes or the loader or the
        // current id is gone.
        IreaderApplication.getInstance().getHandler().postDelayed(delayedTask, 10 * 60 * 1000);
        initRenderParams();
        if (readTimeTracker != null) {
            readTimeTracker.onResume();
        }

    }

    // 在没有控制栏和弹幕编辑框显示的情况下，隐藏导航栏。
    public void hideNavigationBarIfIdle() {
        // The navigation bar is closed only when none of the three control windows is showing and
        // the editor is hidden.
        if (!mControl.isShowing(900000001)
                && !mControl.isShowing(900000000)
                && !mControl.isShowing(800000000)
                && editorView.getVisibility() != View.VISIBLE) {
            SystemBarUtil.closeNavigationBar(this);
        }
    }

    @Override
    public void onBuyBatch() {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.booklist_nonet_toast);
            return;
        }
        if (!isDownloadReady() && !PluginRely.isLoginSuccess()) {
            PluginRely.login(this);
            return;
        }
        // 点击埋点：漫画阅读页批量购买按钮
        reportPayClick("buy_batch", "");
        // The batch order URL carries the book id and the current chapter index before the common
        // parameters are appended.
        String feeUrl = URL.URL_CARTOON_ORDER_CREATEBATCH + "&bid=" + bookData.getBookId() + "&cid=" + bookData.chapterIndex;
        feeUrl = URL.appendURLParam(feeUrl);
        CartoonBookHelper.startReFeeActivity(this, feeUrl);
    }

    public void showPushPermissionDialog() {
        final AlertDialogController mAlertDialogController = new AlertDialogController();
        String title = getString(R.string.warn_push_permission);
        mAlertDialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int level, Object msg) {
                // push 权限弹窗点击
                if ((level == 12)) {
                    // Level 12 is reported as a cancel click, and nothing is sent when no book
                    // info is available.
                    if(getBookInfo(ActivityCartoon.this) ==null){
                        return;
                    }

                    ArrayMap<String, String> pushCancel = new ArrayMap<>();
                    pushCancel.put("page_type", "reading");
                    pushCancel.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                    pushCancel.put("page_key", String.valueOf(getBookInfo(ActivityCartoon.this).getBookItem().mBookID));
                    pushCancel.put("cli_res_type", "cancel");
                    pushCancel.put("block_type", "window");
                    pushCancel.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                    pushCancel.put("block_id", "");
                    pushCancel.put("block_pos", "");
                    PluginRely.clickEvent(pushCancel, true, null);
                } else if (level == 11) {
                    // Level 11 opens the settings page and reports a set click.
                    Intent intent = new Intent(ActivityCartoon.this, ActivityMySetting.class);
                    ActivityCartoon.this.startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    ArrayMap<String, String> mLoginMap = new ArrayMap<>();
                    mLoginMap.put("page_type", "reading");
                    mLoginMap.put("page_name", getBookInfo(ActivityCartoon.this).getBookItem().mName);
                    mLoginMap.put("page_key", String.valueOf(getBookInfo(ActivityCartoon.this).getBookItem().mBookID));
                    mLoginMap.put("cli_res_type", "set");
                    mLoginMap.put("block_type", "window");
                    mLoginMap.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
                    mLoginMap.put("block_id", "");
                    mLoginMap.put("block_pos", "");
                    PluginRely.clickEvent(mLoginMap, true, null);
                }
            }
        });
        String action = getString(R.string.op_no);
        String doAction = getString(R.string.op_go_to_settings);
        mAlertDialogController.showDialog(this, title, "", action, doAction, true, true);
        // The exposure event is sent right after the dialog is shown, and it reads the book from
        // bookData.
        ArrayMap<String, String> mLoginMap = new ArrayMap<>();
        mLoginMap.put("page_type", "reading");
        mLoginMap.put("page_name", bookData.getBookItem().mName);
        mLoginMap.put("page_key", String.valueOf(bookData.getBookItem().mBookID));
        mLoginMap.put("cli_res_type", "expose");
        mLoginMap.put("block_type", "window");
        mLoginMap.put("block_name", "\u7981\u7528\u63d0\u793a\u5f39\u7a97");
        mLoginMap.put("block_id", "");
        mLoginMap.put("block_pos", "");
        PluginRely.showEvent(mLoginMap, true, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the screen-on period.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            restScreenOn();
        }
        // 沉浸模式下该浮层显示时，返回键先关闭浮层再退出阅读页
        if (this.mControl.isShowing(900000000) && isEnableImmersive()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The overlay closes without animation, and finish follows 100 ms later. Returning
            // true consumes the back key so it is not handled again.
            mControl.dismissWithoutAnimation(900000000);
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        // The controls see the key first; super gets it only when they do not consume it.
        if (mControl.dispathKey(event) || super.dispatchKeyEvent(event)) {
            return true;
        }
        return false;
    }

}
