package com.torbedor.iReader.read.ui;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import app.maintab.recommend.BookBrowserFeePresenter;
import app.magazine.ImagePopupViewer;
import app.magazine.ActionHandler;
import app.magazine.MagazinePanel;
import app.magazine.VideoPlayer;
import app.magazine.PageAdListener;
import app.chm.reader.BaseBookReader;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.idea.IdeaManager;
import zalverel.tts.TtsPlaybackController;
import zalverel.util.StringUtils;
import analytics.AnalyticsTracker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public Activity_BookBrowser_TXT activity;
    public KnowledgeFloatView knowledgeView;
    public boolean isVerticalLayout;
    public BookView bookView;
    public int chapterIndex3;
    public String bookPath2;
    public String bookId;
    public ChapterMenuController chapterController;
    public FrameLayout rootLayout;
    public FrameLayout popupContainer;
    public LinearLayout mRootLayout;
    public InsertPageAdContainerFrameLayout mInsertPageAdContainer;
    public AdFrameLayout adLayout;
    public BaseBookReader bookController;
    public String bookType = "";
    public boolean needsReload;
    public ActionHandler searcher2;
    public ImagePopupViewer bookStyleRelation;
    public boolean hasMagazineAccess;


    public String adReadStartKey = "ad_read_start";
    public String adInsertPageKey = "ad_insert_page_new";
    public LayoutInflater layoutInflater;
    public IAdView adView;

    public GestureDetector gestureDetector;

    public VideoPlayer keyEventHandler;
    public boolean mIsFullScreen;

    public IReadWidget readWidget;

    public MagazinePanel guideWindow;

    public TtsPlaybackController ttsController;
    public TWSManager twsManager;

    public IdeaManager ideaManager;
    public ConfigChangeCallbackHolder chapterListener;

    public boolean chapterLoaded;
    public ReadDuration readDuration, altReadDuration; // 阅读时长埋点
    public boolean adShowing;
    public boolean isAddedToShelf;

    public Time time = new Time();
    public int touchSlop;
    public boolean exitSaved;
    public LayoutCore layoutCore;
    public int chapterCount;

    public boolean chapterLoaded2;
    public int mLastPageOffset;
    public MotionEvent lastMotionEvent2 = null;
    public Rect pageRect;
    public String bookDetailData;
    public String bookDetailTag;
    public boolean firstOpenArg = false;
    public String extraInfo;

    public BookHighLight bookHighLight;
    public HighLighter highLighter;

    public Searcher searcher;
    public Dialog dialog;


    public int[] baseMargins = new int[]{0, 0, 0, 0};
    public AbsWindow currentWindow3;
    public WindowCustomBackgroundTheme backgroundThemeWindow;
    public boolean chapterGraphLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chapterIndex3 = -1;
        activity = (Activity_BookBrowser_TXT) getActivity();
        adShowing = false;
        exitSaved = false;
        chapterLoaded2 = false;
        mLastPageOffset = 0;
        zalverel.chaptercomment.ChapterCommentManager.getInstance().registerListener();
        // Arguments are read only when no reader exists yet. If the view is recreated with an
        // existing controller, the earlier path, id and flags are kept.
        if (bookController == null) {
            Bundle args = getArguments();
            bookPath2 = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_PATH);
            bookId = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, "");
            int iChapIndex = args.getInt(Activity_BookBrowser_TXT.KEY_CHAP_INDEX, -1);
            boolean isInBookShelf = args.getBoolean(Activity_BookBrowser_TXT.KEY_IS_IN_BOOKSHELF, false);
            boolean isDirect = args.getBoolean(Activity_BookBrowser_TXT.KEY_IS_DIRECT, false);
            adShowing = args.getBoolean(Activity_BookBrowser_TXT.KEY_AD_SHOWING, false);
            chapterCount = args.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_COUNT, 0);
            bookDetailData = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_DETAIL_DATA, "");
            bookDetailTag = args.getString(Activity_BookBrowser_TXT.KEY_BOOK_DETAIL_TAG, "");
            // An empty or missing path also clears the static start-index flag, so it cannot leak
            // into the next opened book. Returning null leaves the fragment without a view while
            // the activity finishes.
            if (bookPath2 == null || "".equals(bookPath2)) {
                Activity_BookBrowser_TXT.sApplyStartIndex = false;
                applyTurnMode(5);
                getActivity().finish();
                return null;
            }
            bookController = BaseBookReader.createForFile(bookPath2);
            if (bookController != null) {
                bookController.setPageTurnEnabled(adShowing);
                // A bookId passed in the arguments wins. The book item's id is used only when none
                // was given.
                if (bookController.getBookItem() != null && TextUtils.isEmpty(bookId)) {
                    bookId = bookController.getBookItem().mBookID + "";
                    app.bookshelf.links.PriceRemindManager.getInstance().removeBookFromRemind(bookController.getBookItem().mBookID);
                }
            }
            // The start chapter from the arguments is applied only on first open from outside the
            // bookshelf, and only while the static flag is still set. It overrides the stored read
            // position.
            if (bookController != null && iChapIndex >= 0 && !isInBookShelf && Activity_BookBrowser_TXT.sApplyStartIndex) {
                // The second argument is 1 only for chapter 0 when detail data was passed. For
                // example, index 0 with detail data gives createPosition(0, 1, false), and index 3
                // gives createPosition(3, 0, false).
                String readPos = core.createPosition((int) iChapIndex, (!TextUtils.isEmpty(bookDetailData) && iChapIndex == 0) ? 1 : 0, false);
                if (readPos != null) {
                    bookController.setReadPosition(readPos);
                }
                chapterGraphLoaded = true;
            }
            if (bookController != null && isDirect) {
                // This assumes the controller always has a book item when isDirect is set.
                bookController.getBookItem().mShelfHide = true;
            }
            Activity_BookBrowser_TXT.sApplyStartIndex = false; // 已经使用过该参数,防止其他地方再次使用该参数
        }

        if (!TextUtils.isEmpty(bookId)) {
            // bookId must hold a decimal integer here. Non-empty text of any other form makes
            // Integer.valueOf throw.
            mPresenter.freeBookRecord = zalverel.freebook.FreeBookStore.getInstance().getFreeBook(Integer.valueOf(bookId));
        }
        // The reader screen is always forced to landscape here.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootLayout = (FrameLayout) View.inflate(getActivity(), R.layout.browser_txt, null);

        this.mRootLayout = rootLayout.findViewById(R.id.ll_main_container);
        this.popupContainer = rootLayout.findViewById(R.id.brower_txt_id);

        mInsertPageAdContainer = rootLayout.findViewById(R.id.book_container);
        adLayout = rootLayout.findViewById(R.id.ad_container);
        knowledgeView = rootLayout.findViewById(R.id.float_knowledge);
        // Rapid repeated taps are dropped by the quick-click guard before the page opens.
        knowledgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                openAdPage(BookBrowserFragment.this, true, getBookIdText(BookBrowserFragment.this), "", "");
            }
        });
        knowledgeView.touchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the touch area hides the container instead of opening the page.
                setContainerVisible(false);
            }
        });
        mInsertPageAdContainer.setFragment(this);
        adLayout.setFragment(this);


        //重置备份数据库打开状态
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        zalverel.sync.BookSyncManager.getInstance().setCurrentBook("");

        // The external-storage check runs before the null-controller check, so it can finish the
        // screen without the open-failure toast.
        if (checkExternalStorageBook()) {
            finish();
            return null;
        }

        if (bookController == null) {
            APP.showToast(R.string.tip_openbook_fail);
            applyTurnMode(4);
            finish();
            return null;
        }
        FileDownloadManager.getInstance().removeRecommedDb(bookPath2, bookController.getBookItem().mType, getBookId3());

        String rPosition = bookController.getReadPosition();
        // A blank stored position counts as chapter 0.
        int position = StringUtils.isBlank(rPosition) ? 0 : core.getPositionChapIndex(rPosition);
        bookType = zalverel.booktype.StringUtils.getBookTypeName(bookController.getBookItem().mType);
        mPresenter.logBookshelfClick(bookController.getBookItem(), position, bookType);
        // Set only when the book item reports at least one new chapter.
        hasMagazineAccess = bookController.getBookItem().mNewChapCount > 0;

        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsFullScreen = false;


        searcher2 = new ActionHandler();
        searcher2.setBook(bookController);
        ttsController = new TtsPlaybackController(APP.getAppContext(), layoutCore, bookController);
        registerTtsListener();
        twsManager = new TWSManager(getBookId4(), mPresenter);
        twsManager.restoreState(this.getArguments());
        initTwsCallbacks();

        zalverel.history.ReadHistory.getInstance().recordBook(bookController.getBookItem().mID);

        // This applies only to Meizu devices on API 14 to 22, where the navigation bar is hidden
        // on the popup container.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
            popupContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // These static list and font indices are shared across windows. They are reset so a newly
        // opened book starts at the first tab and item.
        WindowUIChapList.gTabIndex = 0;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        chapterListener = new ConfigChangeCallbackHolder(this);

        ideaManager = new IdeaManager(bookController.getBookItem());
        // The fragment field keeps the idea manager alive, and the controller receives only a weak
        // reference to it.
        bookController.setCallbackRef(new WeakReference<>(ideaManager));

        IntentFilter intent = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, intent);

        // Normal reading and TTS playback are timed separately, each with its own duration
        // tracker.
        readDuration = ReadDuration.create().setReadType("read");
        altReadDuration = ReadDuration.create().setReadType("TTS");

        initAudioLayout();

        chapterLoaded = false;
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.updateShowRewardVideoInterval(1);
        }

        registerConnectivityReceiver();
        registerActionReceiver();
        initVipToast();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        String id = getBookIdOrDefault();
        applyBookId(id);
        initAdManagers();
        syncDrmTime();
        // The vip field is "1" when no free ad applies, "2" when it applies and is valid, and "3"
        // when it applies but is not valid. Any failure is only logged, so tracking never stops
        // the view from being returned.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("book_id", id);
            jsonObject.put("book_name", getBookId2());
            if (needsFreeAd()) {
                if (FreeControl.getInstance().isFreeAdNotValid()) {
                    jsonObject.put("vip", "3");
                } else {
                    jsonObject.put("vip", "2");
                }
            } else {
                jsonObject.put("vip", "1");
            }
            AnalyticsTracker.track2("start_read_machine", jsonObject);
        } catch (Throwable t) {
            LOG.e(t);
        }
        return rootLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window, any TTS playback is stopped. Inside multi-window, a showing video
        // is stopped; otherwise a showing image viewer is dismissed, but never both.
        if (!activity.isInMultiWindow()) {
            stopTtsIfPlaying();
        } else {
            if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
                keyEventHandler.stopPlayback();
            } else if (bookStyleRelation != null && bookStyleRelation.isShowing()) {
                bookStyleRelation.dismiss();
            }
        }

        setupTouchListeners();

        // The follow-up steps run at staggered delays after the new configuration takes effect:
        // the message at 100 ms, the navigation bar at 200 ms, and the refresh at 500 ms.
        getHandler().sendEmptyMessageDelayed(910038, 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                triggerRefresh(BookBrowserFragment.this);
                refreshReadState(BookBrowserFragment.this);
            }
        }, 500);
        if (keyEventHandler != null) {
            keyEventHandler.showControls(0);
        }
        clearHighLight();
        if (readWidget != null) readWidget.onConfigurationChanged(newConfig);
        // This goes through the application handler rather than the fragment handler.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavigationBarIfNeeded();
            }
        }, 200);
        if (APP.isInMultiWindowMode && chapterController != null) {
            chapterController.onConfigChanged(newConfig);
        }
        // The current chapter is reloaded before the base class handles the change.
        reloadChapter(-1);
        super.onConfigurationChanged(newConfig);
    }

    // Re-applies the layout when the changed idea ids include this book's
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        /**
         * A weak reference is held so the callback does not keep a closed reader alive. Results
         * that arrive after the fragment is gone are ignored.
         */
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onResult(boolean contentExist, ArrayList<Integer> idList)
        {
            // idList must not be null. The layout is re-applied only when a layout core exists.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null && idList.contains(getBookIdOf(fragmentRef.get()))) {
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    /**
     * This forwards keyword requests through a weak reference, so native code holding the callback
     * does not keep the fragment alive.
     */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int chapIndex) {
            BookBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.loadChapterGraphKeyword(chapIndex);
            }
            // After the fragment has been collected, callers receive null instead of a list.
            return null;
        }
    }
}
