package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import zalverel.book.BookController;
import zalverel.chapter.ChapterHelper;
import zalverel.download.BatchDownloadTask;
import zalverel.idea.IdeaManager;
import zalverel.menu.MenuHelper;
import zalverel.pagead.PageAdController;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.reader.ReaderHelper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener,
        JNIChapterGraphKeywordCallback {
    public boolean autoScrollPaused;
    public BookHighLight bookHighLight;
    public String bookId;
    public LayoutCore layoutCore;
    public PageAdController pageAdController;
    public ReaderHelper readerHelper;
    public IAdPosManager adPosManager;
    public AbsWindow currentWindow3;
    public TWSManager twsManager;
    public ConfigChanger configChanger;
    public MenuHelper menuHelper;
    public BookController bookController;
    public ChapterHelper chapterHelper;
    public int adShowing;
    public IAdView adView;
    public boolean menuOpened;
    public AbsWindow menuWindow;
    public boolean chapterLoaded;
    public boolean pendingRefresh;
    public LayoutInflater layoutInflater;
    public ReadDuration readDuration;
    public int lastChapterIndex = -10;
    public MotionEvent lastMotionEvent = null;
    public String bookType = "";

    /**
     * Holds the fragment through a WeakReference, so a pending IdeaManager callback does not keep
     * a closed fragment in memory.
     */
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment instance) {
            this.fragmentRef = new WeakReference<>(instance);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> bookIds) {
            // The callback acts only while the fragment is still reachable and has a layout core,
            // and only when the returned id list holds this fragment's book id. The success flag
            // is not consulted.
            if (this.fragmentRef != null && this.fragmentRef.get() != null && this.fragmentRef.get().layoutCore != null && bookIds.contains(Integer.valueOf(getBookIdOf(this.fragmentRef.get())))) {
                this.fragmentRef.get().layoutCore.applyConfigChange();
            }
        }
    }

    public static void callRefreshReadView(BookBrowserFragment fragment) {
        fragment.refreshReadView();
    }

    public static ActionObservable.ActionReceiver getActionReceiver(BookBrowserFragment fragment) {
        return fragment.actionReceiver;
    }

    private void showBrightnessWindow() {
        WindowReadBrightNew wrb = new WindowReadBrightNew(getActivity());
        currentWindow3 = wrb;
        wrb.isImmersive = isImmersiveMode();
        wrb.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                // The brightness-changed flag is cleared and the click event is reported only when
                // isNavigationLocked holds. The navigation bar is closed in every case.
                if (isNavigationLocked(BookBrowserFragment.this)) {
                    setBrightnessChanged(BookBrowserFragment.this, false);
                    Map<String, String> properties = new ArrayMap<>();
                    properties.put("bar", "mutil");
                    properties.put("page_type", "reading");
                    properties.put("cli_res_type", "change_brightness");
                    properties.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    properties.put("book_type", bookType);
                    BEvent.clickEvent(properties, true, null);
                }
                // The window reference is cleared last, after the event has been reported.
                setCurrentWindow(BookBrowserFragment.this, null);
            }
        });
        boolean autoBrightness;
        float brightness;
        // Day and night modes keep separate auto flags and brightness values. The window starts
        // from whichever set matches the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            autoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Stored brightness is a fraction that the window takes as a whole percentage. For
        // example, 0.456 becomes 45 after the int cast. onChangeBright divides by 100 again, so 45
        // is saved back as 0.45.
        wrb.init(100, 10, (int) (brightness * 100), 1, autoBrightness, true);
        // The night flag in the general config comes from the theme name prefix. The read-style
        // record is updated only when the read config is not in night mode.
        boolean isYeJian = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJian);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        wrb.setListenerBright(new ListenerBright() {
            @Override
            public void onChangeBright(float n) {
                // Dragging the slider turns off auto brightness for the current mode only. It then
                // applies the stored value rather than the system value.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(n / 100);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(n / 100);
                    configChanger.enableAutoBrightness(false);
                }
                setBrightnessChanged(BookBrowserFragment.this, true);
                ArrayMap<String, String> bEventData = new ArrayMap<>();
                bEventData.put("val", String.valueOf(n));
                BEvent.event("bkmu0702", bEventData);
                getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
            }

            @Override
            public void onSwitchNight(boolean n) {
                configChanger.enableNightMode(n, bookController.isFineBook());
                ArrayMap<String, String> bEventData = new ArrayMap<>();
                bEventData.put("tg", n ? "1" : "0");
                BEvent.event("bkmu0701", bEventData);
            }

            @Override
            public void onSwitchSys(boolean n) {
                // Both branches send the same event, with tg as "1" when following the system and
                // "0" when not.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(n);
                } else {
                    configChanger.enableAutoBrightness(n);
                }
                if (n) {
                    getBrightnessController(BookBrowserFragment.this).setBrightnessToSystem();
                    ArrayMap<String, String> bEventData = new ArrayMap<>();
                    bEventData.put("tg", "1");
                    BEvent.event("bkmu0703", bEventData);
                } else {
                    getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
                    ArrayMap<String, String> bEventData = new ArrayMap<>();
                    bEventData.put("tg", "0");
                    BEvent.event("bkmu0703", bEventData);
                }
            }
        });
        mControl.show(900000001, wrb);
    }

    public static PageAdController getPageAdController(BookBrowserFragment fragment) {
        return fragment.pageAdController;
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void loadBottomAd() {
        BookController controller = bookController;
        if (controller != null && controller.getBookItem() != null) {
            int resourceId = bookController.getBookItem().mBookID;
            // A zero id on the book item falls back to the bookId string. If both give 0, no
            // bottom-ad request is made and only a log line is written.
            if (resourceId == 0 && !TextUtils.isEmpty(bookId)) {
                resourceId = Integer.parseInt(bookId);
            }
            if (resourceId != 0) {
                mPresenter.requestBottomAd(resourceId);
            } else {
                LOG.D("zy_bottom_ad", "resourceId \u4e3a0");
            }
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private void initReadTypeWindow(WindowReadFont windowReadFont) {
        WindowReadType w = windowReadFont.getWindowReadType();
        w.isImmersive = isImmersiveMode();
        w.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        w.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLandspace;
                final int typeIndex = (Integer) v.getTag();
                boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration config = getResources().getConfiguration();
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. A null configuration
                // counts as not landscape.
                if (config == null || config.orientation != 2) {
                    isLandspace = false;
                } else {
                    isLandspace = true;
                }
                // The checks run in order and only the first match shows a toast. In landscape
                // with two-page mode on, every type except 1 is refused. Type 3 is then refused
                // for vertical layout, a fee page, a fine book or free mode.
                if (typeIndex != 1 && isLandspace && enableTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                } else if (typeIndex == 3 && bookController.useVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                } else if (typeIndex == 3 && layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                } else if (typeIndex == 3 && bookController.isFineBook()) {
                    APP.showToast(APP.getString(R.string.book_not_scroll_page));
                } else if (typeIndex == 3 && isFreeModeActive()) {
                    APP.showToast(getResources().getString(R.string.free_mode_not_support, "\u6ed1\u52a8\u7ffb\u9875"));
                } else {
                    // typeIndex and v are captured final, because the change runs later through
                    // postRunnable rather than inside this click.
                    Runnable execRunnable = new Runnable() {
                        @Override
                        public void run() {
                            w.setPageItemSelector(v);
                            ArrayMap<String, String> bEventData = new ArrayMap<>();
                            bEventData.put("set", String.valueOf(typeIndex));
                            BEvent.event("mu050804", bEventData);
                            configChanger.turnBookEffectTo(typeIndex);
                            // Type 3 is the only effect that switches to scroll read mode. Every
                            // other type goes back to page read mode.
                            if (typeIndex == 3) {
                                configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                            } else {
                                configChanger.readModeTo(Config_Read.ReadMode.Read);
                            }
                            applyTurnPageState(BookBrowserFragment.this, false);
                        }
                    };
                    postRunnable(BookBrowserFragment.this, execRunnable);
                }
            }
        });
        w.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    BookBrowserFragment.openTtsMode(BookBrowserFragment.this);
                } else if ("AUTO".equals(tag)) {
                    BookBrowserFragment.showAutoFlipWindow(BookBrowserFragment.this, windowReadFont);
                } else if ("SCREEN".equals(tag)) {
                    // The font window is closed without animation before screen mode opens.
                    // Settings, by contrast, close it with the normal close().
                    windowReadFont.closeWithoutAnimation();
                    BookBrowserFragment.openScreenMode(BookBrowserFragment.this);
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // tg reports the state being switched to, which is the inverse of the current
                    // mProtectEyes.
                    map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // The icon and description follow mProtectEyes as it stands after
                    // changeProtectEyesMIUILocal has run.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        w.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        w.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new state is computed from the current config. The icon, description and
                    // event are updated first, and the config is written last.
                    boolean nextEnableState = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (nextEnableState) {
                        w.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                        w.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map2 = new ArrayMap<>();
                    map2.put("tg", !nextEnableState ? "0" : "1");
                    BEvent.event("mu050813", map2);
                    BookBrowserFragment.this.configChanger.enableFullScreenNextPage(nextEnableState);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    BookBrowserFragment.openSettings(BookBrowserFragment.this);
                } else if ("VOLUME_FLIP".equals(tag)) {
                    // Same toggle pattern as full-screen flip: derive the new value, update the
                    // view and event, then store it through configChanger.
                    boolean enableVolume = !ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
                    w.setVolumeFlip(v, enableVolume);
                    ArrayMap<String, String> map3 = new ArrayMap<>();
                    String str = !enableVolume ? "0" : "1";
                    map3.put("tg", str);
                    BEvent.event("volPageTurn", map3);
                    Util.setContentDesc(v, enableVolume ? "volume_key_turn_page/on" : "volume_key_turn_page/off");
                    BookBrowserFragment.this.configChanger.enableVolumeKey(enableVolume);
                }
            }
        });
        w.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) v.getTag();
                // Returning true consumes the long press, so no click follows it. Any other tag
                // returns false and falls back to normal click handling.
                if ("PROTECT_EYES".equals(tag)) {
                    // The font window is dismissed by its id before the protect-eyes settings
                    // activity starts.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    BookBrowserFragment.this.getActivity().startActivity(intent);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        });
    }

    public static void callUpdateBottomBar(BookBrowserFragment fragment) {
        fragment.updateBottomBar();
    }

    public static void callScrollListView(BookBrowserFragment fragment, ListView view, boolean z) {
        fragment.scrollListView(view, z);
    }

    public static void callJumpToChapter(BookBrowserFragment fragment, int i) {
        fragment.jumpToChapter(i);
    }

    public static IAdPosManager getAdPosManager(BookBrowserFragment fragment) {
        return fragment.adPosManager;
    }

    public static void callHideMenu(BookBrowserFragment fragment) {
        fragment.hideMenu();
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private boolean isAdEnabled() {
        // All four conditions must hold. Because && stops early, getPendantExtra() is read only
        // after hasPendantExtra() returns true. expireTime is compared in seconds. For example,
        // 5500 ms becomes 5 s, so the ad is enabled while 5 < expireTime.
        return BatchDownloadTask.isFeatureEnabled()
                && mPresenter.hasPendantExtra()
                && APP.isScreenPortrait
                && System.currentTimeMillis() / 1000 < mPresenter.getPendantExtra().expireTime;
    }

    public static FragmentPresenter fragmentPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }
}
