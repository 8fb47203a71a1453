package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFontList;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.ad.pendant.AdManager;
import app.chm.reader.BaseBookReader;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import app.magazine.ActionHandler;
import app.magazine.MagazinePanel;
import zalverel.idea.IdeaDialog;
import zalverel.tts.TtsPlaybackController;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.readtime.ReadTimeTracker;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.executor.TaskExecutor;
import zalverel.font.FontManager;
import java.lang.ref.WeakReference;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    /**
     * 90 * 1000 = 90,000 milliseconds.
     */
    public static final long NINETY_SECONDS_MILLIS = 90 * 1000L;
    public ActionHandler actionHandler;
    public BaseBookReader bookController;
    public LayoutCore layoutCore;
    public WindowReadFontList fontListWindow;

    public WindowCustomBackgroundTheme backgroundThemeWindow;

    public MagazinePanel guideWindow;

    public GuideUI guideUI;
    public TWSManager twsManager;

    public VideoPlayer keyEventHandler;

    public ChapterMenuController chapterController;

    public LinearLayout mRootLayout;
    public TtsPlaybackController ttsController;
    public ConfigChanger configChanger;

    public IdeaDialog actionHelper;

    public ReadTimeTracker brightnessController;
    public String bookDetailData;
    public String bookDetailTag;
    public AbsWindow activeWindow;
    public BookHighLight bookHighLight;

    public long highlightId;

    public int touchSlop;
    public boolean isFirstOpen;
    public int lastPosition = -1;
    public boolean mIsLayoutDone;
    public boolean showDetailReadPreface = true;
    public boolean needsReload;
    public int chapterIndex;

    public boolean isAddedToShelf;

    public MotionEvent mDownEvent = null;

    public boolean bookOpening;
    public boolean adShowing;
    public String bookType = "";
    public boolean chapterGraphLoaded = false;
    public int chapterCount;

    /**
     * Holds the fragment weakly so native layout callbacks do not keep a closed fragment alive.
     */
    public static class WeakChapterGraphKeywordCallback implements JNIChapterGraphKeywordCallback {
        public WeakReference<BookBrowserFragment> fragmentRef;

        public WeakChapterGraphKeywordCallback(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public List<String> loadChapterGraphKeyword(int chapterIndex) {
            BookBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                return fragment.loadChapterGraphKeyword(chapterIndex);
            }
            // Once the fragment has been collected, no keywords are returned.
            return null;
        }
    }

    private void setupBrightnessWindow(WindowReadBright windowBright) {
        windowBright.isImmersive = isImmersiveMode();
        windowBright.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int statusType) {
            }

            @Override
            public void onClosed(int statusType) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        boolean enableAutoBrightness;
        float brightnessValue;
        // Night mode keeps its own auto flag and brightness, so the window must start from the
        // pair for the current mode.
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            brightnessValue = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
        } else {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightnessValue = ConfigMgr.getInstance().getReadConfig().mBrightness;
        }
        // Brightness is stored as a fraction and shown as a percentage, for example 0.45 becomes
        // progress 45; onChangeBright divides by 100 to store it back.
        int initialProgress = (int) (brightnessValue * 100);
        windowBright.init(100, 10, initialProgress, 1, enableAutoBrightness);

        // The night flag here comes from the theme name prefix, not from isNightMode().
        boolean isNight_ = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight_);

        // The read-style record is updated only for day themes, so the last day theme is kept
        // while reading at night.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        windowBright.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean sys) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(sys);
                } else {
                    configChanger.enableAutoBrightness(sys);
                }

                if (sys) {
                    getBrightnessController(BookBrowserFragment.this).setBrightnessToSystem();
                    ArrayMap<String, String> paramsMap = new ArrayMap<>();
                    paramsMap.put("tg", "1");
                    // tg is "1" after switching to system brightness and "0" after switching back
                    // to the stored value.
                    BEvent.event("bkmu0703", paramsMap);
                } else {
                    getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();

                    ArrayMap<String, String> paramsMap = new ArrayMap<>();
                    paramsMap.put("tg", "0");
                    BEvent.event("bkmu0703", paramsMap);
                }
            }

            @Override
            public void onSwitchNight(boolean night) {
                configChanger.enableNightMode(night, bookController.isFineBook());
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("tg", night ? "1" : "0");
                BEvent.event("bkmu0701", paramsMap);
            }

            @Override
            public void onChangeBright(float value) {
                // A manual drag turns auto brightness off for the active mode only. The switch is
                // then redrawn from the stored config, so it matches what was just saved.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(value / 100);
                    configChanger.enableNeightAutoBrightness(false);
                    windowBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(value / 100);
                    configChanger.enableAutoBrightness(false);
                    windowBright.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                windowBright.setEnableSysBright(false);
                setBrightnessChanged(BookBrowserFragment.this, true);
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("val", String.valueOf(value));
                BEvent.event("bkmu0702", paramsMap);

                // Applied last, after the new value and the auto flag are both in config.
                getBrightnessController(BookBrowserFragment.this).setBrightnessToConfig();
            }
        });

        windowBright.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                // tg reports the state being switched to: "1" when eye protection is currently
                // off.
                paramsMap.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                paramsMap.put("pos", "2");
                BEvent.event("mu05080101", paramsMap);

                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon is chosen from mProtectEyes as read after the toggle call.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    windowBright.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    windowBright.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });

        windowBright.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(windowBright.getId());
                Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                return false;
            }
        });
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private final void setBookIdAndReload(int newBookId) {
        // A zero ID keeps the current book ID. Chapters are still reloaded.
        if (newBookId != 0) {
            bookController.getBookItem().mBookID = newBookId;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs later on the executor, so the controller and the fragment may be gone by
                // then.
                if (bookController != null && !isFinishing()) {
                    bookController.getChapters(false);
                }
            }
        });
    }

    public static void showSelectedText(BookBrowserFragment fragment, String text) {
        fragment.reportReadEvent(text);
    }

    private final void resetDefaultState() {
        handleBookOpened(-9527);
    }

    public static void refreshLayoutInternal(BookBrowserFragment fragment) {
        fragment.onLegacyEventDeprecated();
    }

    public static GuideUI getGuideView(BookBrowserFragment fragment) {
        return fragment.guideUI;
    }

    private void sendCurrentBookInfo() {
        AdManager.getInstance().requestUserBookAd(getBookIdOrDefault());
    }

    /**
     * These static setters return the value they assign, so a call can be used inside an
     * expression.
     */
    public static ChapterMenuController setChapterController(BookBrowserFragment fragment, ChapterMenuController controller) {
        fragment.chapterController = controller;
        return controller;
    }

    public static void refreshPageState(BookBrowserFragment fragment) {
        fragment.resetPageState();
    }

    public static MotionEvent getLastMotionEvent(BookBrowserFragment fragment) {
        return fragment.mDownEvent;
    }

    public static WindowReadFontList setFontListWindow(BookBrowserFragment fragment, WindowReadFontList windowReadFontList) {
        fragment.fontListWindow = windowReadFontList;
        return windowReadFontList;
    }

    public static FragmentPresenter getReadPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    /**
     * The runnable reads the book and chapter 250 ms after posting, not when it is posted.
     */
    private void openBbsDelayed() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                paramsMap.put("bid", String.valueOf(bookController.getBookItem().mBookID));
                // The event reports the chapter index plus one, while the URL uses
                // getCurrentChapterIndex().
                paramsMap.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", paramsMap);

                int menuPosition = getCurrentChapterIndex();
                String url = URL.URL_BOOK_BBS + bookController.getBookItem().mBookID + "&cid=" + menuPosition + "&pk=client_readMenu";
                OnlineNavigator.openWebPage(getActivity(), url, false, false);
            }
        }, 250);
    }

    public static void resetLayoutState(BookBrowserFragment fragment) {
        fragment.updateBookStatistics();
    }

    private void showHighlightNoteDialog() {
        long highlightPosition;
        if (bookHighLight == null) {
            // No highlight selected yet: create one in the saved highlight color
            highlightPosition = bookController.getPositionOffset(null, SPHelper.getInstance().getInt("HighlightColor", -36352));
            // highlightId is set only in this branch, so an existing highlight leaves the earlier
            // highlightId unchanged.
            highlightId = highlightPosition;
        } else {
            highlightPosition = bookHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(16);
        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightPosition);
        setHighlightEditing(true);
        // Abort with a toast only when the database lookup found nothing and no new highlight
        // position was created in this call.
        if (bookHighLight == null && highlightId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
            return;
        }
        String remark = bookHighLight.remark;
        String summary = bookHighLight.summary;
        // Only a non-empty summary is converted, and only when mLanguage is set.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
            summary = core.convertStrFanJian(summary, 1);
        }
        boolean remarkEmpty = TextUtils.isEmpty(remark);
        // The ternary binds looser than &&, so a highlight with a non-empty remark keeps its own
        // privacy flag; a new or blank note falls back to the configured default.
        boolean isPrivate = !remarkEmpty && bookHighLight != null ? bookHighLight.isPrivate() : ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

        // The last flag is true only for a book with a positive ID.
        Bundle args = IdeaDialog.createArguments(summary, remark, isPrivate, bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0);
        saveBookInfoToBundle(args);

        // Captured before the dialog opens so the submit handler can compare the old privacy and
        // remark with the new ones.
        final boolean finalIsPrivate = isPrivate;
        actionHelper = new IdeaDialog(getActivity(), new IdeaDialog.SubmitListener() {
            @Override
            public void onSubmit(String text, String title, boolean isPrivate) {
                setHighlightNote(BookBrowserFragment.this, text, isPrivate, remark, finalIsPrivate, remarkEmpty);
                saveIdeaNote(BookBrowserFragment.this, text, title, isPrivate);

                ArrayMap<String, String> paramsMap = new ArrayMap<>();
                paramsMap.put("bid", BookBrowserFragment.this.getBidString());
                paramsMap.put("cid", String.valueOf(BookBrowserFragment.this.getCurrentChapterIndex()));
                // The event type depends on the bookOpening flag at submit time, not when the
                // dialog was built.
                paramsMap.put("type", BookBrowserFragment.isBookOpening(BookBrowserFragment.this) ? "shuzhai" : "xiangfa");
                paramsMap.put("scope", isPrivate ? "private" : "all");
                BEvent.event("cpl_xiangfa", paramsMap);
            }
        }, args);
        actionHelper.show();
    }

    public static FontManager getFontManagerFor(BookBrowserFragment fragment, String className) {
        return fragment.findLayoutByName(className);
    }

    public static boolean isAvailableForSpecialType(BookBrowserFragment fragment) {
        return fragment.isSpecialBookType();
    }

    private final void openBookMenuEvent() {
        showReadMenu();
        BEvent.event("bkmu");
    }

    public static boolean setBookOpening(BookBrowserFragment fragment, boolean isBookOpening) {
        fragment.bookOpening = isBookOpening;
        return isBookOpening;
    }

    public static ActionHandler getEventDispatcher(BookBrowserFragment fragment) {
        return fragment.actionHandler;
    }

    /**
     * Returns null unless detail data exists, the book is open in the layout core and the activity
     * is not finishing.
     */
    private Bundle buildPrefaceBundle() {
        if (bookDetailData != null && layoutCore != null && layoutCore.isBookOpened() && getActivity() != null && !getActivity().isFinishing()) {
            Bundle paramsBundle = new Bundle();
            paramsBundle.putBoolean("is_show_detail_read_preface", showDetailReadPreface);
            paramsBundle.putString("book_detail_data", bookDetailData);
            paramsBundle.putString("param_open_source", bookDetailTag);
            paramsBundle.putBoolean("isPreface", true);
            int bookEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
            int screenDirection = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
            paramsBundle.putBoolean("is_auto_scrolling", layoutCore.mIsAutoScrolling);
            paramsBundle.putInt("book_effect_mode", bookEffectMode);
            // The key "screen_duration" carries the screen direction, and readers must use this
            // exact key.
            paramsBundle.putInt("screen_duration", screenDirection);
            paramsBundle.putBoolean("is_playing_tts", ttsController != null && ttsController.isActive());
            paramsBundle.putBoolean("is_vlayout", isVerticalLayout());
            // Marked as on the shelf whenever no import dialog would be shown.
            paramsBundle.putBoolean("is_add_book_shelf", !shouldShowImportDialog());
            return paramsBundle;
        } else {
            return null;
        }
    }

    private void releasePendingTask() {
        // Playback is stopped only while video is showing. The reference is dropped in every case.
        if (keyEventHandler != null && keyEventHandler.isVideoShowing()) {
            keyEventHandler.stopPlayback();
        }
        keyEventHandler = null;
    }

    public static int setCurrentChapterIndex(BookBrowserFragment fragment, int index) {
        fragment.chapterIndex = index;
        return index;
    }

    public static AbsWindow setActiveWindow(BookBrowserFragment fragment, AbsWindow absWindow) {
        fragment.activeWindow = absWindow;
        return absWindow;
    }

    public static boolean isSameBookFile(BookBrowserFragment fragment, String oldVal, String newVal) {
        return fragment.verifyTimeStamp(oldVal, newVal);
    }

    private boolean checkExternalStorageBook() {
        // A missing controller counts as an external book.
        boolean isExternalBook = bookController == null || !PATH.isInternalBook(bookController.getBookItem().mFile);
        if (isExternalBook) {
            // Returns true and finishes the fragment only when the SD card toast reports a
            // problem. Otherwise the caller continues.
            if (Util.toastSdcard()) {
                finish();
                return true;
            }
        }
        return false;
    }
}
