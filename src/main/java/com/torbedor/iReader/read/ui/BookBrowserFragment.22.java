package com.torbedor.iReader.read.ui;

import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.report.ReportField;
import zalverel.c7JatnSX4O.AutoReadRecorder;
import app.bookshelf.links.BookshelfSyncManager;
import app.velvalor.BookPackDownloader;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.chaptask.ChapterTask;
import zalverel.chaptask.DownloadCallback;
import app.check.OpenBookFailUploader;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.drm.DrmCallback;
import app.magazine.PageAdListener;
import app.plugin.PageRouter;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterCatalog;
import app.chm.reader.Ebk3VelvaLor;
import zalverel.report.ReportSender;
import zalverel.serializedepub.ChapPackDownloadTask;
import zalverel.serializedepub.OrderFeeDispatcher;
import app.tts.SleepTimerHelper;
import zalverel.tts.TtsPlaybackController;
import app.util2.StringUtils;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public boolean fullscreenMode;
    public boolean isFirstOpen;
    public TWSManager twsManager;
    // JNI引擎
    public LayoutCore layoutCore;
    public int bottomInfoBarOffset;
    public boolean isOpeningBook;
    public BaseBookReader bookController;
    public TtsPlaybackController ttsController;
    public boolean dictEnabled;
    public boolean isAddedToShelf;
    public boolean adShowing;
    public boolean adRewardPending;
    public ChapterRecController adProvider;
    public String adId;
    public String bookPath2;
    public int lastSubPageIndex;
    public GuideUI guideUI;
    public boolean adNotifyEnabled = false;
    public ZYDialog confirmDialog = null;
    public boolean isBarShowing;

    private void openChapterTailPage(boolean clearContext) {
        // 书库章后推荐页
        try {
            // The analytics event sits in its own try so that a failure there cannot stop the
            // navigation below.
            ArrayMap<String, String> args = new ArrayMap<>();
            args.put("bid", bookController.getBookItem().mBookID + "");
            args.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", args);
        } catch (Exception e) {
        }
        try {
            // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, which is the
            // one exception caught at the end of this method.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_NEW + "&recType=local"
                    + "&bookName=" + URLEncoder.encode(bookController.getBookItem().mName, "UTF-8"));
            if (adProvider != null && adProvider.localRec != null && adProvider.localRec.getBooks() != null
                    && adProvider.localRec.getBooks().size() > 0) {
                List<ChapterRec.LocalBookRecommendBean.BooksBean> booksBeans = adProvider.localRec.getBooks();

                int adCount = (booksBeans.size());
                int adChapterInterval = adProvider.localRec.getChapterInterval();
                int currPageIndex = bookController.getPageIndex() - 1;
                // Page indices here are zero-based, and a recommendation is appended on the last
                // page of each interval. With interval 3 and page index 6, currPageIndex is 5, 5 %
                // 3 == 2, so insertIndex is (5 / 3) % adCount = 1, which is 1 when there are two
                // books. A page index of 0 gives -1, and -1 % 3 is -1 in Java, so no book is
                // appended. The interval must be nonzero.
                if (currPageIndex % adChapterInterval == adChapterInterval - 1) {
                    int insertIndex = (currPageIndex / adChapterInterval) % adCount;
                    url += "&bookId=" + booksBeans.get(insertIndex).getId();
                }
            }
            // The static online-navigation URL is cleared first and set only while an ad is
            // showing. Clearing adShowing afterwards means a later call does not pick up the same
            // URL.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (adShowing) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            adShowing = false;

            // Without a usable book id, the URL opens directly in the current activity. Otherwise
            // the chapter-tail fragment is routed with the bundle below.
            if (bookController == null || bookController.getBookItem() == null || bookController.getBookItem().mBookID == 0) {
                OnlineNavigator.openUrlInCurrentActivity(url, "");
            } else {

                Bundle bundle = new Bundle();
                bundle.putString("id", bookController.getBookItem().mBookID + "");
                bundle.putInt("chapterId", bookController.getCurrentChapterIndex());
                bundle.putInt("fromType", 2);
                bundle.putString("name", bookController.getBookItem().mName);
                // overStatus is 1 for fine books or any nonzero mBookOverStatus.
                if (bookController.isFineBook() || bookController.getBookItem().mBookOverStatus != 0) {
                    bundle.putInt("overStatus", 1);
                } else {
                    bundle.putInt("overStatus", 0);
                }
                if (getActivity() != null) {
                    // Cleared again on the fragment route, so this path never leaves the
                    // navigation URL set.
                    URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                    if (bookController.getBookItem() != null && BookshelfSyncManager.getInstance().hasProgress(bookController.getBookItem().mFile)
                            && BookshelfSyncManager.getInstance().isSupportedType(bookController.getBookItem().mType)) {
                        // Serial full progress is enabled before getPositionPercent is read for
                        // the save below.
                        if (ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0)
                            layoutCore.setEnableSerialFullProgress(true);
                        BookshelfSyncManager.getInstance().saveProgress(bookController.getBookItem().mBookID, bookController.getBookItem().mFile,
                                bookController.getPageIndex(),
                                bookController.toValidCatalogIndex(layoutCore.getChapIndexCur()),
                                layoutCore.getPositionPercent(),
                                (layoutCore.isChapTailPageCur() && isLastCatalogPage() && layoutCore.getPositionPercent() > 0) || adNotifyEnabled,
                                isBookReady(), bookController.getBookItem().isEnd());
                        String curChapterName = "";
                        // The chapter name is filled only while opening with the book already
                        // opened, otherwise an empty name is saved. An empty core name falls back
                        // to the one-based chapter number.
                        if (isOpeningBook && layoutCore.isBookOpened())
                            curChapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), bookController.getCurrentChapterIndex() + 1) : layoutCore.getChapterNameCur();
                        BookshelfSyncManager.getInstance().saveChapterName(bookController
                                .getBookItem().mBookID, curChapterName, bookPath2);
                    }
                    PageRouter.dispatchUrl(true, getActivity(), PageRouter.buildPluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment", bundle, -1, true);
                }
            }

        } catch (UnsupportedEncodingException e1) {
            LOG.e(e1);
        }

    }

    /**
     * This setter and the other static helpers below give outside callers access to instance
     * members. The setters return the value they stored.
     */
    public static boolean setAddedToShelf(BookBrowserFragment fragment, boolean addedToShelf) {
        fragment.isAddedToShelf = addedToShelf;
        return addedToShelf;
    }

    private boolean verifyTimeStamp(String time, String contentID) {
        // Starting at -1 means a null or empty time skips setMemTime and goes straight to the
        // local-clock fallback.
        int code = -1;
        String msg = "";
        if (!StringUtils.isNullString(time)) {
            code = core.setMemTime(time);
            if (code != 0)
                msg = "setMemTime=" + code + ",timeStamp=" + time;
        }

        if (code != 0) {
            // The core receives whole seconds since the epoch.
            long curTime = System.currentTimeMillis() / 1000; // 同步本地时间
            code = core.setPhoneCurtTime(curTime);
            if (code != 0)
                msg += " ; setPhoneCurtTime=" + code + ",curTime=" + curTime;
        }

        if (code == 0) {
            // Special book types that are still opening return here without resetting state.
            if (isSpecialBookType()) {
                if (isOpeningBook) {
                    return true;
                }
                resetDefaultState();
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            // 同步失败
            applyTurnMode(7);
            getHandler().sendEmptyMessage(406);
            msg += " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "")
                    + " ; " + contentID;

            // 发送打开书籍失败的日志
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("book_id", getBookId4());
            params.put("bookPath", bookPath2);
            params.put("error_msg", msg);
            params.put("scene_reason", String.valueOf(8));
            // isOpenBook is "0" while opening and "1" otherwise. Failures during opening go to the
            // open-fail uploader, all others to the report sender.
            params.put("isOpenBook", isOpeningBook ? "0" : "1");
            if (isOpeningBook) {
                OpenBookFailUploader.getInstance().post(params);
            } else {
                ReportSender.report(ReportField.OPEN_BOOK, params);
            }
        }
        return code == 0;
    }

    public static void invokeClearHighLight(BookBrowserFragment fragment) {
        fragment.clearHighLight();
    }

    public static void invokeUpdateStatusBarStyle(BookBrowserFragment fragment) {
        fragment.updateStatusBarStyle();
    }

    private void showAddToShelfDialog() {
        AutoReadRecorder.recordShow(getBookId4(), getBookId2());
        // The dialog view is inflated with no parent, so its own root layout params are not
        // applied from a container.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.alert_bottom_base, null);
        TextView msgTV = rootView.findViewById(R.id.tv_title);
        msgTV.setPadding(0, Util.dipToPixel2(16), 0, Util.dipToPixel2(28));
        TextView btnNegative = rootView.findViewById(R.id.tv_negative);
        TextView btnPositive = rootView.findViewById(R.id.tv_positive);
        View mask = rootView.findViewById(R.id.mask);

        // The mask darkens the dialog in night mode.
        if (PluginRely.getEnableNight()) {
            mask.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
        }
        msgTV.setText("加入书架，方便下次阅读");
        btnNegative.setText("暂不加入");
        btnPositive.setText("加入书架");

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss the dialog before onShelfDialogClosed runs. Only the
                // negative button resets the layout state.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                resetLayoutState(BookBrowserFragment.this);
                onShelfDialogClosed(BookBrowserFragment.this);
            }
        });
        rootView.findViewById(R.id.tv_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                BEvent.clickEvent(new ArrayMap<String, String>(), true, null);
                AutoReadRecorder.recordClick(getBookId4(), getBookId2());
                onShelfDialogClosed(BookBrowserFragment.this);
            }
        });

        confirmDialog = ZYDialog.newDialog(getContext()).setWindowFormat(PixelFormat.TRANSLUCENT)
                .setDimAmount(0.8f).setCancelable(true).setCanceledOnTouchOutside(true)
                .setRootView(rootView).create();

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }

        // The main controller is refreshed 200 ms after the dialog is shown, and only if it still
        // exists.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainController(BookBrowserFragment.this) != null) {
                    getMainController(BookBrowserFragment.this).refresh();
                }
            }
        }, 200);
    }

    public static boolean setFirstOpen(BookBrowserFragment fragment, boolean firstOpen) {
        fragment.isFirstOpen = firstOpen;
        return firstOpen;
    }

    public static void invokeInitReadMenu(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.initReadMenu(bar);
    }

    /**
     * bookID, chapID and downOk are not used here, and the core is always told the download
     * finished.
     */
    private void onChapterDownloadFinished(int bookID, int chapID, boolean downOk) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    private void downloadRemainingChapters() {
        BookItem bkItem = bookController.getBookItem();
        int bookID = bkItem.mBookID;
        int cid;
        BaseBookReader c = bookController;
        // Readers that are neither type do nothing, and no toast is shown.
        if (c instanceof Ebk3VelvaLor || c instanceof ChapterCatalog) {
            cid = bookController.getCurrentChapterIndex();
            // Scans from the current chapter up to the page index and stops at the first chapter
            // that is missing or needs caching. With current chapter 4, page index 10 and chapter
            // 6 missing, the scan stops at 6 and the download starts at 7. With nothing missing,
            // it starts at 11.
            while (cid < bookController.getPageIndex()) {
                // Type 24 must pair with ChapterCatalog, and any other type with Ebk3VelvaLor, or
                // the cast throws ClassCastException.
                if (bkItem.mType == 24) {
                    if (((ChapterCatalog) c).isChapterMissing(cid))
                        break;
                } else {
                    if (((Ebk3VelvaLor) c).isChapNeedCache(cid))
                        break;
                }
                cid++;
            }
            cid = cid + 1;

            if (bkItem.mType == 24) {
                ChapPackFeeInfo chap = new ChapPackFeeInfo();
                chap.bookId = bookID;
                chap.bookName = bkItem.mName;
                chap.startIndex = cid;
                String url = URL.URL_EBK3_KEY_DOWNLOAD + bookID;
                url = URL.appendURLParam(url);
                OrderFeeDispatcher.getInstance().download(1, url, chap, new DownloadCallback() {

                    @Override
                    public void onResult(ChapterTask task, boolean isSuc, Object tag) {
                        if (isSuc) {
                            APP.showToast("下载完成");
                        }
                    }
                }, new ChapPackDownloadTask.ProgressListener() {

                    @Override
                    public void onEventProgress(ChapPackDownloadTask.ChapProgress chapProgress, boolean isSuc) {
                        if (isSuc) {
                            APP.showToast("下载完成");
                        }
                    }
                });
            } else
                BookPackDownloader.getInstance().download(bookID, cid, bkItem.mFile, bookController.getPageIndex());
            // This toast appears as soon as the request is queued, before either completion
            // callback.
            APP.showToast("开始下载");
        }
    }

    public static void invokeHideReadMenuBar(BookBrowserFragment fragment, ReadMenu_Bar bar) {
        fragment.hideReadMenuBar(bar);
    }

    public static GuideUI setGuideUI(BookBrowserFragment fragment, GuideUI ui) {
        fragment.guideUI = ui;
        return ui;
    }

    // 字典插件触发
    private void openDictPlugin() {
        String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");

        // The dictionary counts as installed when a download task exists for its path.
        boolean isDicInstalled = FileDownloadManager.getInstance().getTask(downloadPath) != null;

        if (isDicInstalled) {
            Plugin.startPluginDICT(getActivity());
        } else {
            APP.showDialog_custom(getString(R.string.dict_dlg_restmind_title), getString(R.string.dict_dlg_notinstall_message), R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int keyCode, Object message) {
                    // Only key code 11 proceeds, so isInstall below is always true.
                    if (keyCode != 11) {
                        return;
                    }
                    boolean isInstall = (keyCode == 11);
                    if (isInstall) {
                        BEvent.event("instal_dict");
                        Plugin.startPluginDICT(getActivity());
                    }
                }
            }, true, null);

        }
    }

    private final void dispatchMessage(JNIMessageStrs srcNode, int offset, int pos) {
        // While the sleep timer is idle, text goes to TTS playback. While it is running, it goes
        // to the TWS manager. In any other state it is dropped.
        if (SleepTimerHelper.isIdle()) {
            ttsController.loadContentAt(srcNode, offset, pos);
        } else if (SleepTimerHelper.isRunning()) {
            twsManager.onGotoTextResult(srcNode, offset, pos);
        }
    }

    private void syncDrmTime() {
        // 取不到当前密钥的时间,认为DRM失效
        if (core.getTimeStamp() <= 0) {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setListener(new DrmCallback() {

                @Override
                public void onError(String info) {
                }

                @Override
                public void onComplete(String time) {
                    // Both the core and aac get the same time. Errors are ignored, and the
                    // timestamp stays unset until a later call.
                    core.setMemTime(time);
                    aac.setMemTime(time);
                }
            });
            drmHelper.requestTimeStamp();
        }
    }
}
