package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.net.HttpChannel;

import analytics.AnalyticsTracker;
import app.magazine.BookMarkController;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.idea.IdeaManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import dict.plugin.DictPluginInstaller;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.freemode.TryUsePrivilegeManager;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import zalverel.readpage.PageAdDialog;
import zalverel.readpage.PageAdHelper;
import app.magazine.PageAdListener;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.plugin.PageRouter;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsPlaybackController;
import app.util2.StringUtils;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    private static final String GUIDE_SHOW_KEY = "guideOld19";
    public static long lastOpenTime = -1L;
    public String bookId;
    public Activity_BookBrowser_TXT activity;
    public BookView bookView;
    public FrameLayout popupContainer;
    public ConfigChanger configChanger;
    public BaseBookReader bookController;
    public int chapterIndex2 = -10;
    public int pendingChapterIndex;
    public int lastPageId = -10;
    public boolean chapterLoaded = false;
    public GestureDetector gestureDetector;
    public SystemBarTintManager systemBarTintManager;
    public BookMarkController bookMarkController;
    public TWSManager twsManager;
    public GalleryManager galleryManager;
    public TtsPlaybackController ttsController;
    public IdeaManager ideaManager;
    public IAdPosManager adPosManager;
    public IAdView adView2;
    public GuideUI guideUI;
    public PageAdHelper pageAdHelper;
    public AbsWindow activeWindow2;
    public Rect pageRect;
    public LayoutCore layoutCore;
    public boolean hasPendingUpdate;
    public SerialBookRecommender adDialog;
    public AdProxy adProxy;
    public boolean adRewardPending;

    public boolean isTapConsumed;
    public DelayedRefreshTask ideaDrawingCache;
    public boolean adNotifyEnabled;
    public PageAdDialog pageAdDialog;
    public boolean canOpenBook = true;
    public boolean firstOpenArg;
    public boolean reloadFlag;
    public DictPluginInstaller dictPlugin;

    /**
     * Starts at Integer.MIN_VALUE so it does not equal any page number until a page is recorded.
     */
    public int lastDrawnPage = Integer.MIN_VALUE;
    public boolean pageAdShowing = false;

    public MotionEvent lastMotionEvent = null;
    public boolean mDeleteDialogShowing = false;

    private void prepareTtsMode(WindowReadTTS win, Config_Read config_read) {
        // When TWS is not in reading mode, it is stopped with CHANGE_MODE before TTS starts, and
        // firstOpenArg records that this happened.
        if (!twsManager.isReadingMode()) {
            firstOpenArg = true;
            twsManager.stopWithExitCode(null, true, TWSManager.ExitCode.CHANGE_MODE);
        }
        boolean sysBarEnable = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar;
        if (!sysBarEnable) { // immersive mode also hides the system status bar
            SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
            activity.hideSystemStatusBar();
        }
        clearBookRelations(3);
        twsManager.autoPlayOnResume = false;

        // The view state is set and TTS is marked as switching before the plugin starts, so the
        // switch is already flagged while the plugin comes up.
        mPresenter.setViewState(3, ttsController.getVoiceCode());
        ttsController.setTtsSwitching(true);
        startTtsPlugin();
        // The window is optional. Without it or the config, TTS still starts but no voice, speed
        // or title-bar settings are applied.
        if (win != null && config_read != null) {
            win.setCheckText(config_read.mTTSMode, config_read.mTTSVoiceL, config_read.mTTSVoiceO, 3);
            win.setBackButtonVisible(false);
            win.setTitleBarVisible(false);
            win.setSpeed(config_read.mTTSSpeed);
        }
    }

    public static void invokeApplyFragmentIndex(BookBrowserFragment fragment, int index) {
        fragment.applyFragmentIndex(index);
    }

    /**
     * The same guide UI instance is reused across calls. The need-to-show check runs against
     * GUIDE_SHOW_KEY first.
     */
    private void showOldGuide(String key) {
        if (!GuideUtil.needShowGuide(GUIDE_SHOW_KEY, 1001))
            return;
        if (guideUI == null)
            guideUI = new GuideUI();
        guideUI.postShow(getActivity(), popupContainer, GUIDE_SHOW_KEY);
    }

    /**
     * Overlays snapshots of the current background and text above bookView so the change made by
     * next stays hidden. After 100 ms next runs, and the overlays then fade out over 250 ms.
     * Without both bitmaps, next runs at once with no animation.
     */
    private void transitionWithBitmaps(Runnable next) { // runs the callback with a bitmap fade-out animation
        Bitmap bmpFace = layoutCore.getBgBitmap();
        Bitmap bmpFont = layoutCore.getFontBitmap();
        if (bmpFace != null && bmpFont != null) {
            final ImageView imgFace = new ImageView(getActivity());
            final ImageView imgFont = new ImageView(getActivity());
            imgFace.setScaleType(ImageView.ScaleType.FIT_XY);
            imgFont.setScaleType(ImageView.ScaleType.FIT_XY);
            imgFace.setImageBitmap(bmpFace);
            imgFont.setImageBitmap(bmpFont);
            // The overlays go directly above bookView, face first and then font, so they cover the
            // page but stay under any later children such as popups.
            int index = popupContainer.indexOfChild(bookView);
            popupContainer.addView(imgFace, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            // The font overlay is only as tall as its bitmap, not full height.
            popupContainer.addView(imgFont, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, bmpFont.getHeight()));
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (next != null)
                        next.run();
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            imgFace.setAlpha(1 - (float) animation.getAnimatedValue());
                            imgFont.setAlpha(1 - (float) animation.getAnimatedValue());
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Recycling is posted rather than done inside onAnimationEnd, so the
                            // views are released after the animator has finished its final
                            // callbacks.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.recycleImage(imgFace);
                                    BookSHUtil.recycleImage(imgFont);
                                }
                            });
                        }
                    });
                    valueAnimator.setDuration(250);
                    valueAnimator.start();
                }
            }, 100);
        } else if (next != null) {
            next.run();
        }
    }

    public static float invokeGetTranslation(BookBrowserFragment fragment, View view, boolean isIntervalFlat) {
        return fragment.getTranslation(view, isIntervalFlat);
    }

    /**
     * Sends the current page text with the book and chapter ids to the report page as sorted post
     * data in a new activity. The click is recorded before navigating.
     */
    private void refreshPageStatus() { // opens the book report page with the current page content
        String bookName = getBookId2();
        String chapName = getCurrentChapterName();
        String content = layoutCore.getPageContent();
        Map<String, String> param = new HashMap<String, String>();
        param.put("bid", getBookId4());
        param.put("bname", bookName);
        param.put("btype", "1");
        param.put("cid", String.valueOf(getCurrentChapterIndex()));
        param.put("cname", chapName);
        param.put("content", content);
        Bundle bd = new Bundle();
        bd.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bd.putString("postData", Util.getSortedParamStr(param));
        bd.putBoolean("newActivity", true);
        AutoReadRecorder.recordClick(getBookId4(), getBookId2());
        AnalyticsTracker.trackButtonClick("阅读器", "readMachineClickReport", "1");
        PageRouter.dispatchUrl(true, getActivity(), URL.URL_BOOK_REPORT, bd, -1, true);
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * Checks run in this order. Multi-window mode blocks the switch, portrait without the
     * "type_all" privilege goes to the order page, and an inserted temporary chapter blocks it
     * with a toast. Only then does the switch run on the UI thread.
     */
    private void switchScreenOrientation() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        // The orientation is read before the switch and passed to screenDirectionTo as the current
        // direction.
        final int orientation = activity.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_all")) {
                jumpToOrder();
                return;
            }
        }
        if (adDialog != null && adDialog.isTempChapterInserted()) {
            APP.showToast(getResources().getString(R.string.free_mode_not_support, "横屏阅读"));
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!bookController.isFineBook()) {
                    // With direction 1 and a page ad present, the current patch page is removed
                    // before the layout changes direction.
                    if (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1
                            && hasPageAd()) {
                        layoutCore.removeCurtPatchPage();
                    }
                    configChanger.screenDirectionTo(orientation);
                    getBrightnessController(BookBrowserFragment.this).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
                    BEvent.event("bkmu_Screen_Rotation", params);

                } else {
                    APP.showToast(R.string.tip_read_screendir_limit);
                }
                // Runs in both branches, including for fine books that refuse to rotate.
                applyTurnPageState(BookBrowserFragment.this, true);
            }
        });
    }

    private void handleDeferredUpdate() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                openTtsMode(BookBrowserFragment.this);
            }
        });
    }

    /**
     * Returns the value just stored, so the call can be used inside an expression.
     */
    public static boolean setHasPendingUpdate(BookBrowserFragment fragment, boolean pending) {
        fragment.hasPendingUpdate = pending;
        return pending;
    }

    /**
     * Only special book types react. The purchase page opens either after a failed chapter-pack
     * buy or when no requested chapter is found missing; otherwise the fee info goes to
     * OrderFeeDispatcher.
     */
    private void handleChapterFeeMessage(Message msg) {
        if (isSpecialBookType()) {
            if (msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
                ChapPackFeeInfo feeInfo = (ChapPackFeeInfo) msg.obj;
                // A start index past the end index signals a failed purchase. The purchase page
                // reopens only when the catalog is non-empty and the start index is still within
                // the chapter count.
                if (feeInfo.startIndex > feeInfo.endIndex) {
                    APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                    int chapCounts = layoutCore.getCatalogCount();
                    if (chapCounts > 0 && feeInfo.startIndex <= chapCounts) {
                        if (mControl != null && mControl.isShowing(900000008))
                            mControl.dissmiss(900000008);
                        openPurchasePage(0, true);
                    }
                } else {
                    boolean isNeedOrder = false;
                    if (!StringUtils.isNullString(feeInfo.assetInfo)) {// assetInfo holds comma-separated "start-end" chapter ranges
                        // A parse or cast failure lands in the catch, which leaves isNeedOrder
                        // false, so the fee is dispatched instead of opening the purchase page.
                        try {
                            String[] orderArray = feeInfo.assetInfo.split(",");
                            int len = orderArray.length;
                            for (int i = 0; i < len; i++) {
                                String[] orderBount = orderArray[i].split("-");
                                if (orderBount.length == 2) {
                                    int end = Integer.parseInt(orderBount[1].trim());
                                    // Ranges that end before the requested start are skipped. For
                                    // "1-5,8-10" with startIndex 4, only chapters 4 and 5 of the
                                    // first range are scanned, then 8 to 10.
                                    if (end >= feeInfo.startIndex) {
                                        int start = Integer.parseInt(orderBount[0].trim());
                                        if (start <= end) {
                                            if (start <= feeInfo.startIndex)
                                                start = feeInfo.startIndex;
                                            while (start <= end) {
                                                // Chapter numbers in assetInfo are 1-based, while
                                                // isChapterMissing takes a 0-based index, hence
                                                // start - 1.
                                                if (((ChapterCatalog) bookController).isChapterMissing(start - 1)) {
                                                    isNeedOrder = true;
                                                    break;
                                                }
                                                start++;
                                            }
                                        }
                                        // The inner break only leaves the chapter scan, so this
                                        // second break is needed to stop checking further ranges
                                        // once a missing chapter is found.
                                        if (isNeedOrder)
                                            break;
                                    }
                                }
                            }
                            // The flag is inverted here. Finding a missing chapter means no
                            // purchase page, and finding none, including when no range qualified,
                            // means the purchase page opens.
                            isNeedOrder = !isNeedOrder;
                        } catch (Exception e) {
                            isNeedOrder = false;
                        }
                    }
                    if (isNeedOrder) {
                        if (mControl != null && mControl.isShowing(900000008))
                            mControl.dissmiss(900000008);
                        openPurchasePage(0, true);
                    } else {
                        OrderFeeDispatcher.getInstance().dispatch(1, "", feeInfo, getPageLayout(), getProgressListener());
                    }
                }
            }
        }
    }

    public static IAdView adViewOf(BookBrowserFragment fragment) {
        return fragment.adView2;
    }

    public static FragmentPresenter presenterFor(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void sendFindErrorFeedback(int format, String str) {
        String bookName = bookController.getBookItem().mName;
        final StringBuffer param = new StringBuffer();
        param.append("time=" + System.currentTimeMillis())
                .append("&user=" + Account.getInstance().getUserName())
                .append("&book=" + bookName)
                .append("&bookid=" + bookController.getBookItem().mBookID)
                .append("&chap=" + getCurrentChapterIndex())
                .append("&type=" + format)
                .append("&message=" + str);
        HttpChannel httpChannel = new HttpChannel();
        // Event 0 reports failure. Event 5 carries the response text, and any case-insensitive
        // "ok" in it counts as success. Other events show nothing.
        httpChannel.setEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventCode, Object rsp) {
                switch (eventCode) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        String strEnd = (String) rsp;
                        if (strEnd.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                }
            }
        });
        try {
            // UTF-8 is always available on Java platforms, so the catch only logs and the request
            // is simply not sent.
            byte[] bParam = param.toString().getBytes("UTF-8");
            httpChannel.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), bParam);
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }
        // The highlight is cleared right after the request is started, without waiting for its
        // reply.
        clearHighLight();
    }

    public static void invokeAddHighlightOrNote(BookBrowserFragment fragment, boolean z, int i, int i1, int i2, String s,
            IdeaListLoader loader) {
        fragment.addHighlightOrNote(z, i, i1, i2, s, loader);
    }

    public static ChapterListAdapter invokeGetOrCreateAdapter(BookBrowserFragment fragment, ListView listView, boolean isFirst) {
        return fragment.getOrCreateAdapter(listView, isFirst);
    }

    private boolean isDictPluginInstalled() {
        // The checks short-circuit in this order, so isInstall is only asked when the plugin
        // object exists and its meta file is on disk.
        return dictPlugin != null
                && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta")
                && dictPlugin.isInstall(0.0, false);
    }

    public static GalleryManager galleryManagerOf(BookBrowserFragment fragment) {
        return fragment.galleryManager;
    }

    /**
     * A single Rect is allocated on first use and then overwritten in place, so holders of
     * pageRect see the new bounds.
     */
    private final void setClipBounds(int left, int top, int right, int bottom) {
        if (pageRect == null) {
            pageRect = new Rect();
        }
        pageRect.left = left;
        pageRect.top = top;
        pageRect.right = right;
        pageRect.bottom = bottom;
    }

    // lets the ad module check its quit-task dialog; the dialog may ask to close the book
    private boolean checkQuitTaskDialog() {
        // The ad module is asked only while the fragment is not quitting and the book is not
        // ready. The Bundle result decides the return value, defaulting to false when absent, and
        // the asynchronous reply may close the book.
        if (!isQuitting() && !isBookReady()) {
            // The proxy is created lazily and kept. If creation yields null, the check is retried
            // on the next call.
            if (adProxy == null) {
                adProxy = ProxyFactory.createProxy(AdProxy.class);
            }
            if (adProxy != null) {
                Bundle request = new Bundle();
                request.putString("transact_command", "command_check_quit_task_dialog");
                Bundle result = adProxy.transact(request, new Callback() {
                    @Override
                    public void onReply(Bundle reply, Object... args) {
                        if (reply != null && reply.getBoolean("close_book")) {
                            closeBook(BookBrowserFragment.this);
                        }
                    }
                });
                if (result != null) {
                    return result.getBoolean("param_result", false);
                }
            }
        }
        return false;
    }

    public static BookMarkController bookMarkControllerOf(BookBrowserFragment fragment) {
        return fragment.bookMarkController;
    }

    /**
     * Returns the window just stored, so the call can be used inside an expression.
     */
    public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.activeWindow2 = window;
        return window;
    }

    /**
     * Nothing changes while the reader menu or TWS menu is showing.
     */
    private void applyFullScreenFlags() {
        if (mControl.hasShowMenu() || mControl.hasShowTwsMenu()) {
            return;
        }
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // The opposite flag is cleared before setting one, so FULLSCREEN and
            // FORCE_NOT_FULLSCREEN are never both set.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            systemBarTintManager = SystemBarUtil.getReadColorSystemBar(getActivity());
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    public static boolean isChapterLoaded(BookBrowserFragment fragment) {
        return fragment.chapterLoaded;
    }

    public static void invokeClearBookRelations(BookBrowserFragment fragment, int reason) {
        fragment.clearBookRelations(reason);
    }

    public static void invokeTransitionWithBitmaps(BookBrowserFragment fragment, Runnable next) {
        fragment.transitionWithBitmaps(next);
    }

    public static void invokeCancelRefreshMessage(BookBrowserFragment fragment) {
        fragment.cancelRefreshMessage();
    }

    /**
     * Returns the dialog just stored, so the call can be used inside an expression.
     */
    public static PageAdDialog setPageAdDialog(BookBrowserFragment fragment, PageAdDialog dialog) {
        fragment.pageAdDialog = dialog;
        return dialog;
    }

    public static FragmentPresenter fetchPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void invokeShowFooterLoadFail(BookBrowserFragment fragment, ListView listView, View view, String s) {
        fragment.showFooterLoadFail(listView, view, s);
    }
}
