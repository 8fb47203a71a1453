package com.torbedor.iReader.read.ui;

import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import app.velvalor.BookPackDownloader;
import app.velvalor.PackageDownloadManager;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.history.HistoryManager;
import zalverel.idea.IdeaManager;
import app.magazine.ActionHandler;
import app.magazine.PageAdListener;
import zalverel.idea2.IdeaItem;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.recommend.BatchDownloadTask;
import zalverel.tts.TtsPlaybackController;
import app.util2.CartoonConfig;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public boolean needsReload;
    public ViewGroup contentContainer;
    public AbsWindow activeWindow;
    public boolean adDataInited;
    public HighLighter mHighLighter;
    public String pendingKey;
    public LayoutCore mReadRender;
    public BatchDownloadTask footerMenu;
    public boolean exitSaved;
    public boolean batchOrdering;
    public ActionHandler actionHandler;
    public boolean isBookOpening;
    public boolean mFixBottomViewOffset;
    public IdeaManager ideaManager;
    public Activity_BookBrowser_TXT activity;
    public TtsPlaybackController mSpeechOverlay;
    public IAdPosManager adPosManager2;
    public ConfigChanger configChanger;
    public int bottomInfoBarOffset;
    public boolean hasPendingBook;
    public ChapterRecController adProvider;
    public boolean isVerticalLayout;
    public BaseBookReader bookController;
    public boolean adShowing;
    public IAdView adView2;
    public int mState = 0;
    public int lastPosition = -1;
    public int chapterIndex4 = -1;
    public ArrayMap<String, String> extraParams = new ArrayMap<>();
    public int[] baseMargins = new int[]{0, 0, 0, 0};
    public int mDefaultMargin = Util.dipToPixel2(6);
    public int pendingPageIndex = -1;

    public static class RecommendHolder extends ViewHolder {
        public TextView titleView;

        public RecommendHolder() {
            super(null);
        }
    }

    public interface FootRetryCallback {
        void onRefresh();

        void onListReady(ListView listView, ArrayList<IdeaItem> data);
    }

    public void applyReadConfig() {
        ConfigMgr mgr = ConfigMgr.getInstance();
        mgr.load(isFreeModeActive());
        Config_Read config = mgr.getReadConfig();
        RenderConfig tl = config.buildRenderConfig();
        int windowMode;
        // The minimum drag distance is 1.5 times the platform touch slop, truncated to an int; a
        // slop of 16 px gives 24 px.
        mReadRender.setTouchMinMoveDistance((int) (ViewConfiguration.get(getActivity()).getScaledTouchSlop() * 1.5));

        // In free mode, effect mode 3 is replaced by mode 1. Every other mode is passed to the
        // renderer unchanged.
        if (isFreeModeActive() && config.mBookEffectMode == 3) {
            windowMode = 1;
        } else {
            windowMode = config.mBookEffectMode;
        }
        mReadRender.setConfigEffectMode(windowMode);
        mReadRender.setConfigEnableFlag(config.getEnableFlag());
        mReadRender.setConfigBg(tl.getBgColor(), tl.getBgImgPath(), tl.isUseBgImgPath());
        mReadRender.setConfigFontColor(tl.getFontColor());

        mReadRender.setConfigLineSpaceInnerPer(config.mRead_Style.mLineSpace * 0.5f);
        mReadRender.setConfigLineSpacePer(config.mRead_Style.mLineSpace);
        mReadRender.setConfigSectSpaceInnerPer(config.mRead_Style.mSectSpace);
        mReadRender.setConfigSectSpacePer(config.mRead_Style.mSectSpace);

        mReadRender.setConfigScrollMode(config.mAutoScrollMode);
        mReadRender.setConfigScrollSpeed(config.mAutoScrollSpeed);
        mReadRender.setConfigFontFamily(config.mFontFamily);
        // The value 跟随中文 means the English font reuses the Chinese font family instead of naming
        // its own.
        mReadRender.setConfigFontEnFamily("跟随中文".equals(config.mFontEnFamily) ? config.mFontFamily : config.mFontEnFamily);
        mReadRender.setConfigDefFontSize(tl.getDefFontSize());
        mReadRender.setConfigFontSize(tl.getFontSize());
        mReadRender.setConfigInfobarFontSize(tl.getInfobarFontSize());

        mReadRender.setConfigActiveImageBorder(3.0f);

        mReadRender.setConfigMargin(tl.getMarginLeft(), tl.getMarginTop(), tl.getMarginRight(), tl.getMarginBottom());

        // This value only holds when the activity is not an ActivityBase. Otherwise
        // APP.isScreenPortrait overrides it below.
        boolean isPortration = isFreeModeActive() || activity.isScreenPortrait();

        boolean bshowVirtualKey = false;
        boolean isTopIBarPadding = false;
        boolean isBottomIBarPadding = false;
        boolean isRightIBarPadding = false;

        FragmentActivity am = getActivity();

        if (am instanceof ActivityBase) {
            bshowVirtualKey = ((ActivityBase) am).phoneHasNav();
            isPortration = APP.isScreenPortrait;
        }

        // A top infobar gap is reserved only when the system bar and top infobar are both hidden
        // and the book is not ready. It also needs portrait, or the upper pane in multi-window
        // mode.
        isTopIBarPadding = CartoonConfig.enableInfobarPadding && !config.mEnableShowTopInfobar &&
                !config.mEnableShowSysBar && !isBookReady() && (isPortration || (APP.isInMultiWindowMode
                && !APP.isInMultiWindowBottom));// 系统状态栏和顶部信息栏都不显示时，预留一个信息栏的位置
                                                // 分屏模式下，底部窗口不处理
        isBottomIBarPadding = CartoonConfig.enableInfobarPadding && !config.mEnableShowBottomInfobar
                                && !bshowVirtualKey && !isBookReady() && isPortration;
        // Right padding is reserved in landscape when the phone shows no virtual keys.
        isRightIBarPadding = CartoonConfig.enableInfobarPadding && !bshowVirtualKey && !isPortration;

        // In landscape with infobar padding on, the left padding is at least 1.2 times
        // baseMargins[0]. A margin of 50 gives at least 60.
        int paddingLeft = CartoonConfig.enableInfobarPadding && !isPortration ?
                (int) Math.max(tl.getPaddingLeft(), baseMargins[0] * 1.2)
                : tl.getPaddingLeft();
        int paddingTop = isTopIBarPadding ? CartoonConfig.infobarPadding : tl.getPaddingTop();
        // The multiplication runs before the integer division, so an infobarPadding of 30 gives a
        // floor of 20.
        int paddingRight = isRightIBarPadding ? (int) Math.max(CartoonConfig.infobarPadding * 2 / 3, tl.getPaddingRight()) : tl.getPaddingRight();
        int paddingBottom = isBottomIBarPadding ? CartoonConfig.infobarPadding : tl.getPaddingBottom();
        mReadRender.setConfigPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        mReadRender.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), config.mMiddleRidgeWidth));
        boolean isLowMem = DeviceInfor.isLowMemory(getActivity());
        mReadRender.setConfigLowMemory(isLowMem);

        // vivo 竖屏且无虚拟键时，底部信息栏加高
        if ((CartoonConfig.enableInfobarPadding && Util.isVivoPhone() && isPortration  && !bshowVirtualKey)) {
            // Adds mDefaultMargin (6 dp in pixels) to the bottom infobar height; the top height is
            // unchanged.
            mReadRender.setConfigInfobarH(tl.getInfoBarTopHeight(), tl.getInfoBarHeight() + mDefaultMargin);
        } else {
            mReadRender.setConfigInfobarH(tl.getInfoBarTopHeight(), tl.getInfoBarHeight());
        }
        // An opened book's own layout choice takes precedence over the saved config.
        if (bookController != null && bookController.isBookOpened()){
            isVerticalLayout = bookController.useVerticalLayout();
        } else {
            isVerticalLayout = config.mIsVLayout;
        }
        // Vertical layout is never sent to the renderer in free mode, though isVerticalLayout
        // still keeps the book's value for the highlighter.
        mReadRender.setConfigIsVerticalLayout(!isFreeModeActive() && isVerticalLayout);

        if (mHighLighter != null) {
            mHighLighter.setIsVertical(isVerticalLayout);
            mHighLighter.setCurrentWidth(lastPosition, chapterIndex4);
        }
        // A fresh ConfigChanger is bound to the current renderer on every call, and the theme
        // listener is registered on it below.
        configChanger = new ConfigChanger(mReadRender);

        if (configChanger != null) {
            if (adView2 != null) {
                AdUtil.onThemeChangeAd(adView2, 0, false);
            }
        }
        if (adPosManager2 != null) {
            AdUtil.onThemeChangeAd(adPosManager2, 0, false);
        }
        configChanger.setOnThemeChangeListener(new ConfigChanger.OnThemeChangeListener() {
            @Override
            public void onThemeChange() {
                if (getSecondaryPresenter(BookBrowserFragment.this) != null) {
                    getSecondaryPresenter(BookBrowserFragment.this).refreshIfConfigured();
                }
                if (adProvider != null) {
                    adProvider.refreshRecommend();
                }
                final BookBrowserProxy proxy = ProxyFactory.createProxy(BookBrowserProxy.class);
                if (proxy != null) {
                    proxy.onThemeChange();
                }
            }
        });

        // 想法弹窗区域，位于底部信息栏
        float start;
        float end;
        int mLastPosition = lastPosition;
        // The division applies to the whole conditional. With lastPosition 1080 and a 200 px idea
        // width, start is 440 and end is 640. With lastPosition at 0 or below, start is half the
        // display width.
        start = (mLastPosition <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : mLastPosition - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        end = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + start;

        float top;
        float bottom;
        int mChapterIndex4 = chapterIndex4;
        // Without a stored height, the display height is used, minus the status bar when shown.
        // For example, 2340 - 80 gives 2260, and top is 2260 minus the infobar height.
        if (mChapterIndex4 <= 0) {
            mChapterIndex4 = DeviceInfor.DisplayHeight(getActivity());
            int sysBarH = 0;
            if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                sysBarH = Util.getStatusBarHeight();
            }
            mChapterIndex4 -= sysBarH;
        }
        bottom = mChapterIndex4;
        top = bottom - tl.getInfoBarHeight();
        mReadRender.setInformationIdeaRectParam(new RectF(start, top, end, bottom));

        // Full serial progress is enabled only when the custom progress mode is 0.
        mReadRender.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0);

        LOG.D("mBook", (bookController != null && bookController.getBookItem() != null ? String.valueOf(bookController.getBookItem().mBookID) : "null") + "|" + getBookIdOrDefault());

        // The fast simulate ad is disabled only in current free mode for a book id other than "0".
        if (FreeControl.getInstance().isCurrentFreeMode() && !"0".equals(getBookIdOrDefault())) {
            enableFastSimulateAdForNotSwitch(false);
        } else {
            enableFastSimulateAdForNotSwitch(true);
        }

        // && binds tighter than ||. Either free mode with a real book id, or percentage progress,
        // turns on ad mode and turns off the background split.
        if (isFreeModeActive() && !"0".equals(getBookIdOrDefault()) || IMenu.isSetReadProgPercent()) {
            mReadRender.setEnableBgDivide(false);

            mReadRender.setEnableAdMode(true);
        }
        // This writes the shared read config, so the page-position setting stays off after this
        // screen too.
        if (isFreeModeActive() && !isPositionByPageSupported()) {
            ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage = false;
        }
    }

    /**
     * A null response on the first load hides the footer quietly. On a retry it shows a network
     * error toast and keeps the footer as it is.
     */
    public void onRecommendLoaded(JSONObject json, boolean isRetry) {
        if (json == null) {
            if (!isRetry) {
                if (footerMenu != null) {
                    footerMenu.hideFooter();
                }
                checkAudioVisibility();
            } else {
                APP.showToast(R.string.tip_net_error);
            }
            return;
        }
        JSONArray recommends = json.optJSONArray("books");
        // A retry with an existing container refreshes it in place through the footerMenu that
        // built it.
        if (contentContainer != null && isRetry) {
            footerMenu.refreshFooter(this.contentContainer, recommends, getBookId(), getBookName());
        } else {
            if (recommends != null && recommends.length() != 0) {
                footerMenu = new BatchDownloadTask();
                this.contentContainer = footerMenu.buildFooter(getContext(), recommends, getBookId(), getBookName(), new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object msg) {
                        // Event 12 refreshes the views. Event 11 marks the page loaded and records
                        // the recommendation.
                        if (eventId == 12) {
                            refreshViews(BookBrowserFragment.this);
                        } else if (eventId == 11) {
                            mPresenter.setPageLoaded(true);
                            AutoReadRecorder.recordRecommend(getBookId(), getBookName());
                        }
                    }
                });
                // Stores the time the recommendation was shown, in epoch milliseconds.
                SPHelper.getInstance().setLong("SP_LAST_SHOW_READ_RECOMMEND_TASK_DATE", System.currentTimeMillis());
            } else {
                if (footerMenu != null) {
                    footerMenu.hideFooter();
                }
                checkAudioVisibility();
            }
        }
    }

    @Override
    public void finish() {
        // Any exception in the exit flow falls back to clearing book status and finishing the
        // activity.
        try {
            if (mSpeechOverlay != null) {
                mSpeechOverlay.stop();
            }
            // With no book opened and none pending, the call returns and the reader stays open.
            if (mReadRender != null && !mReadRender.isBookOpened() && !hasPendingBook) {
                return;
            }
            if (showExitConfirmDialog()) {
                return;
            }

            HistoryManager.getInstance().clearRecord();
            final boolean isPromissBook = adShowing && bookController != null && bookController.isNewBook();
            final BookItem book = bookController == null ? null : bookController.getBookItem();
            // Without a book item, the fragment's hashCode stands in as the key for the download
            // check.
            String bookAlias = book == null ? String.valueOf(hashCode()) : book.mFile;
            final boolean isPayBook = BookPackDownloader.getInstance().isFinished(bookAlias);
            // This branch covers only a new book while an ad is showing that was not already saved
            // on exit.
            if (isPromissBook && !exitSaved) {
                // The cancelled flag is consumed once: it is reset and the exit continues.
                if (PackageDownloadManager.getInstance().isCancelled()) {
                    PackageDownloadManager.getInstance().setCancelled(false);
                } else if (!isPayBook) {
                    // A stored record for this book is deleted instead of prompting.
                    final BookItem temp = book != null ? DBAdapter.getInstance().queryBookIDWithoutPath(book.mBookID, book.mFile) : null;
                    if (temp != null) {
                        DBAdapter.getInstance().deleteBook(temp.mID);
                    } else if (!hasPageAd()) {
                        if (showAdIfReady()) {
                            return;
                        }
                        if (!ConfigMgr.getInstance().mBakDBBookOpening && !BookBrowserFragment.this.isBookOpening) {
                            // 章节序号小于2时不提示添加书架
                            int chapIndex = bookController.toValidCatalogIndex(mReadRender.getChapIndexCur());
                            if (chapIndex >= 2) {
                                showAddToShelfDialog();
                                return;
                            }
                            if (checkExitTaskReward()) {
                                return;
                            }
                            // When the net type is not -1, the reader stays open with the page
                            // marked not loaded, so the recommendation can load first.
                            if (shouldShowReadRecommend() && Device.getNetType() != -1) {
                                mPresenter.setPageLoaded(false);
                                return;
                            }
                            updateBookStatistics();
                        } else if (checkExitTaskReward()) {
                            return;
                        }
                    }
                }
            }
            // The order cache is cleared on every exit that reaches this point, before any dialog
            // or ad branch.
            if (BookBrowserFeePresenter.orderCache != null) {
                BookBrowserFeePresenter.orderCache.clear();
            }
            // The branches are tried in order, and each return leaves the reader open for the
            // dialog or ad it started.
            if (showAdIfReady()) {
                return;
            } else if (hasPageAd()){
                if (shouldShowImportDialog()) {
                    updateBookStatistics();
                }
                exitReader();
            } else if (checkExitTaskReward()) {
                return;
            } else if (canShowQuitBannerAd()) {
                LOG.E("退出阅读banner", "书架有这本书直接弹");
                showQuitDialog(false, true);
            } else if (isAdEnabled()) {
                showQuitDialog(false, false);
            } else if (checkAdExitFlow()) {
                return;
            } else {
                exitReader();
            }
        } catch (Exception e) {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    public void adjustBottomViewOffset(View anchor) {
        if (anchor == null || anchor.findViewById(android.R.id.content) == null) {
            return;
        }
        if (activeWindow != null && activeWindow.getBottomView() != null && mFixBottomViewOffset) {
            // The gap is measured once while it is 0 and then reused, keeping the bottom view a
            // fixed distance above the window bottom. With a window bottom of 1920 and a view
            // bottom of 1800, the gap is 120. If the window bottom becomes 1700, the view moves by
            // 1580 - 1800 = -220.
            if (0 == bottomInfoBarOffset) {
                bottomInfoBarOffset = activeWindow.getBottom() - activeWindow.getBottomView().getBottom();
            }
            int y = activeWindow.getBottomView().getBottom();
            int fixOffset2 = activeWindow.getBottom() - bottomInfoBarOffset;
            activeWindow.getBottomView().offsetTopAndBottom(fixOffset2 - y);
        }
    }

    public String getBookName() {
        // Returns an empty string, never null, when there is no book.
        return bookController != null && bookController.getBookItem() != null ? bookController.getBookItem().mName : "";
    }

    public boolean isFreeAdMode() {
        return FreeControl.getInstance().isFreeModeAndShowAd();
    }
}
