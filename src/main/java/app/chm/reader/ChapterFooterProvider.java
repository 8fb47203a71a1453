/*
 * Builds what the native layout engine shows at the end of a chapter: a list of HTML patch items
 * and a single ad-slot descriptor, both served through the callback that openBook registers on
 * layoutCore. Three helpers are created lazily, each keyed by the book ID string, and shared by
 * the public methods: a patch loader, a vote controller and chapter stats. loadChapterFooter
 * gathers the candidates (circle end card, vote item, gift patch or stat panel, reward-video
 * button, app-wall HTML) and decides which of them to emit. lastRewardChapter and lastPatchChapter
 * record the last chapter that got a reward button or a reported patch, so repeats are held back
 * until resetPatchState clears them.
 */
package app.chm.reader;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.modules.driftbottle.Utils;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util.StringUtils;
import app.util2.TemplateRenderer;
import app.adsdk.RewardVideoPreloader;
import zalverel.ad.AdSwitch;
import app.localstore.ServerPrefs;
import zalverel.chapter.vote.ChapterLikeController;
import zalverel.chapteradv.LannoRiaSchedule;
import zalverel.chapteradv.ChapterStats;
import zalverel.gift.ChapterPatchLoader;
import zalverel.gift.GiftResponse;
import zalverel.gift.GiftStatistics;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 章节卡片插件
 *
 */
public abstract class ChapterFooterProvider extends ReadingAnnotator implements JNIChapterPatchLoadCallback {
    /**
     * When the periodic check finds more files than this in the chapter directory, it deletes
     * every file there.
     */
    public static final int MAX_CHAP_FILE_COUNT = 15000;
    public ChapterPatchLoader patchCache;
    public ChapterLikeController adCache;
    public BookBrowserFragment browserFragment;
    public ChapterStats chapterStats;
    /**
     * Chapter whose patch show was last reported; -1 matches no valid index, so chapter 0 still
     * gets reported the first time.
     */
    public int lastPatchChapter = -1;
    /**
     * Chapter that last received a reward-video button; Integer.MIN_VALUE matches no chapter
     * index, so the first footer load never suppresses the patch.
     */
    public int lastRewardChapter = Integer.MIN_VALUE;

    public ChapterFooterProvider(String format) {
        super(format);
    }

    /**
     * Fills the href, imgsrc and content placeholders of the raw template and returns the HTML as
     * UTF-8 bytes; returns null when no end text is stored, the template is empty, or anything
     * throws while reading or encoding.
     */
    private JNIChapterPatchItem buildCircleEndItem() {
        String text = SPHelper.getInstance().getString("circle_read_chap_end_text", null);
        if (TextUtils.isEmpty(text))
            return null;
        InputStream is = APP.getAppContext().getResources().openRawResource(R.raw.bbs_gateway);
        if (null != is) {
            try {
                String html = Util.readString(is);
                if (TextUtils.isEmpty(html))
                    return null;
                ArrayMap<String, String> patchParamsMap = new ArrayMap<>();
                String url = URL.URL_BOOK_BBS + bookItem.mBookID + "&pk=client_com_end";
                url = url.replace("http://", "iReaderStore://");
                patchParamsMap.put("href", url);
                patchParamsMap.put("imgsrc", PATH.getCoverDir() + "bookfeed.png");
                patchParamsMap.put("content", text);
                html = TemplateRenderer.render(html, patchParamsMap);
                byte[] htmlBuffer = html.getBytes("utf-8");
                if (htmlBuffer == null) {
                    return null;
                }
                // The card has an empty id and URL; all of its content is in the HTML bytes.
                return new JNIChapterPatchItem("", "", htmlBuffer);
            } catch (Throwable t) {

            }
        }
        return null;
    }

    /**
     * The timestamp is saved before the directory is scanned, so a scan that throws is not retried
     * until the next interval; the default of 0 means the very first call always runs the check.
     */
    private void cleanupChapterDirIfStale() {
        long lastCheckTs = SPHelper.getInstance().getLong("chap_dir_checked_time", 0);
        long now = System.currentTimeMillis();
        // 每7天检查一次
        if (now - lastCheckTs > 604800000L) {
            SPHelper.getInstance().setLong("chap_dir_checked_time", now);
            int count = ScanTool.getFileCountInDir(PATH.getChapDir());
            if (count > MAX_CHAP_FILE_COUNT) {
                ScanTool.delFilesInDir(PATH.getChapDir());
            }
        }
    }

    /**
     * A null bookProperty counts as false, so the stats and vote paths go ahead before the
     * property is loaded.
     */
    private boolean isFineBookNotFromEbk() {
        if (bookProperty != null && bookProperty.isFineBookNotFromEbk)
            return true;
        else
            return false;
    }

    @Override
    public int openBook() {
        // A failure to register the callback is only logged, and the book still opens.
        try {
            layoutCore.setChapterPatchLoadCallback(this);
        } catch (Throwable e) {
            LOG.e(e);
        }
        // super.openBook runs first; the cleanup and the cover lookup that follow never change its
        // return value.
        int result = super.openBook();
        cleanupChapterDirIfStale();
        // A cover path is filled in only when none is set and the derived cover file exists on
        // disk.
        if (bookItem.mCoverPath == null) {
            String path = PATH.getCoverPathName(bookItem.mFile);
            if (new File(path).exists())
                bookItem.mCoverPath = path;
        }
        return result;
    }

    public void setBrowserFragment(BookBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

    /**
     * Reuses a single ChapterStats for the book, resetting it and rebinding layoutCore on each
     * call; the helpers get 1-based chapters, so current index 0 becomes chapter 1.
     */
    public void recordChapterRead() {
        if (bookProperty == null) {
            return;
        }
        if (bookItem.mBookID == 0) {
            return;
        }
        if (isFineBookNotFromEbk())
            return;

        if (chapterStats == null) {
            chapterStats = new ChapterStats(String.valueOf(bookItem.mBookID));
        }
        chapterStats.reset();
        chapterStats.bindLayoutCore(layoutCore);
        chapterStats.setChapter(getCurrentChapterIndex() + 1);
    }

    public void finishChapterStat() {
        if (isFineBookNotFromEbk())
            return;
        if (chapterStats == null)
            return;
        chapterStats.finish();
    }

    public boolean isPatchReady() {
        return patchCache != null && patchCache.isReady();
    }

    public boolean isPatchLoaded() {
        if (patchCache != null && patchCache.isLoaded()) {
            return true;
        }
        return false;
    }

    /**
     * Passes the current 1-based chapter to the vote controller and to the stats when they exist;
     * neither one is created here.
     */
    public void recordChapterEnd() {
        if (isFineBookNotFromEbk())
            return;
        String bookId = String.valueOf(bookItem.mBookID);
        if (TextUtils.isEmpty(bookId))
            return;
        if (adCache != null) {
            adCache.setCurrentChapter(getCurrentChapterIndex() + 1);
        }

        if (chapterStats != null)
            chapterStats.setChapter(getCurrentChapterIndex() + 1);
    }

    public void flushChapterStat() {
        if (isFineBookNotFromEbk())
            return;
        if (chapterStats == null)
            return;
        chapterStats.flush();
    }

    /**
     * Creates the loader on first use; unlike the stats methods, it does not skip books that are
     * fine books not from ebk.
     */
    public void requestPatch(boolean hasAd, final GiftResponse.ReceivedGift info) {
        if (bookProperty == null) {
            return;
        }
        if (bookItem.mBookID == 0) {
            return;
        }
        if (patchCache == null) {
            patchCache = new ChapterPatchLoader(String.valueOf(bookItem.mBookID));
        }
        patchCache.request(hasAd, info);
    }

    /**
     * Exceptions thrown by the report are swallowed, so a failed report cannot interrupt reading.
     */
    public void reportChapterEvent(String event) {
        if (isFineBookNotFromEbk())
            return;
        if (chapterStats == null)
            return;
        try {
            chapterStats.reportEvent(event);
        } catch (Exception e) {
        }
    }

    /**
     * idx is passed through unchanged, so callers must supply the 1-based chapter that the other
     * methods use.
     */
    public void setAdChapter(int idx) {
        if (isFineBookNotFromEbk())
            return;
        if (adCache == null)
            return;
        adCache.setCurrentChapter(idx);
    }

    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int chapIndex) {
        // The request counts as sequential when it targets the current chapter or a neighbour:
        // with current 10, chapters 9, 10 and 11 qualify but 12 does not.
        boolean sequential = Math.abs(chapIndex - getCurrentChapterIndex()) <= 1;

        List<JNIChapterPatchItem> result = new ArrayList<>();
        JNIChapterPatchItem differentEnd = null;
        JNIChapterPatchItem patch = null;
        JNIChapterPatchItem statPanelItem = null;
        JNIChapterPatchItem rewardVideoItem = null;
        JNIChapterPatchItem appWallItem = null;
        try {
            // The circle end card is added only by providers that are not SpecialChapterFooter.
            boolean supportCate = this instanceof SpecialChapterFooter;
            if (!supportCate) {
                differentEnd = buildCircleEndItem();
                if (differentEnd != null)
                    result.add(differentEnd);
            }

            // The vote item, gift patch and stat panel are built only when the book ID is nonzero
            // and ads are not closed.
            if (bookProperty != null && bookProperty.getBookId() != 0) {
                if (!AdSwitch.isAdClosed()) {
                    if (adCache == null) {
                        adCache = new ChapterLikeController(String.valueOf(bookItem.mBookID));
                    }
                    JNIChapterPatchItem voteItem = adCache.getChapterVoteItem(chapIndex + 1, sequential);
                    if (voteItem != null) {
                        voteItem.forbidSelfPage = true;
                        result.add(voteItem);
                    }
                    if (chapterStats == null) {
                        chapterStats = new ChapterStats(String.valueOf(bookItem.mBookID));
                    }
                    // The schedule is fetched even for books that are fine books not from ebk, but
                    // only the patch branch below uses it.
                    LannoRiaSchedule adSchedule = chapterStats.getSchedule(chapIndex + 1, sequential);
                    if (!isFineBookNotFromEbk()) {
                        if (patchCache == null) {
                            patchCache = new ChapterPatchLoader(String.valueOf(bookItem.mBookID));
                        }

                        patchCache.setSchedule(adSchedule);
                        patch = patchCache.buildPatch(chapIndex, sequential);
                        // The stat panel is a fallback, built only when there is no patch but a
                        // schedule exists; the loader's display mode and count are handed to the
                        // stats first.
                        if (patch == null && adSchedule != null) {
                            if (patchCache != null) {
                                chapterStats.setPatchInfo(patchCache.getDisplayMode(), patchCache.getDisplayCount());
                            }
                            statPanelItem = chapterStats.buildStatPanel(adSchedule, sequential);
                        }
                    }
                }
            }

            // section end
            try {
                // Runs in its own try so that a failure in the reward or app-wall code keeps the
                // items already built above.
                if (browserFragment != null) {
                    int bookId = bookProperty == null ? 0 : bookProperty.getBookId();
                    int pages = 0;
                    if (browserFragment.layoutCore != null) {
                        pages = browserFragment.layoutCore.getBookPageCount();
                    }
                    boolean skipVideoAd = false;
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                        skipVideoAd = true;
                    }
                    if (browserFragment.canShowRewardVideo()) {
                        if (bookProperty != null && bookProperty.getBookId() != 0 && !AdSwitch.isAdClosed() && !skipVideoAd) {
                            String bookName = bookProperty == null ? "" : bookProperty.getBookName();
                            String url = "";
                            int bgColor = browserFragment.configChanger.getRenderConfig().getBgColor();
                            int fontColor = browserFragment.configChanger.getRenderConfig().getFontColor();
                            String apkey = browserFragment.getAdKey();
                            boolean isClouldBook = (bookId == 0);
                            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                            String videoAdHtml = null;
                            if (null != adProxy) {
                                videoAdHtml = adProxy.getRewardViewButtonHtml(bookId, bookName, chapIndex, apkey, isClouldBook, isFineBook(), pages, bgColor, fontColor);
                            }
                            if (null != adProxy && !StringUtils.isEmpty(videoAdHtml)) {
                                rewardVideoItem = new JNIChapterPatchItem("", url, videoAdHtml.getBytes("utf-8"));
                            }
                            LOG.D("GZGZ", rewardVideoItem == null ? "rewardVideoItem==null" : rewardVideoItem.toString());
                            if (rewardVideoItem == null)
                                rewardVideoItem = null;
                        }
                    }

                    //AppWallItem
                    if (!AdSwitch.isAdClosed() && !skipVideoAd && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0) {
                        String bookName = bookProperty == null ? "" : bookProperty.getBookName();
                        boolean isClouldBook = (bookId == 0);
                        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                        if (null != adProxy) {
                            boolean localBookVideo = "open".equalsIgnoreCase(ServerPrefs.getInstance().getString("localBookVideo", "open"));
                            String videoAdHtml = AdUtil.getChapEndCoinRewardVideoHtml(adProxy, bookId, bookName, chapIndex, isClouldBook, isFineBook(), localBookVideo);
                            if (!StringUtils.isEmpty(videoAdHtml)) {
                                appWallItem = new JNIChapterPatchItem("", "", videoAdHtml.getBytes("utf-8"));
                                appWallItem.forbidSelfPage = false;
                            }
                        }
                    }

                    // 非自动滚动时，横屏双页禁止漂流瓶
                    if (null != browserFragment && !browserFragment.layoutCore.mIsAutoScrolling && !AdSwitch.isAdClosed() && (browserFragment.getExtraPresenter() == null || !browserFragment.getExtraPresenter().isShowing())) {
                        boolean horizontal = (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1);
                        boolean dualPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                        // This branch only ever sets restrainDriftBottle; nothing in this class
                        // clears it.
                        if ((horizontal && dualPage) && (horizontal || dualPage)) {
                            Utils.restrainDriftBottle = true;//禁止漂流瓶
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                LOG.e(t);
            }
            // Lite mode drops the stat panel from both selection branches below.
            if (FreeControl.getInstance().isCurrentLiteMode()) {
                statPanelItem = null;
            }

            // If a reward button or app wall exists, the app wall comes first, then the stat panel
            // and reward button, and the gift patch is dropped; otherwise the patch is preferred
            // over the stat panel.
            if (rewardVideoItem != null || appWallItem != null) {
                if (appWallItem != null) {
                    result.add(appWallItem);
                }
                if (rewardVideoItem != null) {
                    if (statPanelItem != null) {
                        result.add(statPanelItem);
                    }
                    // Recording the chapter makes later loads of the same chapter emit neither the
                    // patch nor the stat panel, and the video is preloaded with the fragment's ad
                    // key.
                    lastRewardChapter = chapIndex;
                    result.add(rewardVideoItem);
                    Utils.restrainDriftBottle = true;//禁止漂流瓶
                    RewardVideoPreloader.getInstance().preloadRewardVideo(this.browserFragment.getAdKey());
                }
            } else {
                // Example: chapter 7 got a reward button; reloading chapter 7 without one adds
                // nothing beyond the circle card and vote item.
                if (lastRewardChapter != chapIndex) {
                    if (patch != null) {
                        result.add(patch);
                        Utils.restrainDriftBottle = true;
                        String name = Thread.currentThread().getName();
                        // Shows are reported off the background divider-page thread, and only once
                        // per consecutive chapter: loading 7 twice reports once, while 7, 8, 7
                        // reports three times.
                        if (!TextUtils.isEmpty(name) && !name.contains("thread-bgDividerPage")) {
                            if (lastPatchChapter != chapIndex) {
                                lastPatchChapter = chapIndex;
                                String id = "";
                                if (patchCache != null)
                                    id = patchCache.getPatchId();
                                GiftStatistics.reportShow(bookItem.mBookID, bookItem.mName, id);
                            }
                        }
                    } else if (statPanelItem != null) {
                        result.add(statPanelItem);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            LOG.e(t);
        }
        return result;
    }

    // 章节页尾广告插件
    @Override
    public JNIAdItem[] loadChapterFooterAdItem(int chapIndex) {
        // Returns a one-element array describing a chapter-end ad slot, or null when the book, ad
        // switches, reading state, free mode or a negative chapter index rule it out.
        if (bookProperty == null
                || bookProperty.getBookId() == 0
                || AdSwitch.isAdClosed()) {
            return null;
        }
        boolean skipVideoAd = false;
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            skipVideoAd = true;
        }
        if (browserFragment != null && !browserFragment.layoutCore.mIsAutoScrolling
                && !AdSwitch.isAdClosed()
                && (browserFragment.getExtraPresenter() == null || !browserFragment.getExtraPresenter().isShowing())
                && !isFineBookNotFromEbk()
                && FreeControl.getInstance().isFreeModeAndShowAd()
                && chapIndex >= 0
                && !skipVideoAd) {
            JNIAdItem adItem = new JNIAdItem();
            // A fixed id and the chapter-end page type mark the slot; no content is attached here.
            adItem.adId = 0x8000000;
            adItem.adType = JNIAdItem.JNIAdItemType.AD_ITEM_PAGE_CHAPTER_END.value;
            return new JNIAdItem[]{adItem};
        }
        return null;
    }

    @Override
    public int getCurrentChapterIndex() {
        if (layoutCore == null)
            return 0;

        int chapterIndex = super.getCurrentChapterIndex();

        // 部分书籍类型需换算为目录中的章节索引
        if (layoutCore.getBookInfo() != null
                && (layoutCore.getBookInfo().mBookType == 5
                || layoutCore.getBookInfo().mBookType == 24)) {
            chapterIndex = layoutCore.getChapterCatalogIndex(chapterIndex);
            if (chapterIndex < 0) {
                return 0;
            }
        }
        return chapterIndex;
    }

    /**
     * Prefetches votes for the current chapter in 1-based numbering, creating the controller on
     * first use.
     */
    public void prefetchNextVotes() {
        if (bookProperty == null) {
            return;
        }
        if (bookItem.mBookID == 0) {
            return;
        }
        if (isFineBookNotFromEbk())
            return;
        if (adCache == null) {
            adCache = new ChapterLikeController(String.valueOf(bookItem.mBookID));
        }
        adCache.prefetchVotes(getCurrentChapterIndex() + 1);
    }

    /** The footer of a newly opened book is reported and rewarded afresh. */
    public void resetPatchState() {
        lastPatchChapter = -1;
        lastRewardChapter = Integer.MIN_VALUE;
    }

    /**
     * The footer counts as enabled exactly when the patch loader exists and reports ready.
     */
    public boolean isFooterEnabled() {
        return isPatchReady();
    }
}
