package com.torbedor.iReader.read.ui;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.WindowBase;

import app.chm.reader.BaseBookReader;
import zalverel.idea.IdeaManager;
import app.knowledge.KnowledgeEntityHelper;
import zalverel.layout.Marker;
import app.localstore.TmpBookPrefs;
import zalverel.idea2.IdeaItem;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.reading.AutoOrderManager;
import zalverel.readtime.ReadTimeTracker;
import zalverel.reading.ReadingListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, ReadingListener, JNIChapterGraphKeywordCallback {

    public BookHighLight bookHighLight;
    public AdFrameLayout adLayout;
    public ViewGroup contentContainer;
    public boolean mIsLongClick;
    public boolean mIsReaderSelect;
    public Searcher searcher;
    public boolean fullscreenMode;
    public float fontScale;
    public WindowBase currentWindow;
    public String readerLocation;
    public String chapterID;
    public String bookId;
    public LayoutCore layoutCore;
    public ConfigChangeCallbackHolder configChangeCallback;
    public boolean hasBookRelation;
    public String bookDetailData;
    public AdProxy adProxy;
    public String bookDetailTag;
    public IAdPosManager pagePatchAdPosManager;
    public boolean adVisible;
    public IAdPosManager bookDetailAdPosManager;
    public ReadTimeTracker readTimeTracker;
    public BookBrowserAudioLayout audioLayout;
    public BaseBookReader bookController;
    public IAdView mAdView;
    public boolean hasTtsRelation;
    public Marker mSuspendMaker;
    public IAdPosManager prefaceAdPosManager;
    public IAdPosManager quitReadAdPosManager;
    public Time time = new Time();
    public boolean bookAdOpenCost = false;
    public boolean chapterLoaded = false;
    public boolean hasHighLightState = false;
    public ZYDialog confirmDialog = null;
    public boolean isChapterFeeShown = false;
    public int detailPositionChangeCount = -1;
    public int lastChapterIndex = Integer.MIN_VALUE;
    public int lastPageIndex = Integer.MIN_VALUE;

    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        /**
         * A weak reference, so a pending idea-id callback does not keep the fragment alive. Once
         * the fragment is collected, results are dropped.
         */
        public WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> ids) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // The success flag is ignored. The config is reapplied only when the returned ids
            // include this fragment's book.
            if (ids.contains(getBookIdOf(fragmentRef.get()))) {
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

    public interface FootRetryCallback {
        void onRefresh();

        void onListReady(ListView lvNotes, ArrayList<IdeaItem> notes);
    }

    public class ExitCancelListener implements APP.DialogCancelListener {

        @Override
        public void onCancel(Object msg) {
            // The turn mode is applied before the activity finishes, so it takes effect even on
            // cancel.
            forApplyTurnMode(BookBrowserFragment.this, 2);
            BookBrowserFragment.this.getActivity().finish();
        }

    }

    public class ReaderKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys return false so they are left unhandled here
            // and are not passed to the layout core.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                    default:
                        break;
                }
            }
            // The incoming keyCode is only used for the volume check above. The core gets codes
            // converted from the event itself.
            keyCode = Util.getJNIKeyEventCode(event);

            int action = Util.getJNIKeyEventAction(event);

            boolean result = layoutCore.onKey(keyCode, action);

            return result;
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static ConfigChangeCallbackHolder getConfigChangeCallback(BookBrowserFragment fragment) {
        return fragment.configChangeCallback;
    }

    public static boolean setReaderSelect(BookBrowserFragment fragment, boolean readerSelect) {
        // These static setters return the value they store so callers can use them inside an
        // expression.
        fragment.mIsReaderSelect = readerSelect;
        return readerSelect;
    }

    public static String setChapterId(BookBrowserFragment fragment, String id) {
        fragment.chapterID = id;
        return id;
    }

    private void enablePreload(boolean preload) {
        // The flag makes this run once: it is set before the null check, so if layoutCore is still
        // null the preload setting is never applied and later calls return early.
        if (isChapterFeeShown) {
            return;
        }
        isChapterFeeShown = true;
        if (layoutCore != null) {
            layoutCore.setEnablePreload(preload);
        }
    }

    private void syncAutoOrder() {
        if (bookController == null) {
            return;
        }
        BookItem book = bookController.getBookItem();
        if (book == null) {
            return;
        }
        // Only books with an entry in AutoOrderManager are synced. The flag is stored as 1 or 0,
        // and the book state is saved only when that value changed.
        if (AutoOrderManager.getInstance().hasAutoOrder(book.mBookID)) {
            int auto = AutoOrderManager.getInstance().isAutoOrder(book.mBookID) ? 1 : 0;
            if (auto != book.mAutoOrder) {
                book.mAutoOrder = auto;
                bookController.saveBookState(0.0F, 0.0F);
            }
        }
    }

    public static String setReaderLocation(BookBrowserFragment fragment, String location) {
        fragment.readerLocation = location;
        return location;
    }

    public static boolean setBookAdOpenCost(BookBrowserFragment fragment, boolean value) {
        fragment.bookAdOpenCost = value;
        return value;
    }

    public static boolean canShowPageEffectOf(BookBrowserFragment fragment) {
        return fragment.canShowPageEffect();
    }

    public static BookHighLight getBookHighLight(BookBrowserFragment fragment) {
        return fragment.bookHighLight;
    }

    private boolean canShowBookRelation() {
        // Checked in order: a TTS relation wins over adVisible, which wins over hasBookRelation.
        // Each counter is per book, starts at 0 when unset, and hides the relation once it reaches
        // 2.
        boolean result = true;
        if (hasTtsRelation) {
            int ttsCount = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            int aiCount = TmpBookPrefs.getInstance().getInt("bookRelation_AI" + bookId, 0);
            result = (ttsCount < 2 && aiCount < 2);
        } else if (adVisible) {
            int ttsCount = TmpBookPrefs.getInstance().getInt("bookRelation_tts" + bookId, 0);
            int player = TmpBookPrefs.getInstance().getInt("bookRelation_player" + bookId, 0);
            result = (ttsCount < 2 && player < 2);
        } else if (hasBookRelation) {
            int count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
            if (count >= 2) {
                result = false;
            }
        } else {
            // With no relation flag set, nothing is shown.
            result = false;
        }

        return result;
    }

    // Adds a highlight in the saved color when no highlight is selected
    private void addDefaultHighlight() {
        if (bookHighLight == null) {
            // The saved color is used, or -36352 if none was saved. The color is also sent in the
            // event below.
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long highlightId = bookController.addHighlight(null, color);
            // The feature task is recorded whether or not the highlight was added.
            TaskMgr.getInstance().addFeatureTask(16);
            // A negative id means the highlight already exists, so a toast is shown instead of the
            // event.
            if (highlightId < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            } else {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("color", String.valueOf(color));
                map.put("tg", "pan");
                BEvent.event("ps_color", map);
            }
            // Runs on both branches, so the selection state is cleared even when adding failed.
            clearHighLight();
        }
    }

    public static FragmentPresenter getPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    // Counts up to three position changes while a book detail tag is set
    private void updateDetailPosition(int chapterIndex, int pageIndex) {
        // The counter starts at -1 and the last indices start at Integer.MIN_VALUE, so the first
        // position always counts. For example, four different positions take the counter from -1
        // to 3, and after that it stops.
        if (!TextUtils.isEmpty(bookDetailTag) && detailPositionChangeCount < 3
                && (chapterIndex != lastChapterIndex || lastPageIndex != pageIndex)) {
            lastChapterIndex = chapterIndex;
            lastPageIndex = pageIndex;
            detailPositionChangeCount++;
        }
    }

    public static void callHandleTransactCommand(BookBrowserFragment fragment, Bundle bundle, Object[] args) {
        fragment.handleTransactCommand(bundle, args);
    }

    // Describes the state of both files around a rename; paths are only included before it
    private String describeRenameFiles(String oldPath, String newPath, boolean before) {
        StringBuilder builder = new StringBuilder();
        builder.append(before ? "Rename Before, " : "Rename After, ");
        // The File checks run when this is called, so the "after" text shows the result of the
        // rename. The paths are written only in the "before" text.
        File oldFile = new File(oldPath);
        builder.append("fileZero=");
        if (before) {
            builder.append(oldPath);
        }
        builder.append(", isHidden=");
        builder.append(oldFile.isHidden());
        builder.append(", exists=");
        builder.append(oldFile.exists());
        builder.append(", canRead=");
        builder.append(oldFile.canRead());
        builder.append(", canWrite=");
        builder.append(oldFile.canWrite());
        File newFile = new File(newPath);
        builder.append(" \uff1b fileNew=");
        if (before) {
            builder.append(newPath);
        }
        return builder.append(", isHidden=").append(newFile.isHidden()).append(", exists=").append(newFile.exists())
                .append(", canRead=").append(newFile.canRead()).append(", canWrite=").append(newFile.canWrite()).toString();
    }

    private void initSuspendMarker() {
        // Built only once, and only after layoutCore exists. bookController must be non-null by
        // then to map the current chapter index to an id.
        if (mSuspendMaker == null) {
            core coreRef = layoutCore;
            if (coreRef != null) {
                int chapterId = bookController.getChapterIdAt(coreRef.getChapIndexCur());
                mSuspendMaker = new Marker(1, getBookId3(), chapterId, 0,
                        layoutCore.getPageMinPercentInChapter(), layoutCore.getPageMaxPercentInChapter());
            }
        }
    }

    private final void exitWithResult(boolean success) {
        // The turn mode depends on success and is applied before finish().
        applyTurnMode(success ? 4 : 1);
        finish();
    }

    private void initAdPosManager() {
        // The proxy is created once and reused, but all four position managers are rebuilt on
        // every call.
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        prefaceAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "AD_POS_READ_PREFACE", getHandler());
        pagePatchAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "AD_POS_PAGE_PATCH", getHandler());
        bookDetailAdPosManager = AdUtil.getBookDetailPosManager(adProxy, getActivity(), "AD_POS_BOOK_DETAIL_PREFACE",
                getHandler(), bookDetailTag, bookDetailData);
        quitReadAdPosManager = AdUtil.getAdPosManager(adProxy, getActivity(), "QUIT_READ", getHandler());
        LOG.E("JTY", "initAdPosManager");
    }

    public static void callOnChapterDownloadFinished(BookBrowserFragment fragment, int index, int count, boolean finished) {
        fragment.onChapterDownloadFinished(index, count, finished);
    }

    // True in free mode when the current chapter's token never expires
    private boolean isFreeTokenPermanent() {
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            core coreRef = layoutCore;
            // An expire time of -1 counts as permanent. In free mode layoutCore must already be
            // non-null here.
            if (coreRef.getTokenExpireTime(coreRef.getChapIndexCur()) == -1L) {
                return true;
            }
        }
        return false;
    }

    private void unregisterFreeAdReceiver() {
        PluginRely.unregisterReceiverLocalBroadCast(mFreeAdReceiver);
    }

    private void stopReadTimeTracker() {
        ReadTimeTracker tracker = readTimeTracker;
        // Stops only a running tracker, so calling this twice is harmless.
        if (tracker != null && tracker.isRunning()) {
            readTimeTracker.stop();
        }
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    public static WindowBase setCurrentWindow(BookBrowserFragment fragment, WindowBase window) {
        fragment.currentWindow = window;
        return window;
    }

    public static BookBrowserAudioLayout getAudioLayout(BookBrowserFragment fragment) {
        return fragment.audioLayout;
    }

    public static void callShowNoteDialog(BookBrowserFragment fragment, ArrayList list, boolean flag, String text, int start, int count) {
        fragment.showNoteDialog(list, flag, text, start, count);
    }

    public static boolean setChapterLoaded(BookBrowserFragment fragment, boolean loaded) {
        fragment.chapterLoaded = loaded;
        return loaded;
    }

    private final void onGraphKeywordClick(int index) {
        if (layoutCore != null && bookController != null && !TextUtils.isEmpty(bookId)) {
            // With the knowledge feature off, a tap only leaves highlight mode and opens nothing.
            if (!KnowledgeEntityHelper.getInstance().isEnabled()) {
                core coreRef = layoutCore;
                if (coreRef != null) {
                    coreRef.exitHighlight();
                }
                return;
            }
            String graphKeywordContent = layoutCore.getGraphKeywordContent(index);
            // A keyword index with no content does nothing and logs no event.
            if (TextUtils.isEmpty(graphKeywordContent)) {
                return;
            }
            // The chapter id is passed as a string.
            openKnowledgeActivity(false, bookId, "" + bookController.getCurrentChapterId(), graphKeywordContent);
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            // Falls back to an empty page name when the book item is missing.
            data.page_name = bookController.getBookItem() != null ? bookController.getBookItem().mName : "";
            data.page_key = bookId;
            data.cli_res_type = "bt";
            data.cli_res_name = graphKeywordContent;
            data.cli_res_pos = layoutCore.getChapterNameCur();
            data.block_type = "kws";
            data.block_name = "\u5b9e\u4f53\u8bcd\u533a";
            data.station_uid = "S156522787854147";
            Util.clickEvent(data);
        }
    }

    public static void callScheduleRefreshPage(BookBrowserFragment fragment) {
        fragment.scheduleRefreshPage();
    }

    public static FragmentPresenter accessPresenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }
}
