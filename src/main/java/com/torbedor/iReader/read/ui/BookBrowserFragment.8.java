package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.voice.entity.Relation;

import app.lannoria.LannoRiaLoader;
import zalverel.cloudnav.OnlineNavigator;
import dict.plugin.DictPlugin;
import zalverel.idea.IdeaDialog;
import app.magazine.MagazinePanel;
import app.magazine.PageAdListener;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import zalverel.util.ScreenUtils;
import app.util2.StringUtils;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public LayoutCore layoutCore;
    public BookHighLight bookHighLight;
    public AbsWindow activeWindow;
    public boolean touchConsumed;
    public boolean restoreRequested;
    public MagazinePanel guideWindow;
    public boolean resumeHandled;
    public ConfigChangeCallbackHolder chapterListener;
    public boolean hasPendingUpdate;
    public int chapterIndex2 = -10;
    public BaseBookReader bookController;
    public String bookTitle;
    public String bookPath;
    public String adReadStartKey = "ad_read_start";
    public String adInsertPageKey = "ad_insert_page_new";
    public int lastPosition = -1;
    public int chapterIndex4 = -1;
    public Time time = new Time();
    public Relation relation;
    public MotionEvent lastMotionEvent2 = null;
    public boolean hasHighLightState = false;
    public HighLighter highLighter;
    public BookView bookView;
    public IdeaDialog actionHelper;
    public ReadMenu_Bar readMenuBar;
    public boolean fullscreenMode;
    public int chapterIndex = -1;
    public Activity_BookBrowser_TXT activity;
    public boolean needsReload;
    public BroadcastReceiver receiver;
    public boolean copyAllowed;

    public DictPlugin dictPlugin2;
    public boolean dictEnabled;
    public int chapterIndex3;
    public String adId;
    public int bottomInfoBarOffset;
    public boolean lannoRiaInserted = false;
    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;
    public LinearLayout mRootLayout;

    public class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // While any window is shown, volume keys return false unconsumed so the system handles
            // them; every other key still goes to the layout core.
            if (mControl.hasShowWindow()) {

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    return false;
                }
            }

            // The incoming key code is overwritten with one derived from the event, so
            // layoutCore.onKey receives the converted code and action, not the raw Android ones.
            keyCode = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCode, action);
        }

    }

    /**
     * Builds the highlight popup for the selection at twoPointF and shows it. When keepHighlight
     * is false the current bookHighLight is dropped, so the selection is treated as new. When
     * withFocus is true, closing the popup clears the picture and leaves highlight mode.
     */
    private final void showHighlightMenu(TwoPointF twoPointF, boolean withFocus, boolean keepHighlight) {
        if (!keepHighlight) {
            bookHighLight = null;
        }
        int width = bookView.getMeasuredWidth();
        int height = bookView.getMeasuredHeight();
        int space = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        int windowHeight = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        int padding = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float windowX = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        // The half height is integer division before the float cast: 60dp at density 2 gives
        // 120px, so the popup anchor is mPoint1.y + 60.
        float windowY = twoPointF.mPoint1.y + ((float) (windowHeight / 2));
        if (Util.dipToPixel(getActivity().getApplicationContext(), 350) <= width) {
            Util.dipToPixel(getActivity().getApplicationContext(), 350);
        }
        int screenWidth = ScreenUtils.getScreenSize()[0];
        int windowWidth = Util.dipToPixel(getActivity().getApplicationContext(),290);

        ArrayMap<String, String> params1 = new ArrayMap<>();
        // "tg" is sent as "1" when an existing highlight is kept and "0" otherwise.
        params1.put("tg", keepHighlight ? "1" : "0");
        BEvent.event("ps_menu",params1);

        // These stay empty when there is no book item, and the popup's boolean flag is true only
        // for a positive mBookID.
        String bookID = "";
        String bookName = "";
        if (bookController != null && bookController.getBookItem() != null) {
            bookID = String.valueOf(bookController.getBookItem().mBookID);
            bookName = bookController.getBookItem().mName;
        }

        WindowReadHighlight windowReadHighlight = new WindowReadHighlight(getActivity().getApplicationContext(), twoPointF, (bookController != null && bookController.getBookItem() != null && bookController.
                getBookItem().mBookID > 0), bookID, bookName, (int) windowX, (int) windowY, windowWidth, windowHeight, 0);
        windowReadHighlight.noPaddingTop = true;
        windowReadHighlight.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        if (bookController.isBookIdMissing()) {
            windowReadHighlight.hideError();
        }
        int paintColor;
        // An existing highlight always shows the rubber and keeps its own colour. A fresh
        // selection shows the rubber only if the core reports overlap for index 0 or 1, and uses
        // the saved colour preference, defaulting to -36352.
        if (bookHighLight != null) {
            windowReadHighlight.setShowRubber(true);
            paintColor = bookHighLight.color;
        } else {
            if (layoutCore.isHighlightOverlap(0) || layoutCore.isHighlightOverlap(1)) {
                windowReadHighlight.setShowRubber(true);
            }
            paintColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }
        windowReadHighlight.setPaintColor(paintColor);
        if (withFocus) {
            windowReadHighlight.enableFocus();
        } else {
            windowReadHighlight.disableFocus();
        }


        windowReadHighlight.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int i) {
            }

            @Override
            public void onClosed(int i) {
                // onClosed is reported for any window id, so only this popup's own close is
                // handled here.
                if (i == windowReadHighlight.getId()) {
                    if (withFocus) {
                        getHighLighter(BookBrowserFragment.this).clearPicture();
                        layoutCore.exitHighlight();
                    }
                    if (getGuideUI(BookBrowserFragment.this) != null && getGuideUI(BookBrowserFragment.this).getGuideSN() == 9527) {
                        getGuideUI(BookBrowserFragment.this).dismiss();
                    }
                }
            }
        });
        // Final copy of the colour chosen above, so the click listener can pass it in case 11.
        final int highlightColor = paintColor;
        windowReadHighlight.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int i) {
                String highlightContent;
                String highlightContent2;
                int noteType = -1;
                String remark = "";
                // Cases 1 to 4 pass fixed values to updateFragmentIndex, and case 1 uses the same
                // value as the default colour preference.
                switch (i) {
                case 0:
                    runPendingRefresh(BookBrowserFragment.this);
                    return;
                case 1:
                    updateFragmentIndex(BookBrowserFragment.this, -36352);
                    return;
                case 2:
                    updateFragmentIndex(BookBrowserFragment.this, -11093194);
                    return;
                case 3:
                    updateFragmentIndex(BookBrowserFragment.this, -12408335);
                    return;
                case 4:
                    updateFragmentIndex(BookBrowserFragment.this, -6004769);
                    return;
                case 5:
                    BEvent.event("ps_delete");
                    deleteHighlight(BookBrowserFragment.this);
                    AutoReadRecorder.logAction(getBookId4(), getBookId2());
                    return;
                case 6:
                    toggleHighlightMark(BookBrowserFragment.this);
                    AutoReadRecorder.logMarkAction(getBookId4(), getBookId2());
                    return;
                case 7:
                    // When the layout is not ready, copying is refused with a toast and no copy
                    // action is recorded.
                    if (bookController != null && !bookController.isLayoutReady()) {
                        APP.showToast(R.string.book_forbiden_copy);
                        dispatchBookInit(BookBrowserFragment.this);
                        return;
                    }
                    copyHighlight(BookBrowserFragment.this);
                    AutoReadRecorder.logCopyAction(getBookId4(), getBookId2());
                    return;
                case 8:
                    showHighlightNote(BookBrowserFragment.this);
                    AutoReadRecorder.logNoteAction(getBookId4(), getBookId2());
                    return;
                case 9:
                    if (getBookHighLight(BookBrowserFragment.this) != null) {
                        highlightContent = getBookHighLight(BookBrowserFragment.this).summary;
                        noteType = getBookHighLight(BookBrowserFragment.this).mIdea.noteType;
                        remark = getBookHighLight(BookBrowserFragment.this).remark;
                    } else {
                        highlightContent = layoutCore.getHighlightContent(-1, 0);
                    }
                    // With the mLanguage option on, the text goes through convertStrFanJian mode 1
                    // before the idea editor opens.
                    if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                        highlightContent = core.convertStrFanJian(highlightContent, 1);
                    }
                    openIdeaEditor(BookBrowserFragment.this, highlightContent, remark, noteType);
                    return;
                case 10:
                    int installStatus = WindowReadHighlight.mInstallDictStatus;
                    // Status 2 or 3 opens the update dialog and status 1 starts the plugin
                    // download; any other status does neither. Every path still dispatches book
                    // init and stores the newest plugin version.
                    if (installStatus != 3 && installStatus != 2) {
                        if (installStatus == 1) {
                            downloadDictPlugin(BookBrowserFragment.this);
                        }
                    } else {
                        showTtsUpdateDialog();
                    }
                    dispatchBookInit(BookBrowserFragment.this);
                    double pluginNewestVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                    SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) pluginNewestVersion);
                    BEvent.event("dict");
                    return;
                case 11:
                    jumpToPage(BookBrowserFragment.this, highlightColor, false);
                    AutoReadRecorder.logAction(getBookId4(), getBookId2());
                    return;
                case 12:
                    if (getBookHighLight(BookBrowserFragment.this) != null) {
                        highlightContent2 = getBookHighLight(BookBrowserFragment.this).summary;
                    } else {
                        highlightContent2 = layoutCore.getHighlightContent(-1, 0);
                    }
                    if (!TextUtils.isEmpty(highlightContent2)) {
                        // The search text is capped at 100 characters, so a 250-character
                        // selection sends its first 100. The event below records the same
                        // truncated text.
                        if (highlightContent2.length() > 100) {
                            highlightContent2 = highlightContent2.substring(0, 100);
                        }
                        searchHighlightText(BookBrowserFragment.this, false, getPageKey(BookBrowserFragment.this), ""+bookController.getCurrentChapterIndex(), highlightContent2);

                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_key = getPageKey(BookBrowserFragment.this);
                        // remark is never set in this case, so without a book item the page name
                        // is an empty string.
                        mapData.page_name = bookController.getBookItem() != null ? bookController.getBookItem().mName : remark;
                        mapData.cli_res_type = "search";
                        mapData.cli_res_name = highlightContent2;
                        mapData.block_type = "window";
                        mapData.block_name = "划线主题弹窗";
                        mapData.station_uid = "S156522805597359";
                        Util.clickEvent(mapData);
                    }


                    return;
                default:
                    return;
                }
            }
        });
        // The popup is fully configured before this check. With no content, the highlight is
        // cleared and the popup is never shown.
        String highlightContent = bookHighLight != null ? bookHighLight.summary : layoutCore.getHighlightContent(-1, 0);
        if (StringUtils.isNullString(highlightContent)) {
            clearHighLight();
            return;
        }
        String selectedText = highlightContent;
        windowReadHighlight.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                String url = null;
                // Views without a tag are ignored. The tag must be an integer string, otherwise
                // Integer.parseInt throws NumberFormatException.
                if (tag == null) {
                    return;
                }
                String text = selectedText == null ? "" : selectedText;
                int index = Integer.parseInt(view.getTag().toString());
                // Index 5 uses the plugin's search URL only when the plugin and its dictionary
                // path both exist, and falls back to the Baike search otherwise.
                if (index == 5) {
                    if (getDictPlugin(BookBrowserFragment.this) == null || getDictPlugin(BookBrowserFragment.this).getDictPath() == null) {
                        BEvent.event("baike_inquiry");
                        url = DictWrapper.generateBaikeSearchUrl(text);
                    } else {
                        BEvent.event("youdao_inquiry");
                        url = DictPlugin.buildSearchUrl(text);
                    }
                } else if (index == 4) {
                    url = DictWrapper.generateIcibaSearchUrl(text);
                } else if (index == 3) {
                    BEvent.event("baike_inquiry");
                    url = DictWrapper.generateBaikeSearchUrl(text);
                }
                OnlineNavigator.openOnlineUrlWithShelf(BookBrowserFragment.this.getActivity(), url, false);
                Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.options_panel_enter, 0);
            }
        });
        mControl.show(900000003, windowReadHighlight);
        // Participle detection runs on the text as selected, before the lower-casing below.
        boolean isStringParticiple = layoutCore.isStringParticiple(highlightContent);
        if (isDictAvailable() || isDictSupported()) {
            try {
                // If lower-casing throws, the original text is kept.
                highlightContent = highlightContent.toLowerCase();
            } catch (Throwable ignored) {
            }
            // The dictionary counts as enabled when the switch was never stored.
            boolean dictDisabled = !SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
            // dictionary plugins older than version 4 are treated as disabled
            if (!dictDisabled && dictPlugin2 != null && dictPlugin2.getManifest() != null && dictPlugin2.getManifest().getVersion() < 4.0) {
                dictDisabled = true;
            }
            DictPlugin dictPlugin = dictPlugin2;
            windowReadHighlight.setDictText(highlightContent, dictPlugin != null ? dictPlugin.getDictPath() : null, isStringParticiple, dictDisabled);
        }
        windowReadHighlight.setParams((int) windowX, (int) windowY, windowWidth, windowHeight, twoPointF, width, height, 0, padding, space);
    }

    /**
     * Listens through the local broadcast manager, so the three actions reach freeAdReceiver only
     * when sent through that channel.
     */
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("action_no_ad_gift");
        PluginRely.registerReceiverLocalBroadCast(freeAdReceiver, filter);
    }

    public static void refreshHighlightState(BookBrowserFragment bookBrowserFragment) {
        bookBrowserFragment.postDelayedRefresh();
    }

    public static void applyTtsConfig(BookBrowserFragment bookBrowserFragment, WindowReadTTS windowReadTTS, Config_Read config_Read) {
        bookBrowserFragment.prepareTtsMode(windowReadTTS, config_Read);
    }

    /**
     * Static accessors let other window and menu classes reach this fragment's non-public members.
     */
    public static FragmentPresenter getPresenterForWindow(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    public static boolean isFullscreenMode(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.fullscreenMode;
    }

    public static ReadMenu_Bar getReadMenuBar(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.readMenuBar;
    }

    public static void handleMenuAction(BookBrowserFragment bookBrowserFragment, int i, int i2, boolean z, Bundle bundle) {
        bookBrowserFragment.dispatchMenuAction(i, i2, z, bundle);
    }

    public static FragmentPresenter getPresenterForTitle(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    private void updateFullscreenBackground() {

        // landscape outside free mode, or a screen at least 1.89 times as tall as wide
        if (!activity.isScreenPortrait()
                && !isFreeModeActive()
                || chapterIndex4 * 1.0F / lastPosition >= 1.89F) {
            layoutCore.setForceFullscreenBgContainLayout(true);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(false);
        }

    }

    public static MotionEvent getLastMotionEvent(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.lastMotionEvent2;
    }

    /**
     * An opened book's own layout choice wins over the global read config.
     */
    private boolean isVerticalLayout() {
        if (bookController != null && bookController.isBookOpened()) {
            return bookController.useVerticalLayout();
        }
        return ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    public static FragmentPresenter getPresenterForMenu(BookBrowserFragment bookBrowserFragment) {
        return bookBrowserFragment.mPresenter;
    }

    /**
     * Chapter ads load at most once per fragment. The flag is set before loading, so later calls
     * only log, even if that load produced nothing. A book item is required.
     */
    private void insertChapterPageAd() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + lannoRiaInserted);
        if (!lannoRiaInserted && bookController != null && bookController.getBookItem() != null) {
            lannoRiaInserted = true;
            LannoRiaLoader loader = new LannoRiaLoader(layoutCore, bookController.getBookItem().mBookID);
            loader.loadChapterAds();
        } else {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
        }
    }

}
