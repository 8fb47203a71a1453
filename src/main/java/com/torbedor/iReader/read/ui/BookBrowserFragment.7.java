package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.modules.driftbottle.Utils;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowGravity;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import app.magazine.BookAudioController;
import app.magazine.BookMarkController;
import app.magazine.ImagePopupViewer;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import app.tts.SleepTimerHelper;
import zalverel.tts.TtsPlaybackController;
import zalverel.readtime.ReadTimeTracker;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.idea.IdeaManager;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
    implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static boolean sIsDebugMode = false;

    public boolean mIsFullScreen;
    public BookHighLight bookHighLight;
    public Searcher searcher;
    public AbsWindow activeWindow;
    public boolean audioShown;
    public GalleryManager galleryManager;
    public boolean pageLoaded;
    public ReadMenu_Bar readMenuBar;
    public boolean needsReload;
    public boolean batchOrdering;
    public boolean menuShown;
    public LayoutCore layoutCore;
    public ConfigChangeCallbackHolder chapterListener;
    public ImagePopupViewer bookStyleRelation;
    public IReadWidget readWidget;
    public IdeaManager ideaManager;
    public BookMarkController chapterPackInfo;
    public TtsPlaybackController ttsController;
    public boolean settingsChanged;
    public VideoPlayer keyEventHandler;
    public TWSManager twsManager;
    public ReadDuration readDuration;
    public boolean refreshPending;
    public ConfigChanger configChanger;
    public String adId;
    public View.OnKeyListener keyListener;
    public ReadTimeTracker brightnessController;
    public BaseBookReader bookController;
    public SerialBookRecommender adDialog;
    public ReadDuration altReadDuration;
    public int chapterIndex3;
    public IAdView adView2;
    public BookAudioController chapterCache;
    public boolean positionChanged;
    public JNINavigationCallback navigationCallback;
    public ReadTimeTracker accountSession;
    public IAdPosManager adPosManager4;
    public int adPosition = 0;
    public int chapterIndex2 = -10;
    public int lastPageId = -10;
    public MotionEvent mDownEvent = null;
    public MotionEvent lastMotionEvent2 = null;
    public boolean mIsBookOpened = false;
    public boolean chapterAdsShown = false;
    public int lastChapterIndex = -1;
    public int lastChapterIndex3 = -1;
    public int chapterIndex = -1;
    public boolean copyAllowed = false;
    public boolean chapterTailPending = false;
    public boolean chapterTailShown = false;
    public int restorePosition = Integer.MIN_VALUE;

    private void openMoreSettings() {
        // Opening is deferred 300 ms. prepareForSettings runs inside the delayed task, just before
        // the activity starts.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment.this.prepareForSettings();
                Intent intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityReaderSetting.class);
                intent.putExtra("free_type", BookBrowserFragment.this.isFreeModeActive());
                intent.putExtra("is_fine_book", BookBrowserFragment.this.isBookReady());
                intent.putExtra("title", "更多设置");
                intent.putExtra("setting_type", "default");
                BaseBookReader controller = BookBrowserFragment.this.bookController;
                // A book counts as local only when mBookID is 0. A missing controller or book item
                // reports false.
                boolean isNative = controller != null && controller.getBookItem() != null && BookBrowserFragment.this.bookController.getBookItem().mBookID == 0;
                intent.putExtra("setting_local_book", isNative);
                // Request code 17 must match the handling of this setting screen's result.
                BookBrowserFragment.this.startActivityForResult(intent, 17);
                Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                AutoReadRecorder.recordSettingOpen(BookBrowserFragment.this.getBookId4(), BookBrowserFragment.this.getBookId2());
            }
        }, 300);
    }

    public static void callUpdateReaderState(BookBrowserFragment fragment) {
        fragment.updateReaderState();
    }

    public static SerialBookRecommender getAdDialog(BookBrowserFragment fragment) {
        return fragment.adDialog;
    }

    private void releaseFontLoader() {
        // Playback is stopped before the reference is dropped, so a second call is a no-op.
        if (this.chapterCache != null) this.chapterCache.stopPlayback();
        this.chapterCache = null;
    }

    private final void onChapterReady(boolean bookChanged) {
        pageLoaded = true;
        if (this.refreshPending) {
            this.sendDelayedRefresh();
        }
        // Sticky flag: a true bookChanged sets it, and this method never clears it.
        positionChanged |= bookChanged;
        // Copying is turned off again for every newly ready page.
        copyAllowed = false;
        if (this.navigationCallback != null) {
            this.navigationCallback.onNavigationSuccess();
        }
        if (this.ttsController.hasPlayer()) {
            this.ttsController.updateNotification();
        }
        if (this.galleryManager != null) {
            this.galleryManager.reset();
        }
        boolean isNLs = this.bookController instanceof ChapterFooterProvider;
        if (isNLs) {
            ((ChapterFooterProvider)this.bookController).recordChapterEnd();
        }
        int chapIndexCur = this.lastChapterIndex;
        // lastChapterIndex holds the 1-based chapter number. Its initial -1 can never equal
        // getChapIndexCur() + 1 for a valid index, so the first chapter always refreshes ideas.
        int curChapter = this.layoutCore.getChapIndexCur() + 1;
        if (chapIndexCur != curChapter) {
            int refreshChapter = this.layoutCore.getChapIndexCur() + 1;
            this.lastChapterIndex = refreshChapter;
            this.ideaManager.refreshIdeas(refreshChapter, this.chapterListener);
            if (this.readWidget != null) {
                this.readWidget.refresh(getCurrentPosition());
            }
        }
        int currentChapterIndex = this.bookController.getCurrentChapterIndex();
        if (this.lastChapterIndex3 != currentChapterIndex) {
            int prevChapter = this.chapterIndex3;
            // A remembered chapterIndex3 survives only if it is the chapter right after the
            // current one. Otherwise it is reset to -1.
            if (prevChapter > -1 && prevChapter != currentChapterIndex + 1) {
                this.chapterIndex3 = -1;
            }
            this.lastChapterIndex3 = currentChapterIndex;
            this.downloadChapter(currentChapterIndex);
            if (this.twsManager != null && SleepTimerHelper.isRunning()) {
                this.twsManager.setCurrentChapterId(this.getCurrentChapterIndex());
                if (this.twsManager.isPlaying()) {
                    this.twsManager.loadCurAndNextAudio(this.getCurrentChapterIndex());
                }
            }
        }
        if (this.ttsController != null && this.ttsController.isActive()) {
            this.altReadDuration.appendChapter(String.valueOf(this.getCurrentChapterIndex()));
        } else {
            this.readDuration.appendChapter(String.valueOf(this.getCurrentChapterIndex()));
        }
        // The exposure event is sent only when the current page is an HTML fee page.
        if (this.layoutCore.isHtmlFeePageCur()) {
            Map<String, String> page = new ArrayMap<>();
            page.put("page_type", "reading");
            page.put("page_name", String.valueOf(bookController.getBookItem().mName));
            page.put("page_key", String.valueOf(bookController.getBookItem().mBookID));

            page.put("cli_res_type","show");
            page.put("block_type", "inset_page");
            page.put("block_name", "章节插页");

            BEvent.showEvent(page, true, null);
        }
        // The tail-page check runs one second later, after the page has settled. It reads
        // layoutCore again at that time rather than using the state at this call.
        this.getHandler().postDelayed(new Runnable() {
            public void run() {
                boolean loadFlag = layoutCore.isChapTailPageCur();
                // By Java precedence this reads (loadFlag && !restrainDriftBottle) ||
                // chapterTailShown || chapterTailPending. So after leaving a tail page that was
                // handled, the action runs once more with loadFlag false, and chapterTailShown
                // then drops back to false.
                if (loadFlag && !Utils.restrainDriftBottle || chapterTailShown || chapterTailPending) {
                    if (bookController != null) {
                        int chapterIndex = bookController.getCurrentChapterIndex();
                        handleMenuAction(BookBrowserFragment.this, chapterIndex, 1, loadFlag, null);
                        chapterTailPending = false;
                        chapterTailShown = loadFlag;
                    }
                }
                // restrainDriftBottle is one-shot: it suppresses at most one delayed check and is
                // cleared whether or not the action ran.
                Utils.restrainDriftBottle = false;
            }
        }, 1000);
        // Auto-scroll settings are reapplied only when the page effect mode is 0.
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 0) {
            this.applyAutoScrollConfig();
        }
        boolean loadFlag = ttsController != null && ttsController.isActive();
        ReadTimeTracker localManager;
        // During TTS, progress goes to the TTS-specific tracker and duration. Otherwise it goes to
        // the ordinary reading ones, so the two kinds of reading time are never mixed.
        if (loadFlag) {
            this.syncTtsReadTime();
            localManager = this.brightnessController;
        } else {
            localManager = this.accountSession;
        }

        if (localManager != null) {
            int chapterIndex = this.bookController.convertChapterIndex(this.layoutCore.getChapIndexCur());
            boolean isLastChapter = !layoutCore.hasNextChap();
            localManager.onPageRead(chapterIndex, 0, isLastChapter, layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
        }
        if(this.mPresenter != null) {
            this.mPresenter.sendPluginMessage(6, null);
        }
        updateUnlockAndAd();
    }

    private Bundle buildReadPageAdBundle() {
        // Returns null when the book is not open or the activity is gone or finishing, so callers
        // must handle null.
        if (layoutCore == null || !layoutCore.isBookOpened() || getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        boolean isGuideShowing = isGuideShowing();
        String bookId = getBookId4();
        String chapName = getBookId2();
        int chapIndex = this.bookController.toValidCatalogIndex(this.layoutCore.getChapIndexCur());
        float percentOfChapter = this.layoutCore.getPageMinPercentInChapter();
        boolean hasPrevChap = this.layoutCore.hasPrevChap();
        boolean mIsAutoScrolling = this.layoutCore.mIsAutoScrolling;
        boolean mIsChapterBottom = this.layoutCore.isChapTailPageCur();
        int mBookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        int mScreenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
        boolean hasFreeRecord = this.mPresenter.hasFreeRecord();
        boolean isAsset = false;
        boolean isTimeFree = false;
        if (((BookBrowserFeePresenter) this.mPresenter).freeBookRecord != null) {
            isAsset = ((BookBrowserFeePresenter) this.mPresenter).freeBookRecord.isAsset();
            isTimeFree = ((BookBrowserFeePresenter) this.mPresenter).freeBookRecord.isTimeFree();
        }
        boolean mEnableVolumeKey = ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
        boolean isBookReady = isBookReady();

        boolean isTtsActive = ttsController != null && ttsController.isActive();
        boolean isBookFree = isBookFree();
        // Always true here, marking the bundle as built from this reader.
        boolean bookBrowser = true;
        return AdUtil.getReadPageAdBundle(isGuideShowing, bookId, chapName, chapIndex, "", percentOfChapter, hasPrevChap,
                mIsAutoScrolling, mEnableVolumeKey, mIsChapterBottom, mBookEffectMode, isBookReady,
                mScreenDirection, isTtsActive, isBookFree, isTimeFree, bookBrowser, hasFreeRecord,
                isAsset, isVerticalLayout(), needsFreeAd(), hasBottomAd());
    }

    /**
     * Returns the assigned event so the call can stand in an expression.
     */
    public static MotionEvent setLastMotionEvent2(BookBrowserFragment fragment, MotionEvent motionEvent) {
        fragment.lastMotionEvent2 = motionEvent;
        return motionEvent;
    }

    private void postDelayedTask(Runnable runnable) {
        // Removing the same Runnable first collapses calls within 200 ms into a single run,
        // measured from the last call.
        getHandler().removeCallbacks(runnable);
        getHandler().postDelayed(runnable, 200);
    }

    public static VideoPlayer setKeyEventHandler(BookBrowserFragment fragment, VideoPlayer handler) {
        fragment.keyEventHandler = handler;
        return handler;
    }

    // Re-evaluates unlock video exposure and bottom ad visibility when the page or ad state changed.
    private void updateUnlockAndAd() {
        // lastPageId and chapterIndex2 start at -10, so the first call always evaluates. After
        // that, repeated calls for the same page and adPosition do nothing.
        if (!(this.lastPageId == getCurrentPosition() && this.chapterIndex2 == adPosition)) {
            LOG.D("UnlockVideo", "检测是否要曝光章节解锁激励视频 和 隐藏底通广告 : " + getCurrentPosition() + " , " + this.bookController.getPageIndex() + " , " + this.adPosition);
            // The unlock video only applies when adPosition is exactly 0. Any other non-negative
            // value re-enables the bottom ad, and a negative value leaves the ad state untouched.
            if (this.mPresenter != null && ((BookBrowserFeePresenter) this.mPresenter).canUnlockVideo(getCurrentPosition(), this.bookController.getPageIndex()) && adPosition == 0) {
                AdUtil.hideBottomAd(adView2);
                this.mPresenter.setUnlockProgress(getCurrentPosition());
            } else if (adPosition >= 0) {
                AdUtil.setBottomAdCanShow(this.adView2);
            }
            this.chapterIndex2 = adPosition;
            lastPageId = getCurrentPosition();
        }
    }

    private void adjustScrollSpeed(int i) {
        // The sum is clamped to 1..100 before it is written to both the config and the layout
        // core, so they always agree.
        int tempSpeed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed + i;
        if (tempSpeed > 100) {
            tempSpeed = 100;
        }
        if (tempSpeed < 1) {
            tempSpeed = 1;
        }
        configChanger.autoScrollSpeedTo(tempSpeed);
        layoutCore.setConfigScrollSpeed(tempSpeed);
        // Stored speed and displayed speed run in opposite directions: the toast shows 101 -
        // speed. For example, 99 + 5 = 104 clamps to 100 and shows 1, while 3 - 5 = -2 clamps to 1
        // and shows 100.
        APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - tempSpeed));
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void clearHighLight() {
        // The highlight is cleared before the view update so the redraw no longer shows it.
        bookHighLight = null;
        updateHighLightView(true);
    }

    private void showLostFontsDialog(String[] strArr) {
        if (strArr == null) {
            return;
        }
        // The tip is skipped while any of these popups is present or another window is showing.
        if (this.bookStyleRelation == null && this.keyEventHandler == null && this.chapterCache == null) {
            SPHelperTemp instance = SPHelperTemp.getInstance();
            // The lost-fonts tip shows at most once per day. The stored date is written only when
            // the window is actually shown.
            if (!Util.isToday(instance.getInt("showLostFonts", 0))) {
                boolean isPop = false;
                int length = strArr.length;

                // One non-empty font name is enough to show the tip. An empty or all-blank array
                // shows nothing.
                for(int i = 0; i < length; ++i) {
                    if (!TextUtils.isEmpty(strArr[i])) {
                        isPop = true;
                        break;
                    }
                }

                if (isPop && !this.mControl.hasShowWindow()) {
                    SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
                    WindowGravity gravity = new WindowGravity(getActivity().getApplicationContext());
                    View title = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
                    gravity.setBodyView(title);
                    // 80 is Gravity.BOTTOM, so the tip sits at the bottom edge.
                    gravity.setBodyGravity(80);
                    title.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The id must match the one passed to show below, or the tip stays
                            // open. The font screen opens 300 ms after dismissal.
                            mControl.dissmiss(900000004);
                            getHandler().postDelayed(new Runnable() {
                                public void run() {
                                    Plugin.startFont(BookBrowserFragment.this.getActivity(), null, 18);
                                }
                            }, 300);
                        }
                    });
                    gravity.setButtomBackground(R.drawable.bg_bar_buttom);
                    this.mControl.show(900000004, gravity);
                }

            }
        }
    }

    public static boolean setBookOpened(BookBrowserFragment fragment, boolean bookOpened) {
        fragment.mIsBookOpened = bookOpened;
        return bookOpened;
    }

    public static void callUpdateReaderLayout(BookBrowserFragment fragment) {
        fragment.updateReaderLayout();
    }

    public static FragmentPresenter obtainPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void callAddNote(BookBrowserFragment fragment, String s, String s1, int noteType) {
        fragment.addNote(s, s1, noteType);
    }

    private RectF toRectF(VideoDrawingCacheEntity videoDrawingCacheEntity) {
        // Coordinates are copied as given: left/top from the left point and right/bottom from the
        // right point, with no reordering.
        RectF from = new RectF();
        from.left = videoDrawingCacheEntity.getLeftX();
        from.top = videoDrawingCacheEntity.getLeftY();
        from.right = videoDrawingCacheEntity.getRightX();
        from.bottom = videoDrawingCacheEntity.getRightY();
        return from;
    }

    private void initKeyListener() {
        keyListener = new ReaderKeyListener();
    }

    public class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Volume keys are not consumed while a window is shown, so they fall through to
            // default handling. In every other case the layout core decides whether the key is
            // consumed.
            if (BookBrowserFragment.this.mControl.hasShowWindow() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                return false;
            }

            // Android key codes and actions are translated into the layout core's own codes before
            // dispatch.
            int keyEventCode = Util.getJNIKeyEventCode(event);
            int keyEventAction = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(keyEventCode, keyEventAction);
        }
    }
}
