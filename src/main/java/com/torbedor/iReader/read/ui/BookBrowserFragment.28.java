package com.torbedor.iReader.read.ui;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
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
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadFlipMode;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.voice.entity.Relation;
import app.ad.pendant.AdManager;
import app.chm.reader.BaseBookReader;
import zalverel.chapterdraw.ChapterRecController;
import app.dialog.DialogHelper;
import dict.plugin.DictPlugin;
import zalverel.download.DownloadTaskManager;
import zalverel.extension.ReadExtension;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.ideadb.LocalIdeaDao;
import app.idea.db.ServerIdeaDao;
import app.magazine.PageAdListener;
import zalverel.insertad.PageAdManager;
import zalverel.listen.ListenState;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.freemode.TryUsePrivilegeManager;
import zalverel.readtime.ReadTimeTracker;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.tts.TtsController;
import app.tws.callback.TtsPlayerListener;
import app.util2.StringUtils;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener,
        JNIChapterGraphKeywordCallback {

    public static final long ONE_MINUTE_MILLIS = 60000L;
    /**
     * Static, so it is shared by all instances. -1 means no stop has been recorded yet.
     */
    public static long lastTtsStopTime = -1L;

    public int adPosition = 0;
    public int chapterIndex2 = -10;
    public int lastChapterIndex2;
    public int lastSubPageIndex;
    public int savedPageIndex;

    public LayoutCore layoutCore;
    public Relation relation;
    public ChapterRecController adProvider;
    public IdeaManager ideaManager;
    public boolean flipEnabled = true;
    public WindowBase currentWindow2;
    public String bookType = "";
    public boolean needsReload;
    public boolean needsRefresh;
    public boolean firstLayoutDone;
    public AbsWindow activeWindow;
    public boolean adNotifyEnabled = false;
    public float brightness;
    public DictPlugin dictPlugin2;
    public IdeaDialog actionHelper;
    public BookHighLight bookHighLight;
    public HighLighter highLighter;
    public ReadMenu_Bar readMenuBar;
    public boolean isAutoScrolling;
    public boolean isVerticalLayout;
    public TtsController ttsController;
    public TWSManager twsManager;
    public ConfigChanger configChanger;
    public BaseBookReader bookController;
    public FrameLayout contentFrame;
    public IAdView adView2;
    public PageAdManager pageAdManager;

    public ReadTimeTracker accountSession;


    private void initTwsCallbacks() {
        if (twsManager != null) {
            twsManager.setUiCallback(new TtsPlayerListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onPause() {
                }

                @Override
                public void onResume() {
                    // The style is reapplied only while window 900000004 is not showing.
                    if (!mControl.isShowing(900000004)) {
                        applyStyleIndex(BookBrowserFragment.this, 1);
                    }
                    APP.hideProgressDialog();
                }

                @Override
                public void onStop() {
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }

                }

                @Override
                public void onError() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onComplete() {
                    // Finishing playback pauses reading-time tracking until onExit restarts it.
                    ListenState.setState(1);
                    getReadDuration(BookBrowserFragment.this)
                            .pause();
                }

                @Override
                public String formatProgress(int chapterIndex, int paraIndex, long offset) {
                    LOG.E("TWS", "jump chapter");
                    if (layoutCore != null) {
                        // The core lookup takes the chapter shifted down by one. The fallback
                        // message below carries the unshifted value.
                        String twsParaPosition = layoutCore.getTwsParaPosition(
                                chapterIndex - 1,
                                offset,
                                paraIndex);
                        // With no paragraph position, message 920039 carries the chapter instead.
                        // Turn-page state is reset on the UI thread, and the empty value is still
                        // returned.
                        if (!StringUtils.isNullString(twsParaPosition)) {
                            layoutCore.openPosition(twsParaPosition, isBookEndFlag(BookBrowserFragment.this));
                        } else {
                            if (getHandler() != null) {
                                Message message = new Message();
                                message.what = 920039;
                                message.arg1 = chapterIndex;
                                getHandler().sendMessage(message);
                            }
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyTurnPageState(BookBrowserFragment.this, false);
                                }
                            });
                        }
                        return twsParaPosition;
                    }
                    // Without a layout core nothing is opened and null is returned.
                    return null;
                }

                // 在朗读窗口上显示优惠说明和购买按钮
                @Override
                public void onText(final String text, final boolean isShowBuyBtn) {
                    // Window changes are posted to the UI thread because this callback may arrive
                    // on another thread.
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mControl.isShowing(900000004)) {
                                AbsWindow window = mControl
                                        .getWindow(900000004);
                                // Only a WindowReadTTS under id 900000004 gets the text and button
                                // state. Any other window there is left alone.
                                if (window != null
                                        && window instanceof WindowReadTTS) {
                                    WindowReadTTS windowReadTTS = (WindowReadTTS) window;
                                    windowReadTTS
                                            .setDiscountDesc(text);
                                    windowReadTTS
                                            .isShowBuyButton(isShowBuyBtn);
                                }
                            }
                        }
                    });

                }

                @Override
                public void onExit(TWSManager.ExitCode code) {
                    // Leaving TWS restarts reading-time tracking for the current book and chapter.
                    // Only a CHANGE_MODE exit keeps the sleep timer.
                    String bookId = String.valueOf(bookController.getBookItem().mBookID);
                    String currentChapterId = String
                            .valueOf(bookController.getCurrentChapterId());
                    getReadDuration(BookBrowserFragment.this)
                            .setBookId(bookId)
                            .setBookType(bookType)
                            .appendChapter(currentChapterId);
                    getReadDuration(BookBrowserFragment.this)
                            .start();
                    ListenState.setState(-1);
                    if (code != TWSManager.ExitCode.CHANGE_MODE) {
                        ListenState.setSleepMinutes(-1);
                    }
                }
            });
        }
    }

    public static ReadExtension getReadExtension(BookBrowserFragment fragment) {
        return fragment.readExtension;
    }

    public static IdeaManager getIdeaManager(BookBrowserFragment fragment) {
        return fragment.ideaManager;
    }

    /**
     * Arguments are passed on in the order rect, true, left, right, top.
     */
    private final void updateRect(int left, int top, int right, Rect rect) {
        showIdeaDialog(rect, true, left, right, top);
    }

    public static void refreshDisplay(BookBrowserFragment fragment) {
        fragment.openDictPlugin();
    }

    private void showReadFlipMenu() {
        WindowReadFlipMode windowReadFlipMode = new WindowReadFlipMode(getActivity(), bookController, isFreeModeActive());
        windowReadFlipMode.isImmersive = isImmersiveMode();
        windowReadFlipMode.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int window_id) {
            }

            @Override
            public void onClosed(int window_id) {
                if (getReadMenuBar(BookBrowserFragment.this) != null) {
                    getReadMenuBar(BookBrowserFragment.this).showBottomLayout(View.VISIBLE);
                }
            }
        });
        currentWindow2 = windowReadFlipMode;
        windowReadFlipMode.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The clicked view must carry an Integer tag. A missing tag fails on unboxing.
                final int readType = (Integer) v.getTag();
                boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration configuration = getResources().getConfiguration();
                boolean isLand = false;
                if (configuration != null
                        && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLand = true;
                }
                // The first matching rule wins and all but the last end the click. In landscape
                // with two-page mode, only type 1 may be chosen.
                if (readType != 1
                        && isLand
                        && enableTwoPage) {
                    APP.showToast(APP
                            .getString(R.string.hs_two_page_not_scroll_page));
                    return;
                } else if (readType == 3
                        && bookController
                        .isVerticalTypeset()) {

                    APP.showToast(APP
                            .getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                } else if (readType == 3
                        && layoutCore
                        .isHtmlFeePageCur()) {
                    APP.showToast(APP
                            .getString(R.string.book_pre_read_scroll_page));
                    return;
                } else if (readType == 3
                        && bookController.isScrollForbidden()) {
                    APP.showToast(APP
                            .getString(R.string.book_not_scroll_page));
                    return;
                } else if (readType == 3
                        && isFreeAdMode()) {
                    // In free-ad mode, choosing type 3 rebuilds the views and does not apply the
                    // new mode.
                    rebuildViews(BookBrowserFragment.this);
                    return;
                } else if (readType == 3
                        && hasPageAd()) {
                    // The current patch page is removed before switching to type 3, and the switch
                    // then goes ahead.
                    layoutCore.removeCurtPatchPage();
                }

                // The new mode is applied from a posted runnable, so the config changes after this
                // click handler returns.
                Runnable setFlip = new Runnable() {
                    @Override
                    public void run() {
                        windowReadFlipMode
                                .setPageItemSelector(v);
                        configChanger
                                .turnBookEffectTo(readType);
                        if (readType == 3) {
                            configChanger
                                    .readModeTo(Config_Read.ReadMode.Scroll);
                        } else {
                            configChanger
                                    .readModeTo(Config_Read.ReadMode.Read);
                        }
                        BookBrowserFragment.applyTurnPageState(BookBrowserFragment.this, false);

                        if (getReadMenuBar(BookBrowserFragment.this) != null) {
                            getReadMenuBar(BookBrowserFragment.this).setFlipChanged();
                        }

                        AutoReadRecorder.recordFlipChange(
                                getBookId4(),
                                getBookId2()
                        );
                    }
                };
                postRunnable(BookBrowserFragment.this, setFlip);
            }
        });
        mControl.show(900000001, windowReadFlipMode);
        boolean hasPrivilege = TryUsePrivilegeManager.getInstance().hasPrivilege("type_all");
        int curFlipMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // Without the "type_all" privilege a stored mode 3 is shown as 1. The stored config itself
        // is not changed.
        windowReadFlipMode.setPageItemSelector(!hasPrivilege && curFlipMode == 3 ? 1 : curFlipMode);
        // The bottom bar is hidden while the flip window is open. onClosed shows it again.
        if (readMenuBar != null)
            readMenuBar.showBottomLayout(View.GONE);
    }

    private void updateBookStatistics() {
        // With no controller or book item, deleteBook2 is still called with null but no ideas are
        // deleted.
        BookItem bi = bookController == null ? null : bookController.getBookItem();
        BaseBookReader.deleteBook2(bi);
        if (bi != null) {
            // Ideas for the book are removed from both the server and the local store.
            ServerIdeaDao.getInstance().deleteByBookId(bi.mBookID);
            LocalIdeaDao.getInstance().deleteByBookId(bi.mBookID);
        }
    }

    public class DownloadCancelListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object object) {
            // The cancel object is taken as the String key of the waiting download task.
            DownloadTaskManager.getInstance().removeWaitingTask((String) object);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * True only when none of the four windows and no DialogHelper dialog is showing.
     */
    private boolean isNoOverlayShowing() {
        return !mControl.isShowing(900000001) &&
                !mControl.isShowing(900000000) &&
                !mControl.isShowing(800000000) &&
                !mControl.isShowing(900000004) &&
                !DialogHelper.isShown();
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FragmentPresenter presenterFor(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void checkFreeMode() {
        boolean needFreeAd = needsFreeAd();
        // Applies only when a free ad is needed and either free mode is active or AdManager
        // reports the reading mode as blocked.
        boolean ad3 = needFreeAd
                && (FreeControl.getInstance().isCurrentFreeMode() || AdManager.getInstance().isReadingModeBlocked(ttsController, layoutCore, needsFreeAd()));
        if (adView2 != null && mPresenter != null && ad3) {
            String bkId = getBookIdOrDefault();
            String pos = bookController.getReadPosition();
            int chapIndex = 0;
            // A blank read position falls back to chapter 0.
            if (!StringUtils.isBlank(pos)) {
                chapIndex = core.getPositionChapIndex(pos);
            }
            // An empty book id or "0" skips the ad notification and leaves auto-scrolling unset.
            if (!TextUtils.isEmpty(bkId) && !"0".equals(bkId)) {
                isAutoScrolling = true;
                notifyChapterIndexToAd(chapIndex);
            }
        }
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private boolean isDictPluginReady() {
        // Ready needs the plugin object, its plugin.meta file in the plugin directory, and the
        // install check to all pass.
        return dictPlugin2 != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict2")
                + "plugin.meta") && dictPlugin2.isInstall(0.0, false);
    }

    private void initHighLighter() {
        // One highlighter is reused. The settings below are reapplied on every call so they follow
        // the current core, bookmarks and layout.
        if (highLighter == null) {
            highLighter = new HighLighter(BookBrowserFragment.this.getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        // The highlighter gets the core before it is registered as the core's draw callback.
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(bookController.getBookMarks());
        highLighter.setInsertAdListener(this);
    }

    public static Relation setRelation(BookBrowserFragment fragment, Relation relation) {
        fragment.relation = relation;
        return relation;
    }

    /**
     * 账号切换后结束并重置阅读时长记录
     */
    private void checkAccountChange() {
        if (accountSession != null) {
            String switchUser = PluginRely.getUserName();
            // A session belongs to one user. On a switch it is resumed, uploaded and dropped, and
            // the page range is reinitialised.
            if (!accountSession.isSameUser(switchUser)) {
                accountSession.onResume();
                accountSession.upload(true, false);
                accountSession = null;

                initPageRange();
            }
        }
        // Preloading runs whether or not the account changed.
        if (adProvider != null) {
            adProvider.preloadBook(getBookId4());
        }
    }

    public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.activeWindow = window;
        return window;
    }

    private boolean checkPageChanged(Bundle bundle) {
        // Normalised before comparing, so the stored and current values use the same catalogue
        // index range.
        int curLastIndex = bookController.toValidCatalogIndex(layoutCore.getChapIndexCur());
        int curSubPageIndex = layoutCore.getChapSubPageIndexCur();
        boolean isForward = false;
        // Direction comes from the sub-page index only within the same chapter, otherwise from the
        // chapter index. Example: (3,5) to (3,6) is forward, and (3,5) to (2,9) is backward.
        if (this.lastChapterIndex2 != curLastIndex
                || this.lastSubPageIndex != curSubPageIndex) {
            if (this.lastChapterIndex2 == curLastIndex) {
                isForward = curSubPageIndex > this.lastSubPageIndex;
            } else {
                isForward = curLastIndex > this.lastChapterIndex2;
            }
            // Listeners get the previous position before it is overwritten. Returns true only when
            // the position actually moved.
            notifyPageChanged(isForward, curLastIndex, curSubPageIndex,
                    this.lastChapterIndex2, this.lastSubPageIndex, bundle);
            this.lastChapterIndex2 = curLastIndex;
            this.lastSubPageIndex = curSubPageIndex;
            return true;
        }
        return false;
    }

    public static void saveRemarkOf(BookBrowserFragment fragment, String remark, String summary, boolean z) {
        fragment.saveRemark(remark, summary, z);
    }

    public static FragmentPresenter peekPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private final void stopListening(boolean fromMenu) {
        if (Util.inQuickClick()) {
            return;
        }
        // Set before the early returns below, so it stays set even when the reader has already
        // been released.
        adNotifyEnabled = true;
        // Read before the TTS or TWS is stopped, so it reflects whether playback was running when
        // this call began.
        boolean notPlaying = !ttsController.isStatus(TTSStatus.Play);
        if (ListenState.isTwsMode()) {
            twsManager.exitTws();
        } else {
            ttsController.stopTtsWithReason(BID.TTSStopBy.reachEnd, true);
        }
        // Past this point layout and menu state are touched. A released controller ends the call
        // right after playback is stopped.
        if (bookController.isReleased()) {
            return;
        }
        resetTtsState();
        refreshReadView();
        // On a fee page playback is stopped and the view refreshed, but the menu is never toggled.
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // 距上次停止不足一秒时不再切换菜单
        boolean stoppedRecently = System.currentTimeMillis() - lastTtsStopTime > 0L
                && System.currentTimeMillis() - lastTtsStopTime < 1000L;
        // Toggles the menu only when no auto-scroll is running and playback was not playing. The
        // toggle then stamps the time that later calls compare against.
        if (!layoutCore.mIsAutoScrolling && notPlaying && !stoppedRecently && ListenState.isMenuAllowed()) {
            toggleReadMenu(!fromMenu);
            lastTtsStopTime = System.currentTimeMillis();
        }
    }

    public static IdeaDialog getActionHelper(BookBrowserFragment fragment) {
        return fragment.actionHelper;
    }
}
