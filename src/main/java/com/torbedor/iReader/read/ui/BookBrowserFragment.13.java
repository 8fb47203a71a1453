package com.torbedor.iReader.read.ui;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadQuick;

import app.localstore.TmpBookPrefs;
import zalverel.layout.Marker;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.ad.pendant.AdManager;
import app.chm.reader.BaseBookReader;
import app.magazine.ActionHandler;
import app.magazine.PageAdListener;
import zalverel.serialbook.SerialBookRecommender;
import zalverel.tts.TtsPlaybackController;
import app.tts.SleepTimerHelper;
import app.util2.BitmapUtils;
import app.util2.StringUtils;
import analytics.AnalyticsTracker;
import analytics.EventTracker;

/**
 * 阅读页Fragment
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public boolean needsReload;
    public JNIDividePageCallback dividePageCallback;
    public BaseBookReader bookController;
    public FrameLayout popupContainer;
    public AbsWindow window;
    public boolean isTtsRunning;
    public boolean hasTtsRelation;
    public boolean isWaiting;
    public HighLighter highLighter;
    public TtsPlaybackController ttsController;
    public ActionHandler searcher2;
    public String bookId;
    public SerialBookRecommender adDialog;
    public int lastPosition                                = -1;
    public LinearLayout mRootLayout;
    public boolean mIsLayoutDone;
    public int mLastPageOffset;
    public IAdPosManager adPosManager;
    public MotionEvent mDownEvent                          = null;
    public IAdPosManager adPosManager3;
    public boolean flipEnabled                             = true;
    public boolean isBookOpening;
    public Marker mAdCache                                 = new Marker();
    public AdProxy adProxy;
    public AbsWindow currentWindow3;
    public CommonWindow commonWindow;
    public AdFrameLayout adLayout;
    public IAdView adView2;
    public String bookDetailData;
    public boolean adVisible;
    public TWSManager twsManager;
    public JNINavigationCallback navigationCallback;

    /**
     * Reached on going back from the first page. With the sleep timer running, TWS is exited;
     * otherwise TTS stops with reason reachEnd. The toast is shown in both cases.
     */
    private final void handleFirstPageBack() {
        if (SleepTimerHelper.isRunning()) {
            twsManager.exitTws();
        } else {
            ttsController.stopTtsWithReason(BID.TTSStopBy.reachEnd, true);
        }
        APP.showToast(R.string.tip_already_first_page);
    }

    public class ReaderKeyListener implements android.view.View.OnKeyListener {

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys are not consumed, so the system handles them
            // instead of the page engine.
            if (mControl.hasShowWindow()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return false;
                }
            }
            // All other keys are converted to the engine's key code and action before being passed
            // on. The engine's result decides whether the key was consumed.
            keyCode = Util.getJNIKeyEventCode(event);
            int keyEventAction = Util.getJNIKeyEventAction(event);
            boolean d = layoutCore.onKey(keyCode, keyEventAction);
            return d;
        }
    }
    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            // The scheduled flag is cleared only after the refresh has run.
            mIsRefreshScheduled = false;
        }
    };

    public static FragmentPresenter getPresenter(BookBrowserFragment thiz) {
        return thiz.mPresenter;
    }

    public static String getBookDetailData(BookBrowserFragment thiz) {
        return thiz.bookDetailData;
    }

    public static AbsWindow setCurrentWindow(BookBrowserFragment thiz, AbsWindow view) {
        thiz.currentWindow3 = view;
        return view;
    }

    /**
     * Shows the quick search window under id 900000002. Closing that window leaves search
     * highlighting and refreshes the page.
     */
    private void resetLayout() {
        final WindowReadQuick searchPopupView = new WindowReadQuick(getActivity().getApplicationContext());
        searchPopupView.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windownId) {
                if (searchPopupView.getId() == windownId) {
                    layoutCore.exitSearchHighlight();
                    layoutCore.onRefreshPage(false);
                }
            }

            @Override
            public void onOpened(int windownId) {

            }
        });
        searchPopupView.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null view means close without any further action.
                if (null == view) {
                    searchPopupView.close();
                } else {
                    int id = view.getId();
                    if (R.id.search_quick == id) {
                        searchPopupView.close();
                        invokeQK7Action(BookBrowserFragment.this);
                    } else if (R.id.search_next == id) {
                        // Next and previous do nothing when there is no searcher. Otherwise the
                        // layout is refreshed before the page moves.
                        if (null == getSearcher(BookBrowserFragment.this)) {
                            return;
                        }
                        refreshLayoutInternal(BookBrowserFragment.this);
                        getSearcher(BookBrowserFragment.this).gotoNextPage();
                    } else if (R.id.search_prev == id) {
                        if (null == getSearcher(BookBrowserFragment.this)) {
                            return;
                        }
                        refreshLayoutInternal(BookBrowserFragment.this);
                        getSearcher(BookBrowserFragment.this).gotoPrevPage();
                    }
                }
            }
        });
        mControl.show(900000002, searchPopupView);
        // Posted so the navigation bar is closed after the window has been shown.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    private final void notifyDividePageStart() {
        if (dividePageCallback != null) {
            dividePageCallback.onStart();
        }
    }

    /**
     * Each ad slot that exists gets the same book extras. Null slots are skipped.
     */
    private void setAdExtras() {
        if (adPosManager3 != null) {
            AdUtil.setExtras(adPosManager3, getBookId4(), getBookId2(), isBookReady(), isBookFree());
        }

        if (adView2 != null) {
            AdUtil.setExtras(adView2, getBookId4(), getBookId2(), isBookReady(), isBookFree());
        }

        if (adPosManager != null) {
            AdUtil.setExtras(adPosManager, getBookId4(), getBookId2(), isBookReady(), isBookFree());
        }
    }

    public static void performActionOf(BookBrowserFragment thiz, Runnable runnable) {
        thiz.performAction(runnable);
    }

    public static int getLastPosition(BookBrowserFragment thiz) {
        return thiz.lastPosition;
    }

    /**
     * isTtsRunning is reset before the early return, so it is cleared even when no ad proxy can be
     * created.
     */
    private void loadReadEndAd(String chapterName) {
        isTtsRunning = false;
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (adProxy == null) {
            return;
        }
        // Old ad views are removed first so only the new read-end ad stays in the layout.
        if (adLayout.getChildCount() > 0) {
            adLayout.removeAllViews();
        }
        adView2 = getReadEndAdView(adProxy, "READ_END", mRootLayout);
        // Here the chapter name goes where setAdExtras passes getBookId4().
        AdUtil.setExtras(adView2, chapterName, getBookId2(), isBookReady(), isBookFree());
    }

    public static FrameLayout getPopupContainer(BookBrowserFragment thiz) {
        return thiz.popupContainer;
    }

    private void showAutoScroll() {
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll autoScrollView = new WindowAutoScroll(getActivity().getApplicationContext());
        window = autoScrollView;
        // The slider runs opposite to the stored speed. "101 - x" undoes itself, so a stored speed
        // of 30 shows as 71, and moving the slider to 80 stores 21.
        autoScrollView.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        autoScrollView.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeScrollStatus(boolean isStart) {
                // isStart is ignored. Any status change stops auto scroll and closes the window.
                layoutCore.onStopAutoScroll();
                autoScrollView.close();
                // Analytics are wrapped so that a failure there cannot stop the pendant reload
                // below.
                try {
                    BEvent.event("bkmu0802");
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", map);
                    final String PAGE_NAME = "阅读器";
                    AnalyticsTracker.trackButtonClick(PAGE_NAME, "readMachineAutoReading","1");
                } catch (Exception ignored) {
                }
                ((BookBrowserFeePresenter) accessPresenter(BookBrowserFragment.this)).loadPendants(getBookId4());
            }

            @Override
            public void changeSpeed(int value, int changeType) {
                // This is the same inversion as in init: slider value 80 becomes speed 21, and the
                // config and the layout core both get that speed.
                int speed = 101 - value;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
                // Only changeType 1 and -1 are tracked, as "add" and "reduce". Any other value
                // still applies the new speed but records nothing.
                if (changeType == 1 || changeType == -1) {
                    if (bookController != null && bookController.getBookItem() != null) {
                        EventTracker.clickBlockEvent("reading", bookController.getBookItem().mName, "" + bookController.getBookItem().mBookID,
                                changeType == 1 ? "add" : "reduce",
                                changeType == 1 ? "加速" : "减速",
                                "window", "自动翻页弹窗", null);
                    }

                }
            }
        });
        autoScrollView.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int windownId) {
                // Only this window's own close resumes auto scroll. The window reference is
                // cleared on any close.
                if (autoScrollView.getId() == windownId) {
                    layoutCore.onResumeAutoScroll();
                }
                setWindow2(BookBrowserFragment.this, null);
            }

            @Override
            public void onOpened(int windownId) {
            }
        });

        final SharedPreferences prefs = APP.getAppContext().getSharedPreferences(
                "ReadSetting", APP.getPreferenceMode());
        autoScrollView.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles the stored mode: 0 becomes 1, and any other stored value becomes 0.
                // The event logs "2" for new mode 0 and "1" for new mode 1.
                int mode = prefs.getInt("AutoScrollMode", 0) == 0 ? 1 : 0;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", mode == 0 ? "2" : "1");
                BEvent.event("autoflipMode", map);
                configChanger.autoScrollEffectTo(mode);
                layoutCore.setConfigScrollMode(mode);
                // The mode is written to config and the layout core first, then the scroll effect
                // is reloaded so it picks up the new mode.
                layoutCore.reloadScrollEffect();
                autoScrollView.setAotoScrollText(mode);
                mControl.dissmiss(autoScrollView.getId());
            }
        });
        mControl.show(900000001, autoScrollView);
        // The button text is set from the stored mode after the window is shown. It falls back to
        // mode 0 when nothing is stored.
        autoScrollView.setAotoScrollText(prefs.getInt("AutoScrollMode", 0));
    }

    public static boolean isFlipEnabled(BookBrowserFragment thiz) {
        return thiz.flipEnabled;
    }

    /**
     * INVISIBLE rather than GONE keeps the entrance's space in the menu bar.
     */
    private void updateIdeaEntrance(ReadMenu_Bar menu_bar) {
        boolean ideaEntranceVisibility = layoutCore.isCurtPageSupportWriteIdea();
        menu_bar.setIdeaEntranceVisibility(ideaEntranceVisibility ? View.VISIBLE : View.INVISIBLE);
        // The guide is shown only for books with a positive id.
        if (ideaEntranceVisibility && bookController != null && bookController.getBookItem() != null
                && bookController.getBookItem().mBookID > 0) {
            popupContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Support is checked again because the page may have changed before the posted
                    // task runs.
                    if (!layoutCore.isCurtPageSupportWriteIdea()) {
                        return;
                    }
                    if (!GuideUtil.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        return;
                    }
                    // The guide UI is created on first use and reused after that.
                    if (getGuideView(BookBrowserFragment.this) == null) {
                        setGuideUi(BookBrowserFragment.this, new GuideUI());
                    }

                    getGuideView(BookBrowserFragment.this).postShow(getActivity(), getPopupContainer(BookBrowserFragment.this),
                            "guide_idea_menu_bottom");
                }
            });
        }
    }

    private void loadAvatar(final ImageView avatarView, String url) {
        // The default avatar is set first, so the view shows it until a load succeeds or when no
        // load starts.
        avatarView.setImageResource(R.drawable.idea_default_avatar);
        final String img_name;
        img_name = PATH.getUsrHeadPicPath(url);
        avatarView.setTag(R.id.bitmap_str_key, img_name);
        // The avatar is fetched only when the account has a user name.
        if (!StringUtils.isNullString(Account.getInstance().getUserName())) {
            VolleyLoader.getInstance().get(url, img_name, new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    if (BitmapUtils.isBitmapInvalid(container.mBitmap)
                            || !container.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                        return;
                    }
                    avatarView.setImageBitmap(container.mBitmap);
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }

    /**
     * Per-book counters keyed by bookId. Index 3 adds to the TTS count, index 2 to the AI count,
     * and index 1 to the player count, and each resets the other counters. Any other index changes
     * nothing.
     */
    private void updateBookRelationCount(int index) {
        if (index == 3) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, count + 1);
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
            // The overall relation count grows only when there is no TTS relation and no ad is
            // visible.
            if (!hasTtsRelation && !adVisible) {
                count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, count + 1);
            }
        } else if (index == 2) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, count + 1);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
        } else if (index == 1) {
            // The player count grows only while an ad is visible, but the other counters are reset
            // either way.
            if (adVisible) {
                int count = TmpBookPrefs.getInstance().getInt("bookRelation_player" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookRelation_player" + bookId, count + 1);
            }
            TmpBookPrefs.getInstance().putInt("bookRelation_AI" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation_tts" + bookId, 0);
            TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, 0);
        }
    }

    public static MotionEvent setDownEvent(BookBrowserFragment thiz, MotionEvent event) {
        thiz.mDownEvent = event;
        return event;
    }

    public static void attachListViewOf(BookBrowserFragment thiz, ListView listView, View view) {
        thiz.attachListView(listView, view);
    }

    private final void onTaggingMessage(JNIMessageStrs jniMessageStrs, Rect rect) {
        showTaggingPopup(jniMessageStrs.str1,rect);
    }

    private void exitHighlightMode(boolean refresh) {
        // The highlight window is dismissed before the highlighter and the layout core leave
        // highlight mode. The page is refreshed only when asked.
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh) {
            scheduleRefreshPage();
        }
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment thiz) {
        return thiz.mPresenter;
    }

    private void runOrReloadChapter(Runnable runnable) {
        // When ads are not allowed for the current chapter, the action runs directly. Otherwise
        // the chapter is reloaded first and the action is handed to that reload.
        if (!AdManager.getInstance().allowAd(getBookIdOrDefault(), bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()))) {
            runnable.run();
        } else {
            reloadChapter(runnable);
        }
        // The ad manager is enabled 1000 ms later on both paths.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().enable();
            }
        }, 1000);
    }

    private void applyHighlightColor(int color){
        setHighlightColor(color, true);
    }
}
