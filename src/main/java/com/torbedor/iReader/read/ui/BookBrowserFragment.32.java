package com.torbedor.iReader.read.ui;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.net.HttpChannel;
import com.torbedor.report.report.ReportField;

import app.check.BookFileChecker;
import app.check.OpenBookFailUploader;
import zalverel.gift.GiftResponse;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.magazine.ActionHandler;
import app.magazine.PageAdListener;
import zalverel.plugin.BasePlugin;
import dict.plugin.PluginInstaller;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import app.chm.reader.Ebk3VelvaLor;
import zalverel.readtime.ReadTimeTracker;
import zalverel.report.ReportSender;
import zalverel.serializedepub.DownloadManager;
import zalverel.serializedepub.DrmTokenTask;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.tts.TtsPlaybackController;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver,
        JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public ActionHandler searcher2;
    public int chapterIndex3;
    public boolean needsReload = false;
    public boolean adNotifyFlag;
    public String pendingBookUrl;
    public int pendingChapterIndex;
    public boolean adRewardPending;
    public boolean hasPendingUpdate = false;
    public boolean hasPendingBook = false;
    public boolean isAdHidden;
    public IAdPosManager adPosManager3;
    public IAdPosManager adPosManager4;
    public JNINavigationCallback navigationCallback;
    public String mPendingUrl;
    public int adPosition = 0;
    public final static String DICT_DIR_NAME = "dict";
    public HighLighter highLighter;
    public boolean isOpeningBook;
    public boolean canOpenBook = true;
    public String adId;
    public LayoutCore layoutCore;
    public BookHighLight bookHighLight;
    public boolean mIsFullScreen;
    public int chapterIndex4 = -1;
    public ReadTimeTracker accountSession;
    public BaseBookReader bookController;
    public int ideaRequestPage = 1;
    public IdeaManager ideaManager;
    public IdeaDialog actionHelper;
    public boolean isBookLoading;
    public String bookTitle;
    public String bookId;
    public TWSManager twsManager;
    public String bookPath2;
    public AbsWindow window;
    public TtsPlaybackController ttsController;

    public static AbsWindow setWindow(BookBrowserFragment fragment, AbsWindow window) {
        fragment.window = window;
        return window;
    }

    /** Returns the current idea request page and then decrements it. */
    public static int decrementIdeaRequestPage(BookBrowserFragment fragment) {
        return fragment.ideaRequestPage--;
    }

    private final void handleJniMessage(final JNIMessageStrs strs, int code, int extra) {
        this.adId = strs.str1;
        if (!TextUtils.isEmpty(this.adId)) {
            if (strs.str1.startsWith("insertTailPageAD:")) {
                // The prefix "insertTailPageAD:" is 17 characters long, so "insertTailPageAD:abc"
                // yields "abc". The tail-page branch returns here, before the generic ad log
                // below.
                String adId = strs.str1.substring(17);
                this.mPendingUrl = adId;
                if (this.searcher2 != null) {
                    this.searcher2.setChapPageAdId(adId);
                }
                reportLannoRiaShow(adId);
                return;
            }

            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(1));
            params.put("adid", strs.str1);
            String posStr = this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex();
            params.put("posid", posStr);
            zalverel.ad.AdManager.getInstance().reportLog(getActivity(), 0, params);
        }
        if (this.bookController != null && this.bookController.getBookItem() != null) {
            String mName = this.bookController.getBookItem().mName;
            String mBookID = String.valueOf(this.bookController.getBookItem().mBookID);
        }
    }

    public static void callHandleReadEvent(BookBrowserFragment fragment, int i, String s, String s1) {
        fragment.handleReadEvent(i, s, s1);
    }

    public static void callRefreshReadState(BookBrowserFragment fragment) {
        fragment.refreshReadState();
    }

    public static void callUpdateReadState(BookBrowserFragment fragment) {
        fragment.updateReadState();
    }

    private boolean isTokenExpired(int mBookID) {
        // False when there is no layout core. Only a stored expire time of exactly -1 counts as
        // expired.
        return (this.layoutCore != null) && (this.layoutCore.getTokenExpireTime(mBookID) == -1L);
    }

    public static void callResetReadView(BookBrowserFragment fragment) {
        fragment.resetReadView();
    }

    /**
     * Hands the received gift to the reader when the reader can take it.
     */
    private void applyChapterCallback(GiftResponse.ReceivedGift gift) {
        if (bookController instanceof ChapterFooterProvider) {
            ((ChapterFooterProvider) bookController).requestPatch(true, gift);
        }
    }

    public static boolean isPendingBook(BookBrowserFragment fragment) {
        return fragment.hasPendingBook;
    }

    /**
     * Saves an idea. With {@code hasHighlight} it is saved for a highlight
     * (type 1) or a paragraph (type -3); otherwise for the current page range.
     */
    private void addHighlightOrNote(boolean hasHighlight, int keyId, int typeParam, int startChapter3, String text, IdeaListLoader adapter) {
        if (hasHighlight) {
            double percentStart = -1.0;
            // Type 1 takes its position from the highlight's group id. Type -3 uses keyId itself
            // as the position. Any other type saves with -1.0 and no highlight.
            if (startChapter3 == 1) {
                BookHighLight bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyId);
                percentStart = bookHighLight.getGroupId();
                // The page counter is post-incremented on every save, so each call passes the old
                // value and advances it by one.
                this.ideaManager.saveParagraphIdea(typeParam, percentStart, bookHighLight, this.ideaRequestPage++, 15, text, adapter);
            } else {
                BookHighLight bk = null;
                if (startChapter3 == -3) {
                    percentStart = keyId;
                }
                this.ideaManager.saveParagraphIdea(typeParam, percentStart, bk, this.ideaRequestPage++, 15, text, adapter);
            }
        } else {
            // The chapter indices passed to savePercentIdea are one more than the layout core's
            // indices.
            int chapterStart = layoutCore.getPageMinChapterIndex() + 1;
            int chapterEnd = layoutCore.getPageMaxChapterIndex() + 1;
            float percentStart = layoutCore.getPageMinPercentInChapter();
            float percentEnd = layoutCore.getPageMaxPercentInChapter();
            // A page that spans two chapters is saved against its first chapter, running to that
            // chapter's end. For example, chapter 3 at 0.9 through chapter 4 at 0.1 becomes
            // chapter 3, 0.9 to 1.
            if (chapterEnd != chapterStart) {
                percentEnd = 1;
            }
            this.ideaManager.savePercentIdea(chapterStart, percentStart, percentEnd, this.ideaRequestPage++, 3, text, adapter);
        }
        // The counter starts at 1 and the save above already advanced it. So the load event fires
        // from the second save onward, unless the counter has been decremented in between.
        if (this.ideaRequestPage > 2) {
            ArrayMap<String, String> arg = new ArrayMap<>();
            arg.put("page_type", "reading");
            arg.put("page_name", "书籍阅读页");
            arg.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
            arg.put("cli_res_type", "load");
            arg.put("cli_res_name", "加载");
            arg.put("block_type", "window");
            arg.put("block_name", "想法弹窗");
            BEvent.clickEvent(arg, true, null);
        }
    }

    /**
     * TTS button tapped. Verifies pre-read mode, whether the book allows TTS and
     * plugin installation state before delegating to {@link #ttsController}.
     */
    private void startTtsPlugin() {
        // The checks run in a fixed order: fee page, then the book's own TTS ban, then a forced
        // update, then an optional update, then download. Each earlier rejection returns before
        // any plugin work.
        if (this.layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        if ((this.bookController != null) && (!this.bookController.canShowDictionary())) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }

        String pluginPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload fileDown = FileDownloadManager.getInstance().getTask(pluginPath);
        float version = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0f);
        BasePlugin pluginInstaller = new PluginInstaller("plugin_tts");
        // mLocalVersion < 28 && 64 位 CPU
        if (pluginInstaller.isInstall(0.0, false) && (pluginInstaller.getCurrVersion() < 28.0) && PluginUtil.is64Cpu()) {
            // 强制更新
            ttsController.showForceUpdateDialog();
            return;
        }
        double pv = PluginUtil.getPluginNewestVersion("plugin_tts");
        if (fileDown != null && version < pv && pluginInstaller.hasUpdate(pv)) {
            // Storing the newest version means the update dialog shows once per published version.
            // For example, with 0 stored and 30 newest, the dialog shows and 30 is stored; on the
            // next tap 30 < 30 is false, so the download path runs.
            SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) pv);
            ttsController.showUpdateDialog();
        } else {
            this.ttsController.downloadPlugin();
            if (this.ttsController.isPluginInstalled()) {
                this.mPresenter.removeMessageView();
            }
        }
    }

    /**
     * True when the current chapter index has reached the catalog count.
     */
    private boolean isLastCatalogPage() {
        // The comparison is <=, so an index equal to the catalog count also counts as past the
        // catalog.
        return layoutCore.getCatalogCount() <= getCurrentChapterIndex();
    }

    public static FragmentPresenter getPresenter(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    private final void openChapter(int currentChapterIndex, int offset) {
        // Chapter opens started here always pass false as the token task's from flag.
        openBookInternal(currentChapterIndex, offset, false);
    }

    /**
     * Opens a chapter that needs a DRM token. When offline or when the chapter
     * already failed to open, posts message 405 and reports the failure;
     * otherwise submits a {@link DrmTokenTask} to fetch a new token.
     *
     * @param bookId    book id to open
     * @param typeParam chapter to open
     * @param from      passed on to the token task
     */
    private void openBookInternal(final int bookId, final int typeParam,
                                  boolean from) {
        if (twsManager != null) twsManager.setChapterFeeFlag(typeParam, true);
        if (isOpeningBook) {
            isBookLoading = false;
            // Cancelling the dialog marks the book as loading again before the default cancel
            // handling runs.
            showProgressDialog(getResources().getString(R.string.opening_tip), new OrderFeeDispatcher.ProgressCancelListener() {
                @Override
                public void onCancel(Object task) {
                    BookBrowserFragment.setBookLoading(BookBrowserFragment.this, true);
                    super.onCancel(task);
                }
            }, null);
        }
        // The book item's id is overwritten before the network check, so it changes even when the
        // open stops with message 405.
        this.bookController.getBookItem().mBookID = bookId;

        final int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());

        // When offline, the turn mode is set and message 405 carries the chapter in arg1. No token
        // request is made.
        if (netType == -1) {
            hideProgressDialog();
            applyTurnMode(6);
            Message msg = new Message();
            msg.what = 405;
            msg.arg1 = typeParam;
            getHandler().sendMessage(msg);
            if (this.mPresenter != null) {
                this.mPresenter.updatePluginTip(false);
            }
            return;
        }

        boolean isOpened = false;
        // Special book types count a chapter as already failed when it equals chapterIndex3. Other
        // books rely on hasPendingUpdate alone.
        if (isSpecialBookType()) {
            isOpened = chapterIndex3 == typeParam;
        } else {
            isOpened = hasPendingUpdate;
        }
        if (isOpened) {
            hideProgressDialog();
            applyTurnMode(8);
            Message msg = new Message();
            msg.what = 405;
            msg.arg1 = typeParam;
            getHandler().sendMessage(msg);
            // 上报错误状态
            if (BookFileChecker.isBookFile(this.bookPath2)) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("book_id", String.valueOf(bookId));
                map.put("bookPath", this.bookPath2);
                // 报错数据
                ZLError error = null;
                if (isSpecialBookType()) {
                    error = layoutCore.getLastError();
                    map.put("serialized_epub_mark", String.valueOf(1));
                    map.put("chapter_id", String.valueOf(typeParam));
                } else {
                    error = layoutCore.getOpenError();
                }
                if (error != null) {
                    map.put("scene_reason_code", String.valueOf(error.code));
                    String erroStr = error.toString();

                    if (isSpecialBookType()) {
                        // Special book types report both errors together with the title. A missing
                        // open error becomes an empty string.
                        erroStr = "getLastError=" + erroStr + " ; " + "getOpenError="
                                + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString()) + " ; " + bookTitle;
                    }

                    map.put("error_msg", erroStr);
                }
                map.put("scene_reason", String.valueOf(3));
                map.put("isOpenBook", isOpeningBook ? "0" : "1");
                // While a book is still being opened, the report goes through the open-failure
                // uploader; otherwise it goes straight to the report sender.
                if (isOpeningBook) {
                    OpenBookFailUploader.getInstance().post(map);
                } else
                    ReportSender.send(ReportField.OPEN_BOOK, map);
            }
            return;
        }

        // The context is recorded in the open-failure log before the token request starts.
        OpenBookFailUploader.getInstance().appendError("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + typeParam);
        DrmTokenTask task = new DrmTokenTask(bookId, typeParam, from);
        DownloadManager.getInstance().submit(task, new DrmTokenCallback(this, typeParam, bookId));
    }

    private void setHighlightColor(int color, boolean isClickColor) {
        // The color is persisted first, so it is kept even when no highlight ends up being
        // changed.
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        // With a selected highlight, its color is edited in place and the page is redrawn.
        // Otherwise a new note is added, and a negative result means it already exists.
        if (bookHighLight != null) {
            bookController.updateHighlight(bookHighLight, color);
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(), bookHighLight.getType());
            layoutCore.onRefreshPage(true);
            ideaManager.refreshHighlight(bookHighLight);
        } else {
            long result = bookController.getPositionOffset(null, color);
            if (result < 0L) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
        }

        // The selection is cleared on both paths.
        clearHighLight();

        // Only an explicit color tap records the analytics event and feature task 16.
        if (isClickColor) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("color", String.valueOf(color));
            BEvent.event("ps_color", map);
            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private void updateCircleRecent() {
        // The timestamp is stored per book id, and 0 means the count has never been fetched.
        long time = SPHelper.getInstance().getLong("circle_update_time" + bookController.getBookItem().mBookID, 0L);
        final long now = System.currentTimeMillis();
        // at most once every 12 hours
        if (now - time > 12 * 60 * 60 * 1000L) {
            HttpChannel ch = new HttpChannel();
            ch.setEventCallback(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest request, int resultType, Object resultObj) {
                    if (resultType == 5 && resultObj != null) {
                        // The time is saved only for result type 5 with a body. Any other result
                        // leaves the old time, so the next call requests again. The saved value is
                        // the time the request was made, not the time the response arrived.
                        SPHelper.getInstance().setLong("circle_update_time" + bookController.getBookItem().mBookID, now);

                        String json = (String) resultObj;
                        try {
                            JSONObject obj = new JSONObject(json);
                            int circleRecent = obj.optInt("recentCount");
                            SPHelper.getInstance().setInt("circle_recent_count" + bookController.getBookItem().mBookID, circleRecent);

                            // The chapter-end text is kept only for Ebk3VelvaLor readers. It uses
                            // the first array element and is stored under one key shared by all
                            // books.
                            if (bookController != null && bookController instanceof Ebk3VelvaLor) {
                                JSONArray array = obj.optJSONArray("chapterDiscussion");
                                if (array != null && array.length() > 0) {
                                    JSONObject last = (JSONObject) array.get(0);
                                    if (last != null) {
                                        String text = last.optString("text");
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", text);
                                    } else {
                                        // A missing element or an empty or absent array clears the
                                        // stored text, so an older book's text is not shown.
                                        SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                    }

                                } else {
                                    SPHelper.getInstance().setString("circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {

                        }

                    }
                }
            });
            String url = URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + bookController.getBookItem().mBookID);
            ch.get(url);
        }
    }

    private void refreshEyeProtectImage3() {
        AbsWindow window = mControl.getMenuWindows();
        if (window != null && window instanceof WindowMenu_Bar) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    public static FragmentPresenter presenterOf(BookBrowserFragment fragment) {
        return fragment.mPresenter;
    }

    public static int setChapterIndex4(BookBrowserFragment fragment, int chapterIndex4) {
        fragment.chapterIndex4 = chapterIndex4;
        return chapterIndex4;
    }
}
