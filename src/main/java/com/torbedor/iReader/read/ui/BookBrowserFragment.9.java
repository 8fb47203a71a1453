package com.torbedor.iReader.read.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import zalverel.book.BookController;
import app.velvalor.ChapterDownloadManager;
import zalverel.cloud.CloudBookUtils;
import zalverel.cloud.CloudManager;
import dict.plugin.DictPlugin;
import dict.plugin.DictPluginInstaller;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.footer.FooterMenu;
import zalverel.gift.GiftStatistics;
import zalverel.idea2.IdeaItem;
import zalverel.idea.IdeaDialog;
import zalverel.order.DownloadManager;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.popup.WindowManager2;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.core.ResourceStrings;
import app.plugin.PageRouter;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import app.check.OpenBookFailUploader;
import app.util2.StringUtils;
import app.magazine.MenuCallback;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    /**
     * 60 × 1000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public boolean needsReload;
    public BookHighLight bookHighLight;
    public ViewGroup contentContainer;
    public boolean isFirstLoad;
    public Searcher searcher;
    public IdeaDialog actionHelper;
    public GalleryManager galleryManager;
    public ReadMenu_Bar readMenuBar;
    public String openPosition;
    public boolean destroyed;
    public String targetPosition;
    public int lastOrientation;
    public boolean isResumed;
    public boolean isPaused;
    public boolean isFullScreen;
    public boolean isOpened;
    public LayoutCore layoutCore;
    public boolean isReadingPageShown;
    public WindowBase currentWindow;
    public boolean isChapterChanged;
    public FooterMenu footerMenu;
    public GuideUI guideUI;
    public boolean exitSaved;
    public CommonWindow commonWindow;
    public WindowWebView mWebWindow;
    public IReadWidget readWidget;
    public DictPluginInstaller dictPlugin;
    public SystemBarTintManager systemBarTintManager;
    public IAdPosManager adPosManager;
    public Activity_BookBrowser_TXT activity;
    public boolean isAddedToShelf;
    public VideoPlayer keyEventHandler;
    public BookBrowserAudioLayout audioLayout;
    public boolean isBookLoading;
    public FrameLayout rootLayout;
    public boolean isAutoScrolling;
    public boolean isTtsRunning;
    public BookController bookController;
    public boolean isMenuShown;
    public FrameLayout popupContainer;
    public DictPlugin newDictPlugin;
    public boolean isExiting;
    public boolean isAdHidden;
    public IAdPosManager adPosManager3;
    public int adPosition = 0;
    public String adReadStartKey = "ad_read_start";
    /**
     * A single Time instance is reused rather than allocated per call.
     */
    public Time time = new Time();
    public boolean chapterLoaded = false;
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    /**
     * -1 means no chapter has been recorded yet.
     */
    public int lastChapterIndex = -1;
    public boolean hasRequestedPortrait = false;
    public boolean isChapterFeeShown = false;
    public boolean chapterTailShown = false;
    /**
     * -1 means no page is waiting.
     */
    public int pendingPageIndex = -1;

    public static class RecommendHolder extends ViewHolder {
        public TextView titleView2;

        public RecommendHolder() {
            super(null);
        }
    }

    public interface FootRetryCallback {
        void onRefresh();

        void onListReady(ListView listView, ArrayList<IdeaItem> list);
    }

    public class DownloadCancelListener implements APP.OnProgressCancelListener {
        @Override
        public void onCancel(Object obj) {
            // The cancel payload is cast to String, so it must be the download task key. A
            // different type throws ClassCastException here, before auto-scroll is stopped.
            ChapterDownloadManager.getInstance().cancelTask((String) obj);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Detaches the window only if it has a parent. Both window references and the string callback
     * are always cleared, so calling this again is harmless.
     */
    private void removeCommonWindow() {
        if (commonWindow != null) {
            ViewGroup view = (ViewGroup) commonWindow.getParent();
            if (view != null) {
                view.removeView(commonWindow);
            }
        }
        commonWindow = null;
        mWebWindow = null;
        WindowManager2.getInstance().setStringCallback(null);
    }

    /**
     * Returns the argument so the assignment can be used inside an expression.
     */
    public static boolean setBookLoading(BookBrowserFragment fragment, boolean z) {
        fragment.isBookLoading = z;
        return z;
    }

    /**
     * The rest reminder is scheduled before the setting is read, so it runs even if the read
     * fails. Any failure, such as a missing setting or a detached fragment, is only logged and the
     * previous timeout stays.
     */
    private void restoreScreenTimeout() {
        scheduleRestReminder();
        try {
            activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), "screen_off_timeout");
            activity.restScreenOn();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Any pending task is released before a new player replaces keyEventHandler. The reading
     * pendant stays hidden while the popup is open and comes back on cancel. Only str1 of the
     * message is used.
     */
    private final void showHighLightPopup(JNIMessageStrs strs, Rect rect) {
        releasePendingTask();
        keyEventHandler = new VideoPlayer(getActivity(), bookController, popupContainer, rect);
        keyEventHandler.setPlaybackListener(new MenuCallback() {
            @Override
            public void onCancel() {
                BookBrowserFragment.setFontTask(BookBrowserFragment.this, null);
                if (BookBrowserFragment.getReadWidget(BookBrowserFragment.this) != null) {
                    BookBrowserFragment.getReadWidget(BookBrowserFragment.this).showReadingPendantView();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
            }
        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        keyEventHandler.openVideo(strs.str1);
    }

    /**
     * layoutCore supplies the current chapter, so no request is made without it. The chapter is
     * clamped to a valid catalog index before it goes into the bundle.
     */
    private void requestAd() {
        if (layoutCore == null) {
            return;
        }

        if (adPosManager != null) {
            Bundle bundle = new Bundle();
            bundle.putString("book_id", getBookId());
            bundle.putBoolean("is_finebook", isFineBook());
            bundle.putInt("chapter_index", bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()));
            bundle.putBoolean("is_tokenExpireTime", isTokenExpireTime());
            bundle.putBoolean("is_RejectADSettingsClose", isRejectADSettingsClose());
            adPosManager.loadAd(getActivity(), bundle);
        }
    }

    /**
     * Runs only for the special book type and only when the order dispatcher can start. exitSaved
     * is set before the download, and the progress dialog is hidden first on both success and
     * failure.
     */
    private void tryStartSerializedEpubOrder(boolean orderByBook, int i) {
        if (isSpecialBookType() && OrderFeeDispatcher.getInstance().canStart()) {
            exitSaved = true;
            OrderFeeDispatcher.getInstance().prepare();
            APP.showProgressDialog(getActivity(), ResourceStrings.OPENING_TIP, new OrderFeeDispatcher.ProgressCancelListener());
            DownloadManager.getInstance().startDownload(new DownloadCallback() {
                @Override
                public void onResult(ChapterTask chapterTask, boolean z, Object obj) {
                    APP.hideProgressDialog();
                    if (z) {
                        // On success there are three routes. With the menu hidden, the deferred
                        // action runs. With no per-book order or no loaded book item, the page is
                        // refreshed at chapter i and the chapter reloaded with -1. Otherwise the
                        // error log is reset and the book is reopened at chapter i.
                        if (!BookBrowserFragment.isMenuVisible(BookBrowserFragment.this)) {
                            BookBrowserFragment.invokeDpzAction(BookBrowserFragment.this);
                        } else if (!orderByBook || bookController == null || bookController.getBookItem() == null) {
                            BookBrowserFragment.setPendingBookKey(BookBrowserFragment.this, "tryStartSerializedEpubOrderTask");
                            BookBrowserFragment.refreshPage(BookBrowserFragment.this, BookBrowserFragment.this.getIntBookId(), i, false);
                            BookBrowserFragment.this.reloadChapter(-1);
                        } else {
                            OpenBookFailUploader.getInstance().clearErrorLog();
                            OpenBookFailUploader.getInstance().appendError("chapFee,tryStartSerializedEpubOrderTask,bookId=" + bookController.getBookItem().mBookID + ",chapter=" + i);
                            BookBrowserFragment.startSerializedEpubTask(BookBrowserFragment.this, bookController.getBookItem().mBookID, i, true);
                        }
                    } else {
                        // On failure, auto-scroll stops and the core is told the chapter download
                        // did not finish, so it does not keep waiting.
                        BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                        BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }
    }

    private final void logVisibility(boolean z) {
        LOG.E("LOG", "setVisibility:" + z);
    }

    private void checkAudioVisibility() {
        if (shouldShowImportDialog()) {
            updateBookStatistics();
        }
        exitReader();
    }

    private void postCheckShowAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        if (!isAddedToShelf && rootLayout != null) {
            if (canShowPageEffect() || canShowReadAd()) {
                // isAddedToShelf acts as a once-only latch. It is set before posting, so repeated
                // calls inside the 200 ms delay post nothing further.
                isAddedToShelf = true;
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BookBrowserFragment.isRelationPending(BookBrowserFragment.this)) {
                            BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this, true);
                        }
                        BookBrowserFragment.updateChapterState(BookBrowserFragment.this, false, false);
                        BookBrowserFragment.setSwitchPending(BookBrowserFragment.this, false);
                    }
                }, 200L);
            }
        }
    }

    public static void refreshReadingState(BookBrowserFragment fragment) {
        fragment.openBbsDelayed();
    }

    public static boolean getAdHiddenFlag(BookBrowserFragment fragment) {
        return fragment.isAdHidden;
    }

    public static void openTtsMode(BookBrowserFragment fragment) {
        fragment.startTtsPlugin();
    }

    public static void refreshPageState(BookBrowserFragment fragment) {
        fragment.showFontWindow();
    }

    public static ReadMenu_Bar setReadMenuBar(BookBrowserFragment fragment, ReadMenu_Bar readMenu_Bar) {
        fragment.readMenuBar = readMenu_Bar;
        return readMenu_Bar;
    }

    public static FragmentPresenter getPresenter3(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void refreshPendingState(BookBrowserFragment fragment) {
        fragment.copySummary();
    }

    public static String buildDownloadUrl(BookBrowserFragment fragment, String first, String second, boolean flag) {
        return fragment.buildRenameLog(first, second, flag);
    }

    public static boolean drawVideoCache(BookBrowserFragment fragment, Canvas canvas, VideoDrawingCacheEntity entity) {
        return fragment.drawVideoEntity(canvas, entity);
    }

    /**
     * No-op without a layout core. The second log records the inverted value, meaning the page is
     * locked when touch is disabled.
     */
    private void setKeyTouchEnabled(boolean z) {
        if (layoutCore == null) {
            return;
        }

        LOG.E("JTY", "setConfigEnableKeyTouchEvent = " + z);
        LOG.I("驻停", "引擎锁定阅读页 = " + !z);
        layoutCore.setConfigEnableKeyTouchEvent(z);
    }

    /**
     * Returns lastChapterIndex, which is -1 until it is set.
     */
    public static int getBookIdOf(BookBrowserFragment fragment) {
        return fragment.lastChapterIndex;
    }

    public static IdeaDialog setPendingCallback(BookBrowserFragment fragment, IdeaDialog ideaDialog) {
        fragment.actionHelper = ideaDialog;
        return ideaDialog;
    }

    private void openSendGiftFragment() {
        Bundle bundle = new Bundle();
        // When there is no controller or book item, the bundle stays empty but is still
        // dispatched.
        if (!(bookController == null || bookController.getBookItem() == null || bookController.getBookItem() == null)) {
            bundle.putString("id", String.valueOf(bookController.getBookItem().mBookID));
            bundle.putInt("chapterId", bookController.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", bookController.getBookItem().mName);
            GiftStatistics.logGiftOpen(String.valueOf(bookController.getBookItem().mBookID), bookController.getBookItem().mName);
        }
        // Dispatch happens only while attached to an activity.
        if (getActivity() != null) {
            PageRouter.dispatchUrl(true, getActivity(), PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment", bundle, 8457, true);
        }
    }

    public static void applyWebState(BookBrowserFragment fragment, boolean z) {
        fragment.updateWebWindow(z);
    }

    /**
     * Expects bookController to be non-null on both branches. clearHighLight always runs last,
     * whether or not a highlight existed.
     */
    private void saveHighLightNote() {
        if (bookHighLight != null) {
            bookController.deleteIdea(bookHighLight);
            // the highlight may have been cleared while its idea was deleted
            if (bookHighLight != null) {
                // The cloud key is queued with type 2 only when the book fingerprint is not blank.
                // The highlight field is cleared either way.
                String computeBookFingerprint = CloudBookUtils.computeBookFingerprint(bookController.getBookItem());
                if (!StringUtils.isBlank(computeBookFingerprint)) {
                    String buildKey = CloudBookUtils.buildKey(computeBookFingerprint, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(buildKey);
                    CloudManager.getInstance().queueIdsUnconditional(2, computeBookFingerprint, arrayList);
                }
                bookHighLight = null;
            }
        } else {
            bookController.refreshLayout();
        }
        clearHighLight();
    }

    public static FragmentPresenter getFragmentPresenter2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void startSerializedEpubTask(BookBrowserFragment fragment, int i, int i2, boolean z) {
        fragment.openBookInternal(i, i2, z);
    }

    public static FragmentPresenter getPresenterRef2(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void updateChapterState(BookBrowserFragment fragment, boolean z, boolean z2) {
        fragment.onLegacyFlagChanged(z, z2);
    }

    /**
     * Writes the destroyed flag and returns the value passed in.
     */
    public static boolean setAdLoading(BookBrowserFragment fragment, boolean z) {
        fragment.destroyed = z;
        return z;
    }

    public static void applyHighLightList(BookBrowserFragment fragment, ArrayList arrayList) {
        fragment.saveBookMarks(arrayList);
    }

    public static Runnable getPendingRunnable(BookBrowserFragment fragment) {
        return fragment.mOpenLocalImageTask;
    }

    public static int getReadingProgress(BookBrowserFragment fragment) {
        return fragment.getCurrentPosition();
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE, so the layout is hidden only when it is currently
     * visible.
     */
    private void hideAudioLayout() {
        if (audioLayout != null && audioLayout.getVisibility() == 0) {
            audioLayout.setVisibility(8);
        }
    }

    public static IAdPosManager getSecondAdPosManager(BookBrowserFragment fragment) {
        return fragment.adPosManager3;
    }

    /**
     * When the decor view is at least as wide as the display, the bar is padded by the status bar
     * height. A narrower window turns the tint off and uses zero padding.
     */
    private void applyBarPadding(ReadMenu_Bar readMenu_Bar) {
        if (readMenu_Bar != null) {
            // Nothing is changed while detached from an activity or before a window exists.
            if (getActivity() == null || getActivity().getWindow() == null) {
                return;
            }
            if (getActivity().getWindow().getDecorView().getWidth() >= DeviceInfor.DisplayWidth()) {
                readMenu_Bar.setBarPadding(getStatusBarHeight(getActivity()));
            } else {
                SystemBarUtil.setSystemBarEnabled(systemBarTintManager, false);
                readMenu_Bar.setBarPadding(0);
            }
        }
    }

    private boolean isGuideShowing() {
        return guideUI != null && guideUI.isShowing();
    }

    /**
     * Event 12 refreshes views and records a shelf add, event 11 records a removal, and any other
     * event is ignored. The menu-shown record is written right after show, not on an event.
     */
    private void showFooterMenu(int i, int i2) {
        new FooterMenu().show(getContext(), i, i2, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object obj) {
                if (event == 12) {
                    BookBrowserFragment.refreshViews(BookBrowserFragment.this);
                    AutoReadRecorder.recordShelfAdd(getBookId(), getBookId2());
                } else if (event == 11) {
                    AutoReadRecorder.recordShelfRemove(getBookId(), getBookId2());
                }
            }
        });
        AutoReadRecorder.recordMenuShown(getBookId(), getBookId2());
    }

    /**
     * plugin_dict2 is preferred. plugin_dict is created only when the newer plugin is not ready,
     * and its dictionary loads only if it is installed.
     */
    private void initDictPlugins() {
        newDictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDictPluginReady()) {
            newDictPlugin.initDictionary();
        } else {
            dictPlugin = (DictPluginInstaller) PluginFactory.createPlugin("plugin_dict");
            if (isDictPluginInstalled()) {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                // The file name is appended with no separator, so the plugin directory string has
                // to end with one.
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }
        }
    }

}
