package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

import app.localstore.TmpBookPrefs;
import app.magazine.PageAdListener;
import app.magazine.VideoPlayer;
import app.popup.DismissCallback;
import app.popup.WindowManager2;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import zalverel.serializedepub.ChapPackDownloadTask;
import app.tts.SleepTimerHelper;
import zalverel.tts.TtsListener;
import zalverel.tts.TtsPlaybackController;
import zalverel.wonderfulnotes.ChapterMenuController;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Reader screen. It ties the layout core to TTS playback, fee chapter reloads, ad checks, web
 * popups and the content-delete prompt.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter>
        implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static long lastBookId = -1L;
    public boolean needsReload;
    public BookHighLight bookHighLight;
    public BroadcastReceiver receiver;
    public String bookId;
    public LayoutCore layoutCore;
    public CommonWindow commonWindow;
    public WindowWebView mWebWindow;
    public BookView bookView;
    public Activity_BookBrowser_TXT activity;
    public TtsPlaybackController ttsController;
    public VideoPlayer keyEventHandler;
    public TWSManager twsManager;
    public KnowledgeFloatView knowledgeView;
    public ConfigChanger configChanger;
    public String adId;
    public View.OnKeyListener keyListener;
    public BaseBookReader bookController;
    public ChapterMenuController chapterController;
    public int adPosition = 0;
    public String adReadStartKey = "ad_read_start";
    public MotionEvent mDownEvent = null;
    public MotionEvent lastMotionEvent = null;
    public String bookType = "";
    public int displayMode = 2;
    public boolean canOpenBook = true;
    public boolean mDeleteDialogShowing = false;

    /**
     * Register listener for TTS events.
     */
    private void registerTtsListener() {
        ttsController.setStateListener(new TtsListener() {
            @Override
            public void onSegmentIndex(int indexTo) {
                // 同步tts模式
                configChanger.ttsModeTo(indexTo);
                // Each window is updated only when the one shown under that id is the expected TTS
                // type. Any other window is left alone.
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setCheckText(indexTo, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO, 3);
                    }
                }
                if (mControl.isShowing(900000012)) {
                    final AbsWindow window = mControl.getWindow(900000012);
                    if (window instanceof WindowTTSVoice) {
                        WindowTTSVoice ttsVoice = (WindowTTSVoice) window;
                        ttsVoice.setCheckedTTS(indexTo, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                        ttsVoice.changeMode();
                    }
                }
            }

            @Override
            public void onStart() {
                refreshReadView(BookBrowserFragment.this);
                if (getTaskPresenter(BookBrowserFragment.this) != null) {
                    getTaskPresenter(BookBrowserFragment.this).onExit();
                }
                refreshPageState2(BookBrowserFragment.this);
                if (getBookModule(BookBrowserFragment.this) != null)
                    getBookModule(BookBrowserFragment.this).onResume();
                String bookId = String.valueOf(bookController.getBookItem().mBookID);
                String.valueOf(bookController.getCurrentChapterIndex());
                // While TTS plays, listening time goes to the section duration and the normal read
                // duration is paused. onExit reverses this.
                getReadDuration(BookBrowserFragment.this).pause();
                getSectionReadDuration(BookBrowserFragment.this).setBookId(bookId)
                        .setBookType(bookType);
                getSectionReadDuration(BookBrowserFragment.this).start();
                SleepTimerHelper.setState(0);
            }

            @Override
            public void onStatusChanged(final TTSStatus status) {
                switch (status) {
                    case Play:
                        // Uses getBookIdText when it is non-empty and the numeric book item id
                        // otherwise.
                        String bookId = TextUtils.isEmpty(getBookIdText(BookBrowserFragment.this)) ? String.valueOf(bookController.getBookItem().mBookID)
                                : getBookIdText(BookBrowserFragment.this);
                        String chapterId = String.valueOf(getCurrentChapterIndex());
                        if (getBookModule(BookBrowserFragment.this) != null)
                            getBookModule(BookBrowserFragment.this).onResume();
                        getSectionReadDuration(BookBrowserFragment.this).setBookId(bookId).appendChapter(chapterId);
                        getSectionReadDuration(BookBrowserFragment.this).start();
                        // A Play status ends any voice or mode switch that was in progress.
                        ttsController.setTtsSwitching(false);
                        break;
                    case Pause:
                    case Stop:
                        if (getBookModule(BookBrowserFragment.this) != null)
                            getBookModule(BookBrowserFragment.this).onExit();
                        getSectionReadDuration(BookBrowserFragment.this).pause();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onExit(TWSManager.ExitCode exitCode) {
                // Reading time restarts on the current catalog index, which may differ from the
                // chapter index used when TTS started.
                runPendingUpdate(BookBrowserFragment.this);
                String bookId = String.valueOf(bookController.getBookItem().mBookID);
                String chapterId = String.valueOf(bookController.getCurrentCatalogIndex());
                if (getBookModule(BookBrowserFragment.this) != null)
                    getBookModule(BookBrowserFragment.this).onExit();
                if (getTaskPresenter(BookBrowserFragment.this) != null) {
                    getTaskPresenter(BookBrowserFragment.this).onResume();
                }
                getSectionReadDuration(BookBrowserFragment.this).event(false);
                getReadDuration(BookBrowserFragment.this).setBookId(bookId).setBookType(bookType)
                        .appendChapter(chapterId);
                getReadDuration(BookBrowserFragment.this).start();
                SleepTimerHelper.setState(-1);
                // A CHANGE_MODE exit keeps the sleep minutes, so switching TTS mode does not
                // cancel a running sleep timer. Every other exit clears it with -1.
                if (exitCode != TWSManager.ExitCode.CHANGE_MODE) {
                    SleepTimerHelper.setSleepMinutes(-1);
                }
            }

            @Override
            public void onPause() {
                // The style switch to index 1 is skipped while the TTS window is showing.
                if (!mControl.isShowing(900000004)) {
                    applyStyleIndex(BookBrowserFragment.this, 1);
                }
            }

            @Override
            public void onResume() {
                // While the TTS window is up, the window under 900000002 is dismissed on resume.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onSpeakProgress(int startOffset) {
            }
        });
    }

    public static void openSettings(BookBrowserFragment fragment) {
        fragment.openMoreSettings();
    }

    /**
     * Fine books return early and nothing is reloaded. For other books, reloadType -1 reloads the
     * current chapter and then targets the next one. -2 passes a null list to reloadFeeHtml and
     * also targets current + 1. Any other value is read as one-based: 5 reloads chapter index 4
     * and sends 5.
     */
    public void reloadChapter(final int reloadType) {
        if (bookController.isFineBook()) {
            return;
        }
        // Posted to the handler so the reload and the follow-up message run in order on the
        // handler's thread, after the caller returns.
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                int toIndex = reloadType;
                int[] indexs;
                int index;
                if (reloadType == -1) {
                    indexs = new int[]{bookController.getCurrentChapterIndex()};
                    index = bookController.getCurrentChapterIndex();
                    toIndex = index + 1;
                } else if (reloadType != -2) {
                    indexs = new int[]{reloadType - 1};
                } else {
                    indexs = null;
                    index = bookController.getCurrentChapterIndex();
                    toIndex = index + 1;
                }
                layoutCore.reloadFeeHtml(indexs);
                // getHandler() is checked again here because the runnable runs later than the
                // post.
                if (getHandler() != null) {
                    Message message = new Message();
                    message.what = 920038;
                    message.arg1 = toIndex;
                    getHandler().sendMessage(message);
                }
                updateChapterState(BookBrowserFragment.this, false, false);
            }
        });
    }

    /**
     * The dialog opens only when the per-book flag "chapter_content_delete_dialog" + book id is
     * true, the host is an ActivityBase, and the book is a non-fine ChapterCatalog.
     */
    public void showDeleteContentDialog() {
        if (mDeleteDialogShowing) {
            return;
        }
        if (!TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookId3(), false)) {
            return;
        }
        if (getActivity() == null || !(getActivity() instanceof ActivityBase)) {
            return;
        }
        if (bookController instanceof ChapterCatalog && !bookController.isFineBook()) {
            // Set before the dialog is built so repeated calls do not stack a second dialog.
            mDeleteDialogShowing = true;
            AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
            ViewGroup mBtmView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
            Util.applyAlertDialogCenterMargin(mBtmView);
            TextView content = (TextView) mBtmView.findViewById(R.id.delete_content_show);
            content.setText(R.string.read_chap_error_delete_content);
            final CheckBox cb = (CheckBox) mBtmView.findViewById(R.id.delete_source_checkbox);
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb.isChecked()){
                        showSelectedText(BookBrowserFragment.this,"unshow");
                    }
                }
            });
            // A tap on the container toggles the box. "unshow" is recorded only on the
            // unchecked-to-checked transition, the same case as a direct tap on the box.
            mBtmView.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!cb.isChecked()){
                        showSelectedText(BookBrowserFragment.this,"unshow");
                    }
                    cb.setChecked(!cb.isChecked());
                }
            });

            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object msg) {
                    // Code 1 is ignored. 11 is confirm. Anything else counts as cancel.
                    if (what == 1){
                        return;
                    }
                    // 11: the confirm button
                    if (what == 11) {
                       // Confirm closes the reader, deletes the .zycp chapter packs in the book's
                       // serialized epub folder, and clears the flag so the dialog will not come
                       // back.
                       finish();
                        File target = new File(PATH.getSerializedEpubBookDir(getBookId3()));
                        if (target.isDirectory()) {
                            File[] names = target.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return !TextUtils.isEmpty(name) && name.endsWith(".zycp");
                                }
                            });
                            for (File file : names) {
                                file.delete();
                                if (target.isFile() && target.exists()) {
                                    target.delete();
                                }
                            }
                        }
                        TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookId3());
                        showSelectedText(BookBrowserFragment.this,"confirm");
                    } else {
                        // On cancel the flag is cleared only when the box is ticked. Otherwise the
                        // dialog may show again next time.
                        if (cb.isChecked()) {
                            TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookId3());
                        }
                        showSelectedText(BookBrowserFragment.this,"cancel");
                    }
                }
            });
            controller.showDialogSingle(getActivity(), mBtmView, APP.getString(R.string.ask_tital),
                    APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok),
                    false, true);
        }
    }


    public void setContainerVisible(boolean isVisible){
        if(knowledgeView != null){
            knowledgeView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns "0" when there is no controller or book item yet. Callers treat "0" as no book id.
     */
    public String getBookId4() {
        String cid = "0";
        if (bookController != null && bookController.getBookItem() != null) {
            cid = String.valueOf(bookController.getBookItem().mBookID);
        }
        return cid;
    }

    public void setupTouchListeners() {
        if (bookView != null) {
            bookView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false leaves touches unconsumed, so the view's default handling
                    // still runs.
                    return false;
                }
            });
            keyListener = new View.OnKeyListener() {

                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    /**
     * The window is attached hidden (GONE) and registered under key 4. The close icon removes it
     * under that same key.
     */
    public void showWebWindow(String url){
        commonWindow = new CommonWindow(getActivity());
        commonWindow.setSize(3);
        commonWindow.setAnimationListener(animationListener);
        commonWindow.setIClickCloseIconListener(new DismissCallback() {

            @Override
            public void onDismiss() {
                WindowManager2.getInstance().removeWindow(4, getCommonWindow(BookBrowserFragment.this));
            }
        });
        mWebWindow = commonWindow.getWebView();
        mWebWindow.setmIWbViewProgListener(mWebViewListener);
        mWebWindow.loadUrl(url);
        WindowManager2.getInstance().setStringCallback(mJsCallListener);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        commonWindow.setVisibility(View.GONE);
        getActivity().addContentView(commonWindow, p);
        WindowManager2.getInstance().addWindow(4, commonWindow);
    }

    /**
     * 针对一些特殊机型，阅读器界面，分卷页面等不顶上
     */
    public void showStatusBarForSdk() {
        int sdk = Build.VERSION.SDK_INT;
        // Only API 18 and 30 are affected, and only when the system bar is disabled in the read
        // config.
        if ((sdk == 18 || sdk == 30) && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            activity.showSystemStatusBar();
        }
    }

    /**
     * Joins chapter and fee with "#". Chapter 12 with fee 1 gives "12#1".
     */
    public String makeKey(int chapterIdx, int fee) {
        return chapterIdx + "#" + fee;
    }

    /**
     * Returns null when no chapter menu controller exists. Callers must handle that case.
     */
    public ChapPackDownloadTask.ProgressListener getProgressListener() {
        if (chapterController != null) {
            return chapterController.getDownloadProgressListener();
        }
        return null;
    }

    public boolean isFreeModeActive() {
        // Requires a real book id. A "0" id never counts as free mode.
        return FreeControl.getInstance().isFreeModeAndShowAd() && !"0".equals(getBookIdOrDefault());
    }

    /**
     * Falls back to the bookId field when the controller has no id. The result is whatever that
     * field holds, including null.
     */
    public String getBookIdOrDefault() {
        String cid = getBookId4();
        if ("0".equals(cid)) {
            cid = bookId;
        }
        return cid;
    }

    /**
     * A stored highlight's summary takes priority over the layout core's current selection.
     */
    public String getHighlightText() {
        String highlightContent;
        if (bookHighLight != null) {
            highlightContent = bookHighLight.summary;
        } else {
            highlightContent = layoutCore.getHighlightContent(-1, 0);
        }
        // When the language option is on, the text is converted with core.convertStrFanJian mode 1
        // before it is returned.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            highlightContent = core.convertStrFanJian(highlightContent, 1);
        }
        return highlightContent;
    }

    public boolean needsFreeAd() {
        return isFreeModeActive() || canShowAd();
    }

    public boolean canShowAd() {
        // The freeBookRecord null check must stay first. The later isAsset call relies on the
        // short-circuit.
        return  mPresenter.freeBookRecord != null && isBookFree()
                && !FreeControl.getInstance().isFreeAd() && !mPresenter.freeBookRecord.isAsset();
    }

    public String getCurrentChapterName(){
        // Returns "" when there is no current catalog item or it is not a ChapterItem.
        Object ob = layoutCore.getCatalogItemCur();
        String chapterName = "";
        if (ob!=null&&ob instanceof ChapterItem){
                chapterName = ((ChapterItem)ob).getName();
        }
        return  chapterName;
    }

}
