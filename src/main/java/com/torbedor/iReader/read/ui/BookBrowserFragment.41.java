package com.torbedor.iReader.read.ui;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.AdIdSpec;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.WindowControl;

import analytics.AnalyticsTracker;
import zalverel.book.AbsBook;
import zalverel.book.EpubBook;
import zalverel.cache.CacheManager;
import zalverel.component.ReaderComponent;
import zalverel.download.BatchDownloadTask;
import zalverel.idea.IdeaManager;
import zalverel.insertview.InsertViewProvider;
import app.listen.AudioPlayManager;
import zalverel.pendant.AdTimerManager;
import app.popup.WindowManager2;
import app.freemode.TryUsePrivilegeManager;
import zalverel.reader.BookStyleRelation;
import zalverel.reader.ChapterCache;
import zalverel.reader.GuideWindow;
import zalverel.reader.KeyEventHandler;
import app.magazine.PageAdListener;
import zalverel.reader.ReaderStateHolder;
import zalverel.task.ReadTaskManager;
import app.tts.SleepTimerHelper;
import zalverel.tts.TTSController;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BatchDownloadTask> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public BookHighLight bookHighLight;
    public GalleryManager galleryManager;
    public HighLighter highLighter;
    public boolean firstLayoutDone;
    public LayoutCore layoutCore;
    public ConfigChangeCallbackHolder configChangeCallback;
    public boolean needReload;
    public BookStyleRelation bookStyleRelation;
    public CommonWindow commonWindow;
    public WindowWebView mWebWindow;
    public IdeaManager ideaManager;
    public IAdPosManager pageAdPosManager;
    public Activity_BookBrowser_TXT bookBrowserActivity;
    public GuideWindow guideWindow;
    public TTSController ttsController;
    public IAdPosManager extraAdPosManager;
    public KeyEventHandler keyEventHandler;
    public TWSManager twsManager;
    public BookBrowserAudioLayout audioLayout;
    public boolean autoAdvanceEnabled;
    public ConfigChanger configChanger;
    public InsertViewProvider insertViewProvider;
    public View.OnKeyListener keyListener;
    public AbsBook book;
    public ReaderComponent readerComponent;
    public IAdView chapterEndAdView;
    public IAdView bannerAdView;
    public ChapterCache chapterCache;
    public ReadTaskManager readTaskManager;
    public boolean bookOpened;
    public IAdPosManager videoAdPosManager;
    public int ideaCallbackId = -1;
    public int lastChapterIndex = -1;

    /**
     * Receives idea id changes for the open book without holding a strong reference to the
     * fragment.
     */
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> ids) {
            // The fragment is held only weakly, so a pending idea callback never keeps a destroyed
            // reader alive. The layout core re-applies its config only when the changed ids
            // include this fragment's book.
            WeakReference<BookBrowserFragment> ref = fragmentRef;
            if (ref != null && ref.get() != null && fragmentRef.get().layoutCore != null
                    && ids.contains(BookBrowserFragment.getBookIdOf(fragmentRef.get()))) {
                // 当前书籍发生了变更，更新书籍
                fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    public class ExtraKeys {
        public static final String DATA = "data";
        public static final String CALLBACK = "callback";
        public static final String BEFORE_CLOSE = "before_close";
        public static final String LOCATION = "location";
    }

    /**
     * Releases everything the reader registered or created: proxies, caches, observers, receivers,
     * engines, ad views and managers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ProxyFactory.removeProxy(BookBrowserProxy.class);
        CacheManager.getInstance().clear();
        WindowManager2.getInstance().setHost(null);
        ReaderStateHolder.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);
        unregisterObservers();
        // Tear-down order: the highlighter is recycled and TTS and TWS are stopped before the
        // layout core closes and the views are released. The TTS and TWS engines are released only
        // after that.
        HighLighter lighter = highLighter;
        if (lighter != null) {
            lighter.recycle();
        }
        TTSController tts = ttsController;
        if (tts != null) {
            tts.stop(BID.TTSStopBy.notRecord, true);
        }
        TWSManager tws = twsManager;
        if (tws != null) {
            tws.stopTws(null, true, false);
        }
        // Unregistering a receiver that was never registered throws, so the failure is only
        // logged. The finally block drops the receiver reference either way.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            broadcastReceiver = null;
        }
        core coreRef = layoutCore;
        if (coreRef != null) {
            coreRef.close();
        }
        WindowControl windowControl = mControl;
        if (windowControl != null) {
            windowControl.clear();
        }
        releaseViews();
        bookBrowserActivity.setBrightnessToSystem();
        TTSController ttsToRelease = ttsController;
        if (ttsToRelease != null) {
            ttsToRelease.release();
            ttsController.clearListeners();
            ttsController.setCallback(null);
        }
        TWSManager twsToRelease = twsManager;
        if (twsToRelease != null) {
            twsToRelease.release();
        }
        IdeaManager manager = ideaManager;
        if (manager != null) {
            manager.removeCallback(ideaCallbackId);
        }
        // Clearing these after removing the callback leaves nothing here pointing back at the idea
        // manager or its holder.
        ideaManager = null;
        configChangeCallback = null;
        AbsBook currentBook = book;
        if (currentBook != null) {
            currentBook.setListener(null);
        }
        // Unregistering may fail if the receiver was never registered. That is ignored so the rest
        // of the tear-down still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(actionReceiver);
        } catch (Exception e) {}
        AdTimerManager.getInstance().release();
        IAdView banner = bannerAdView;
        if (banner != null) {
            banner.onDestroy();
        }
        ReaderComponent component = readerComponent;
        if (component != null) {
            component.destroy();
        }
        IAdPosManager pageManager = pageAdPosManager;
        if (pageManager != null) {
            pageManager.onDestroy();
        }
        IAdPosManager videoManager = videoAdPosManager;
        if (videoManager != null) {
            videoManager.onDestroy();
        }
        IAdView chapterEnd = chapterEndAdView;
        if (chapterEnd != null) {
            chapterEnd.onDestroy();
        }
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            // Leaving the reader sets the reward video interval to 2 on the ad proxy, if one is
            // available.
            proxy.updateShowRewardVideoInterval(2);
        }
        ReadTaskManager taskManager = readTaskManager;
        if (taskManager != null) {
            taskManager.release();
        }
        BookBrowserAudioLayout layout = audioLayout;
        if (layout != null) {
            layout.release();
        }
    }

    @Override
    public void onDrawPageAdItem(PageView pageView, JNIAdItem item) {
        if (item != null) {
            int adType = item.adType;
            int betweenPageType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
            View adView = null;
            if (adType == betweenPageType) {
                boolean videoAd;
                // videoAd records whether the attached view plays video. It decides below whether
                // the page needs the video bitmap callback.
                if (AdIdSpec.getAdType(item.adId) == 50331648) {
                    adView = AdUtil.getAdView(videoAdPosManager, getActivity(), item.adId, null);
                    videoAd = AdUtil.isVideoAd(videoAdPosManager, getActivity(), item.adId);
                } else if (AdIdSpec.getAdType(item.adId) == 117440512) {
                    InsertViewProvider provider = insertViewProvider;
                    if (provider != null) {
                        adView = provider.createInsertView(getActivity(), getBookIdString(), getBookName(),
                                new InsertViewProvider.OnActionListener() {
                            @Override
                            public void onAction() {
                                BookBrowserFragment.handleInsertViewAction(BookBrowserFragment.this);
                            }
                        });
                    }
                    videoAd = false;
                } else if (AdIdSpec.getAdType(item.adId) != 150994944) {
                    if (AdIdSpec.getAdType(item.adId) == 33554432) {
                        // This ad carries the next chapter. On chapter index 4, the bundle holds 5
                        // and that chapter's name.
                        int chapterIndex = book.getCurrentChapterIndex() + 1;
                        String chapterName = getChapterName(chapterIndex);
                        LOG.E("JTY", "\u7ae0\u8282\u540d\u79f0\uff1a" + chapterName);
                        Bundle bundle = new Bundle();
                        bundle.putInt("chapter_index", chapterIndex);
                        bundle.putString("chapter_name", chapterName);
                        adView = AdUtil.getAdView(pageAdPosManager, getActivity(), item.adId, bundle);
                        videoAd = AdUtil.isVideoAd(pageAdPosManager, getActivity(), item.adId);
                    } else if (AdIdSpec.getAdType(item.adId) == 67108864) {
                        View extraView = AdUtil.getAdView(extraAdPosManager, getActivity(), item.adId, null);
                        videoAd = AdUtil.isVideoAd(extraAdPosManager, getActivity(), item.adId);
                        // The view and its video flag are still fetched when the check is true,
                        // but then nothing is attached.
                        if (!Util.needFirstEditionPingBi()) {
                            adView = extraView;
                        }
                    } else {
                        adView = AdUtil.getAdView(pageAdPosManager, getActivity(), item.adId, null);
                        videoAd = AdUtil.isVideoAd(pageAdPosManager, getActivity(), item.adId);
                    }
                } else {
                    if (insertViewProvider != null) {
                        int chapterId = book.getChapterIdByIndex(layoutCore.getChapIndexCur());
                        adView = insertViewProvider.createChapterView(getActivity(), getBookIdString(), getBookName(),
                                chapterId, getChapterInfo());
                    }
                    videoAd = false;
                }
                // No view for this slot means the page is left untouched.
                if (adView == null) {
                    return;
                }
                // 仿真书模式下给右侧书边留出位置
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook && configChanger != null) {
                    FrameLayout.LayoutParams params;
                    if (adView.getLayoutParams() != null) {
                        params = new FrameLayout.LayoutParams(adView.getLayoutParams());
                    } else {
                        params = new FrameLayout.LayoutParams(-1, -1);
                    }
                    params.rightMargin = configChanger.getBookSideWidth();
                    adView.setLayoutParams(params);
                } else if (adView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams();
                    if (layoutParams.rightMargin != 0) {
                        layoutParams.rightMargin = 0;
                    }
                    adView.setLayoutParams(layoutParams);
                }
                pageView.addView(adView);
                // The bitmap callback is set only for video ads when the page effect mode is 1.
                // All other combinations stop after adding the view.
                if (!videoAd || ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 1) {
                    return;
                }
                pageView.setAdPageVideoBitmapCallback(adPageVideoBitmapCallback);
            } else if (adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_PAGE_END.value) {
                View pageEndView = getPageEndAdView();
                if (pageEndView == null) {
                    return;
                }
                // getPageEndAdView must return a view that already holds FrameLayout.LayoutParams.
                // Otherwise the cast or the margin write throws.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageEndView.getLayoutParams();
                ConfigChanger changer;
                if (ConfigMgr.getInstance().getReadConfig().mEnableRealBook && (changer = configChanger) != null) {
                    // The right inset is 20dp, plus the book-side width in real-book mode. For
                    // example, a 30px side at density 3 gives 30 + 60 = 90px.
                    layoutParams.rightMargin = changer.getBookSideWidth() + Util.dipToPixel2(20);
                } else {
                    layoutParams.rightMargin = Util.dipToPixel2(20);
                }
                pageEndView.setLayoutParams(layoutParams);
                pageView.addView(pageEndView);
            } else if (adType == JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_CHAPTER_END.value
                    && AdIdSpec.getAdType(item.adId) == 134217728) {
                int adTop = (int) item.adRect.top;
                // 章节末尾剩余空间足够时显示会员入口
                if (pageView.getHeight() - adTop > Util.dipToPixel2(67)) {
                    RenderConfig config = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                    params.gravity = 81;
                    params.bottomMargin = Util.dipToPixel2(52);
                    TextView vipEntrance = new TextView(getContext());
                    vipEntrance.setText("\u6210\u4e3a\u4f1a\u5458\u65e0\u5e7f\u544a\u7545\u8bfb");
                    vipEntrance.setTextSize(14.0F);
                    // Text and arrow share the font colour at 65% alpha, so they follow the
                    // current reading theme.
                    vipEntrance.setTextColor(Util.getAlphaColor(0.65F, config.getFontColor()));
                    vipEntrance.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            AnalyticsTracker.track(null, "readMachineClickVip", "");
                            // Users who are not logged in go through login first, and the VIP page
                            // opens from its success callback.
                            if (!PluginRely.isLoginSuccess()) {
                                PluginRely.login(BookBrowserFragment.this.getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        BookBrowserFragment.openVipPage(BookBrowserFragment.this);
                                    }
                                });
                            } else {
                                BookBrowserFragment.openVipPage(BookBrowserFragment.this);
                            }
                        }
                    });
                    Drawable drawable = getResources().getDrawable(R.drawable.arrow_next);
                    drawable.setColorFilter(Util.getAlphaColor(0.65F, config.getFontColor()), PorterDuff.Mode.SRC_IN);
                    // setCompoundDrawables draws nothing without bounds, so they are set to the
                    // drawable's minimum size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    vipEntrance.setCompoundDrawablePadding(Util.dipToPixel2(6));
                    vipEntrance.setCompoundDrawables(null, null, drawable, null);
                    pageView.addView(vipEntrance, params);
                    // When hiding is required, the entry is still added but set to GONE.
                    if (AdUtil.needHideVipEntrance()) {
                        vipEntrance.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean useSystemFont) {
        if (layoutCore != null) {
            AbsBook currentBook = book;
            // Both branches pass the same flag to the layout core.
            if (currentBook instanceof EpubBook && currentBook.hasEmbeddedFont()) {
                layoutCore.setIsMainTextUseSystemFont(useSystemFont);
            } else {
                layoutCore.setIsMainTextUseSystemFont(useSystemFont);
            }
        }
        // Records the font switch as a click event, with type "open" when the system font is used
        // and "close" otherwise.
        EventMapData data = new EventMapData();
        data.page_type = "font";
        data.cli_res_type = "font_change";
        SimpleArrayMap map = new ArrayMap<>();
        map.put("type", useSystemFont ? "open" : "close");
        data.ext = map;
        Util.clickEvent(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While audio is in play state 3, keys are not consumed here unless the sleep timer is
        // enabled. Returning false also skips super.
        if (AudioPlayManager.getInstance().getPlayState() == 3) {
            if (!SleepTimerHelper.isEnabled()) {
                return false;
            }
        }
        if (galleryManager != null && galleryManager.onKeyDown(keyCode, event)) {
            return true;
        }
        if (null != bookStyleRelation) {
            if (bookStyleRelation.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (keyEventHandler != null) {
            if (keyEventHandler.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        if (chapterCache != null) {
            if (chapterCache.isActive() && chapterCache.adjustVolume(keyCode, event)) {
                return true;
            }
        }
        // A web window with history steps back before any window is dismissed.
        WebView webView = mWebWindow;
        if(webView != null){
            if(webView.canGoBack()) {
                mWebWindow.goBack();
                return true;
            }
        }
        // A shown common window is dismissed through the window manager, and the key is consumed.
        RelativeLayout window = commonWindow;
        if(window != null){
            if(window.isShown() ) {
                WindowManager2.getInstance().dismiss(4, commonWindow);
                return true;
            }
        }

        // Back closes a showing guide window before reaching the page key listener.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (guideWindow != null) {
                if (guideWindow.isShowing()) {
                    guideWindow.dismiss2();
                    return true;
                }
            }
        }
        // Volume paging applies only when no page controller or window is active and the setting
        // is on. Without the "type_flip" privilege, and when the VIP entry is not hidden, the key
        // only requests the privilege and is consumed.
        if (!isPageControllerActive() && !mControl.hasShowWindow() && ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (!TryUsePrivilegeManager.getInstance().hasPrivilege("type_flip") && !AdUtil.needHideVipEntrance()) {
                TryUsePrivilegeManager.getInstance().requestPrivilege("type_flip", null);
                return true;
            }
        }
        if (keyListener != null) {
            boolean result = keyListener.onKey(null, keyCode, event);
            if (result) {
                postCheckShowAudio();

                // Automatic advance is enabled only when the listener consumed a volume key. Other
                // consumed keys leave the flag unchanged.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // 音量键被拦截，允许自动翻页
                    autoAdvanceEnabled = true;
                }
                return result;
            }
        }
        // Search opens the search window only when no window is shown. The key still falls through
        // to super afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (!(mControl.hasShowWindow())) {
                showSearchWindow();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
