package com.torbedor.iReader.read.ui;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.LifecycleAdItem;
import com.torbedor.iReader.module.idriver.ad.VideoDrawingCacheEntity;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.VIPBookToastView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.report.report.ReportField;
import app.magazine.PageAdListener;
import app.chm.reader.BaseBookReader;
import app.velvalor.ChapterDownloadManager;
import app.check.BookFileChecker;
import app.check.OpenBookFailUploader;
import zalverel.idea2.IdeaItem;
import zalverel.layout.ReadLayout;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.readhelper.ReadHelper;
import zalverel.report.ReportSender;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public static boolean isFirstLaunch;
	public static final String DICT_FILE = "dict.utf8.xdb";
    public ViewGroup readContainer;
    public VideoDrawingCacheEntity drawingCache;
    public int downloadingChapterId;
    public boolean mIsResumed;
    public LayoutCore layoutCore;
    public AbsWindow window;
    public IReadWidget readWidget;
    public IAdPosManager adPosManager2;
    public VIPBookToastView mVipToastView;
    public boolean mIsPaused;
    public boolean mIsDestroyed;
    public ConfigChanger configChanger;
    public FrameLayout rootLayout;
    public boolean mIsRestoring;
    public Relation relation;
    public int bottomInfoBarOffset;
    public String bookPath2;
    public BaseBookReader bookController;
    public boolean mIsInReadMode;
    public ReadHelper readHelper;
    public boolean isCatalogLoaded;
    public boolean isOpeningBook;
    public IAdPosManager adPosManager3;
    public boolean mIsBookOpened = false;
    public boolean hasVideoCache = false;
    public boolean mPendingRefresh = false;
    public int chapterIndex = -1;

    public ArrayMap<String, RectF> adRectMap = new ArrayMap<>();

    public interface FootRetryCallback {
        void onRefresh();
        void onListReady(ListView list, ArrayList<IdeaItem> ideaList);
    }

    public class DownloadCancelListener implements APP.OnProgressCancelListener {

        @Override
        public void onCancel(Object obj) {
            // The cancel object is cast to String, so the progress dialog must be given a String
            // here or this throws.
            ChapterDownloadManager.getInstance().prepareBook((String) obj);
            // Auto scroll is stopped and the core told the download failed, so it does not keep
            // waiting for the cancelled chapter.
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }

    }

    public class DelayedRefreshTask implements Runnable {
        @Override
        public void run() {
            BookBrowserFragment.setSearchFlag(BookBrowserFragment.this, true);
        }
    }

    /**
     * Rebuilds the layout core's catalog from the serial epub chapter list.
     */
    private boolean loadSerialCatalog() {
        // Returns false without touching the catalog when the core is missing, the book is not the
        // special type, or the chapter list is null or empty, so an existing catalog survives a
        // failed reload.
        LayoutCore core1 = layoutCore;
        int i = 0;
        if (core1 == null) {
            return false;
        }
        if (isSpecialBookType()) {
            List list = bookController.getChapterList(false);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                // The old catalog is cleared only after a non-empty list is in hand; entries are
                // then added between addCatalogStart and addCatalogOver, and isCatalogLoaded is
                // set only once that bracket closes.
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(bookController.getCatalogId(), bookController.getCatalogVersion());
                for (; i < size; i++) {
                    ChapterItem item = (ChapterItem) list.get(i);
                    // Items that are not SerialEpubChapterItem are skipped entirely and get
                    // neither a catalog item nor catalog data.
                    if (item != null && item instanceof SerialEpubChapterItem) {
                        SerialEpubChapterItem item1 = (SerialEpubChapterItem) item;
                        layoutCore.addCatalogItem(item1.mName, item1.mWordCount, item1.getChapIndex(),
                                item1.getEditVersion(), item1.isDeleted());
                        // A null file list is replaced with "" on the item itself, so split yields
                        // one empty entry instead of throwing; the change persists on the item.
                        if (item1.mChapFiles == null) {
                            item1.mChapFiles = "";
                        }
                        core core2 = layoutCore;
                        int chapIndex = item1.getChapIndex();
                        int mLevel = item1.mLevel;
                        String[] files = item1.mChapFiles.split(";");
                        boolean empty = TextUtils.isEmpty(item1.mChapWords);
                        int[] sizes = null;
                        // Word counts and sizes are optional: an empty field passes null to the
                        // core, otherwise a ";"-separated field such as "120;80" becomes {120,
                        // 80}.
                        int[] words = empty ? null : parseIntArray(item1.mChapWords.split(";"));
                        if (!TextUtils.isEmpty(item1.mChapSizes)) {
                            sizes = parseIntArray(item1.mChapSizes.split(";"));
                        }
                        core2.addCatalogData(chapIndex, mLevel, files, words, sizes);
                    }
                }
                layoutCore.addCatalogOver();
                isCatalogLoaded = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first layout whose name matches, or null; name must not be null.
     */
    private ReadLayout findLayoutByName(String name) {
        for (Map.Entry<String, ReadLayout> entry : ConfigMgr.getInstance().getLayouts().entrySet()) {
            ReadLayout value = entry.getValue();
            if (name.equals(value.name)) {
                return value;
            }
        }
        return null;
    }

    private int getScreenDirection() {
        // Free-ad mode forces direction 0 whatever the saved read config says.
        if (isFreeAdMode()) {
            return 0;
        }
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection;
    }

    private void resumeDrmChapter() {
        if (isSpecialBookType()) {
            // When no open is in progress the chapter is just handled as opened; otherwise the
            // error log is reset before the new context is appended, so the log holds only this
            // reopen attempt.
            if (!isOpeningBook) {
                handleBookOpened(chapterIndex);
            } else {
                OpenBookFailUploader.getInstance().clearErrorLog();
                OpenBookFailUploader.getInstance().appendError("chapFee,resumeDrm,bookId=" + getBookId3() + ",chapter=" + chapterIndex);
                openBookInternal(getBookId3(), chapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Returns the value it stores so the assignment can be used inside an expression.
     */
    public static boolean setHasVideoCache(BookBrowserFragment fragment, boolean hasVideoCache) {
        fragment.hasVideoCache = hasVideoCache;
        return hasVideoCache;
    }

    public static void accessRemoveCommonWindow(BookBrowserFragment fragment) {
        fragment.removeCommonWindow();
    }

    public static FragmentPresenter getFragmentPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static void accessResetDefaultState(BookBrowserFragment fragment) {
        fragment.resetDefaultState();
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static FrameLayout getRootLayout(BookBrowserFragment fragment) {
        return fragment.rootLayout;
    }

    public static void accessShowFootRetry(BookBrowserFragment fragment, ListView view, View view1, FootRetryCallback callback) {
        fragment.showFootRetry(view, view1, callback);
    }

    public static void accessShowSearchWindow(BookBrowserFragment fragment) {
        fragment.showSearchWindow();
    }

    private final void onDownChapByScroll(int bookId, int chapterId) {
        LOG.E("LOG", "CHapID:" + chapterId);
        if (isSpecialBookType()) {
            gotoPosition(bookId, chapterId);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterId);
            if (FILE.isExist(chapPathName)) {
                ZLError e = new ZLError();
                boolean appendChap = layoutCore.appendChap(chapPathName, bookController.getBookItem().mType, e);
                layoutCore.notifyDownLoadChapFinish(appendChap);
                // A failed append is reported only for books that need reporting and when the
                // error code is not 205.
                if (BookFileChecker.needReport(bookPath2) && !appendChap && e.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId4());
                    map.put("bookPath", bookPath2);
                    // The report points at the ".error" copy of the chapter when one exists,
                    // otherwise at the chapter file.
                    map.put("chapPath", FILE.isExist(chapPathName + ".error") ? chapPathName + ".error" : chapPathName);
                    map.put("scene_reason_code", String.valueOf(e.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + e.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.send(ReportField.OPEN_BOOK, map);
                }
                // A chapter already on disk is never downloaded again, whether or not the append
                // succeeded.
                return;
            }
            // With net type -1 the core is released the same way as on cancel: auto scroll stops
            // and the download is reported as failed.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.chapter_accept_fail);
                layoutCore.onStopAutoScroll();
                layoutCore.notifyDownLoadChapFinish(false);
                return;
            }
            // The chapter id is recorded before the download starts so later download callbacks
            // can match it.
            downloadingChapterId = chapterId;
            ChapterDownloadManager.getInstance().setDownloadType(bookId, 1);
            ChapterDownloadManager.getInstance().prepareBook(chapPathName);
            String downloadKey = ChapterDownloadManager.getInstance().downloadChapter(bookId, chapterId, 0);
            showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), downloadKey);
        }
    }

    private final void onMenuAction(int action) {
        core core1 = layoutCore;
        // On a patch page the menu action turns the page instead; the "bkmu" event is logged only
        // when the menu is actually shown.
        if (core1 != null && core1.isPatchPageCur()) {
            nextPage();
        } else {
            showReadMenu();
            BEvent.event("bkmu");
        }
    }

    private void loadAdItems() {
        // Cleared before the null check, so the first-launch flag is reset even when no layout
        // core exists.
        isFirstLaunch = false;
        if (layoutCore == null) {
            return;
        }
        JNIAdItem[] adItemsBetweenPage = null;
        // Between-page ads are requested only for a positive book id.
        if (getBookId3() > 0 && adPosManager2 != null ) {
            Bundle bundle = adPosManager2.needShowAd(buildPrefaceBundle());
            if (bundle != null) {
                List<Integer> ids = bundle.getIntegerArrayList("param_ad_id");
                if (ids != null && ids.size() > 0) {
                    adItemsBetweenPage = new JNIAdItem[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        JNIAdItem adItem = new LifecycleAdItem();
                        adItem.adId = ids.get(i);
                        adItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
                        adItemsBetweenPage[i] = adItem;
                    }
                }
            }
        }
        JNIAdItem[] adItemsBookEnd = null;
        if (adPosManager3 != null) {
            Bundle bundle=buildReadPageAdBundle();
            if(bundle!=null) {
                // The shelf flag is the inverse of shouldShowImportDialog and is set only on a
                // non-null bundle; needShowAd still receives a null bundle.
                bundle.putBoolean("is_add_book_shelf", !shouldShowImportDialog());
            }
            bundle = adPosManager3.needShowAd(bundle);
            if (bundle != null) {
                List<Integer> ids = bundle.getIntegerArrayList("param_ad_id");
                if (ids != null && ids.size() > 0) {
                    adItemsBookEnd = new JNIAdItem[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        JNIAdItem adItem = new LifecycleAdItem();
                        adItem.adId = ids.get(i);
                        adItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_BETWEEN_PAGE.value;
                        adItemsBookEnd[i] = adItem;
                    }
                }
            }
        }
        // Either array may be null here; with 2 between-page ids and 1 book-end id the core
        // receives 3 items in that order.
        if (adItemsBetweenPage != null || adItemsBookEnd != null) {
            JNIAdItem[] loadAds = Util.concat(adItemsBetweenPage, adItemsBookEnd);
            if (loadAds != null) {
                layoutCore.insertAdItemInCurtPage(loadAds);
            }
        } else {
            // Free mode is checked only when neither ad manager returned any ids.
            checkFreeMode();
        }
    }

    private void showErrorDialog() {
        // Keys 0 to 5 match list positions, so the clicked position identifies the chosen error
        // category.
        Map<Integer, String> map=new ArrayMap<>();
        map.put(0,APP.getString(R.string.book_error_font));
        map.put(1,APP.getString(R.string.book_error_content));
        map.put(2,APP.getString(R.string.book_error_chapSort));
        map.put(3,APP.getString(R.string.book_error_ad));
        map.put(4,APP.getString(R.string.book_error_contentTitle));
        map.put(5,APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(),map);
        OnZYItemClickListener itemClick=new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog activity, AdapterView<?> parent, View view, int position, long id) {
                BookBrowserFragment.getListDialogHelper(BookBrowserFragment.this).updateView(position);
                //划线
                if(BookBrowserFragment.getHighLight(BookBrowserFragment.this)!=null){
                    BookBrowserFragment fragment = BookBrowserFragment.this;
                    BookBrowserFragment.applyHighlightNote(fragment, position, BookBrowserFragment.getHighLight(fragment).summary);
                }else{
                    BookBrowserFragment fragment = BookBrowserFragment.this;
                    BookBrowserFragment.applyHighlightNote(fragment, position, fragment.layoutCore.getHighlightContent(-1,0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), itemClick, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog, by choice or by dismissal, always re-runs book init and
                // hides the navigation bar if needed.
                BookBrowserFragment.dispatchBookInit(BookBrowserFragment.this);
                BookBrowserFragment.this.hideNavigationBarIfNeeded();
            }
        }).show();

    }

    public static VideoDrawingCacheEntity setDrawingCache(BookBrowserFragment fragment, VideoDrawingCacheEntity entity) {
        fragment.drawingCache = entity;
        return entity;
    }

    public static void accessUpdateReadState(BookBrowserFragment fragment) {
        fragment.updateReadState();
    }

    public static ReadHelper getReadHelper(BookBrowserFragment fragment) {
        return fragment.readHelper;
    }

    public static FragmentPresenter obtainPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static boolean isInReadMode(BookBrowserFragment fragment) {
        return fragment.mIsInReadMode;
    }

}
