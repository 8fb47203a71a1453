package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.LinearLayout;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.Proxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.ad.AdManager;
import analytics.AdEventReporter;
import analytics.EventReporter;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.cache.CacheThread;
import zalverel.chapterdraw.ChapterRecController;
import app.localstore.ServerPrefs;
import app.magazine.ActionHandler;
import app.magazine.BookAudioController;
import app.magazine.PageAdListener;
import app.plugin.PageRouter;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.chm.reader.BaseBookReader;
import app.chm.reader.ChapterFooterProvider;
import zalverel.serialbook.SerialBookRecommender;
import app.tts.SleepTimerHelper;
import java.util.Map;

/**
 * Reading screen that receives events, token requests, ad page and keyword callbacks from the
 * native layout core.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {
    public boolean needsReload;
    public AdFrameLayout adLayout;
    public boolean batchOrdering;
    public int pendingChapterIndex;
    public LayoutCore layoutCore;
    public ChapterListener chapterListener;
    public boolean exitSaved;
    public boolean chapterIndexReset;
    public ActionHandler searcher2;
    public boolean isBookOpening;
    public float brightness;
    public boolean tipNeedJump;
    public ConfigChanger configChanger;
    public String adId;
    public ChapterRecController adProvider;
    public BaseBookReader bookController;
    public SerialBookRecommender adDialog;
    public BookAudioController chapterCache;
    public LinearLayout mRootLayout;
    public boolean audioShown;
    public int adPosition = 0;
    public CacheThread mAdCache = new CacheThread();
    public int ideaRequestPage = 1;
    public boolean lannoRiaInserted = false;
    public int pendingPageIndex = -1;
    public int lastDrawnPage = Integer.MIN_VALUE;

    // Routes an action link raised from the reading page to its handler.
    private final void dispatchReaderAction(JNIMessageStrs jNIMessageStrs) {
        // Every branch needs the action handler, the reader and its open book, so the link is
        // dropped without them.
        if (this.searcher2 == null || this.bookController == null || this.bookController.getBookItem() == null) {
            return;
        }
        // An empty link skips these exact-name actions and goes on to the prefix checks below.
        // Each action here returns, so at most one runs.
        if (!TextUtils.isEmpty(jNIMessageStrs.str1)) {
            int currentChapterIndex = this.bookController.getCurrentChapterIndex();
            if ("fee_reload".equals(jNIMessageStrs.str1)) {
                this.mPresenter.onChapterSelected(String.valueOf(this.bookController.getBookItem().mBookID), currentChapterIndex);
                return;
            }
            // Fee links below look up the chapter after the current one. The cache key is the book
            // id with that index appended as text: book 123 at chapter 4 gives the key "1235".
            int nextChapterIndex = currentChapterIndex + 1;
            // The presenter gets first refusal on every non-empty link; if it reports the link
            // handled, none of the checks below run.
            if (this.mPresenter.handleUrlAction(jNIMessageStrs.str1, nextChapterIndex)) {
                return;
            }
            if ("chapter_order".equals(jNIMessageStrs.str1)) {
                // The sleep-timer state is passed along with the current chapter.
                onDownloadChapByTurn(this.bookController.getBookItem().mBookID, currentChapterIndex, SleepTimerHelper.isRunning());
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", String.valueOf(this.bookController.getBookItem().mName));
                map.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
                map.put("cli_res_type", "buy_chapter");
                map.put("cli_res_name", "购买本章");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("batch_order".equals(jNIMessageStrs.str1)) {
                // The batch flag is cleared right after the purchase is started.
                buyChapter(0);
                this.batchOrdering = false;
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", String.valueOf(this.bookController.getBookItem().mName));
                map.put("page_key", String.valueOf(this.bookController.getBookItem().mBookID));
                map.put("cli_res_type", "buy_batch");
                map.put("cli_res_name", "批量购买");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("ad_button_href".equals(jNIMessageStrs.str1)) {
                // With an empty cache or no ad URL for the next chapter, the tap is ignored.
                if (!(BookBrowserFeePresenter.orderCache == null || BookBrowserFeePresenter.orderCache.size() <= 0)) {
                    ReadOrder readOrder = BookBrowserFeePresenter.orderCache.get(String.valueOf(this.bookController.getBookItem().mBookID) + nextChapterIndex);
                    if (!(readOrder == null || readOrder.mFeePreInfo == null || readOrder.mFeePreInfo.mAdInfo == null || TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl))) {
                        OnlineNavigator.openUrlInCurrentActivity(readOrder.mFeePreInfo.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
            if ("recharge_options_href".equals(jNIMessageStrs.str1)) {
                // With no recharge URL cached for the next chapter, nothing opens.
                if (!(BookBrowserFeePresenter.orderCache == null || BookBrowserFeePresenter.orderCache.size() <= 0)) {
                    ReadOrder readOrder2 = BookBrowserFeePresenter.orderCache.get(String.valueOf(this.bookController.getBookItem().mBookID) + nextChapterIndex);
                    if (!(readOrder2 == null || readOrder2.mFeePreInfo == null || readOrder2.mFeePreInfo.mRechargeInfo == null || TextUtils.isEmpty(readOrder2.mFeePreInfo.mRechargeInfo.mUrl))) {
                        Intent intent = new Intent(getActivity(), ActivityFee.class);
                        intent.putExtra("start_from", 1);
                        intent.putExtra("feeUrl", readOrder2.mFeePreInfo.mRechargeInfo.mUrl);
                        // The fee screen's result comes back under request code 4096.
                        startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                }
                return;
            }
            if ("chap_footer_video://".endsWith(jNIMessageStrs.str1)) {
                Proxy createProxy = ProxyFactory.createProxy(AdProxy.class);
                if (createProxy != null) {
                    Callback anonymousClass1 = new Callback() {
                        @Override
                        public void onReply(Bundle bundle, Object... objArr) {
                            // The reply can arrive after the screen has gone, so it is dropped if
                            // the fragment is finishing, detached, has no reader, or gets no
                            // bundle.
                            if (!(BookBrowserFragment.this.isFinishing() || BookBrowserFragment.this.getActivity() == null || BookBrowserFragment.this.bookController == null || bundle == null)) {
                                if (bundle.getBoolean("reward_video_success", false) && BookBrowserFragment.getConfigChanger(BookBrowserFragment.this) != null) {
                                    // Only after a successful reward, and a second later, the
                                    // footer's chapterIndexReset goes back to Integer.MIN_VALUE.
                                    BookBrowserFragment.getConfigChanger(BookBrowserFragment.this).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BookBrowserFragment.this.bookController instanceof ChapterFooterProvider) {
                                                ((ChapterFooterProvider) BookBrowserFragment.this.bookController).chapterIndexReset = Integer.MIN_VALUE;
                                            }
                                        }
                                    }, 1000);
                                }
                                // The chapter is downloaded again whether or not the video
                                // succeeded; only the footer reset above depends on success.
                                BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                                // The page is relaid out through the application handler, after
                                // the download call. Layout errors are swallowed so a failed
                                // reload cannot crash the reply.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BookBrowserFragment.this.getActivity() != null) {
                                            try {
                                                BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                                BookBrowserFragment.this.relayoutBookView();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    Bundle bundle = new Bundle();
                    bundle.putInt("reward_video_action", 100);
                    bundle.putString("reward_video_position", getChapterEndVideoKey());
                    bundle.putString("reward_video_book_id", getBookId4());
                    bundle.putString("reward_video_book_name", getBookId2());
                    bundle.putString("reward_video_chapter_index", String.valueOf(currentChapterIndex));
                    bundle.putBoolean("reward_video_is_read_page", true);
                    createProxy.transact(bundle, anonymousClass1);
                    return;
                }
                return;
            }
            if ("chap_footer_coin_video://".endsWith(jNIMessageStrs.str1)) {
                Callback anonymousClass2 = new Callback() {
                    @Override
                    public void onReply(Bundle bundle, Object... objArr) {
                        // Here the chapter is reloaded only when the reward succeeds.
                        if (bundle.getBoolean("reward_video_success", false)) {
                            BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (BookBrowserFragment.this.getActivity() != null) {
                                        try {
                                            BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                            BookBrowserFragment.this.relayoutBookView();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
                // Without an ad proxy the tap does nothing.
                Proxy createProxy2 = ProxyFactory.createProxy(AdProxy.class);
                if (createProxy2 != null) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("reward_video_action", 100);
                    bundle2.putString("reward_video_position", "VIDEO_CHAPTEREND_PAY");
                    bundle2.putString("reward_video_book_id", getBookId4());
                    bundle2.putString("reward_video_book_name", getBookId2());
                    bundle2.putString("reward_video_chapter_index", String.valueOf(currentChapterIndex));
                    bundle2.putBoolean("reward_video_is_read_page", true);
                    createProxy2.transact(bundle2, anonymousClass2);
                    return;
                }
                return;
            }
            if ("close_coin_video://".endsWith(jNIMessageStrs.str1)) {
                // Button 11 turns the local-book video off. Whichever button is pressed, the
                // chapter is fetched again and the page relaid out, so the footer is rebuilt.
                PluginRely.showDialog("确定关闭视频观看功能吗？", "关闭后将不在本地书阅读页出现视频观看功能，可在【我的-金币提现】页面重新开启", R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int i, Object obj) {
                        switch (i) {
                            case 11:
                                ServerPrefs.getInstance().putString("localBookVideo", "close");
                                break;
                            default:
                                break;
                        }
                        BookBrowserFragment.this.downloadChapter(BookBrowserFragment.this.bookController.getCurrentChapterIndex());
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (BookBrowserFragment.this.getActivity() != null) {
                                    try {
                                        BookBrowserFragment.this.layoutCore.reloadChapterPatchItem(false);
                                        BookBrowserFragment.this.relayoutBookView();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }, null);
                return;
            }
            if ("unlock_video://".endsWith(jNIMessageStrs.str1)) {
                this.mPresenter.unlockVideoChapter(getBookId4(), getBookId2(), currentChapterIndex);
                return;
            }
            if ("buy_vip://".endsWith(jNIMessageStrs.str1)) {
                this.mPresenter.removeAd();
                return;
            }
        }
        if (jNIMessageStrs.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap baseParams = DeviceInfor.getBaseParams(getActivity());
            baseParams.put("p1", Account.getInstance().getUserId());
            baseParams.put("user", Account.getInstance().getUserName());
            // Chapter ad clicks log type 2; video ads below log type 1 under the same position id.
            baseParams.put("type", String.valueOf(2));
            baseParams.put("adid", this.adId);
            // Position id is the book id, "_pos_" and the current chapter, e.g. "123_pos_4".
            baseParams.put("posid", this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, baseParams);
            this.searcher2.handleChapAdAction(getActivity(), jNIMessageStrs.str1);
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderGiftSend://1") || jNIMessageStrs.str1.startsWith("iReaderGiftSend://2") || jNIMessageStrs.str1.startsWith("iReaderGiftAudio://") || jNIMessageStrs.str1.startsWith("iReaderGiftAudioTip://")) {
            this.searcher2.handleGiftUrl(getActivity(), jNIMessageStrs.str1, this.bookController.getBookItem().mBookID, this.bookController.getBookItem().mName, this.bookController.getCurrentChapterIndex());
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderSerialBook://") || jNIMessageStrs.str1.startsWith("iReaderSerialBookShelf://") || jNIMessageStrs.str1.startsWith("iReaderSerialBookMore://")) {
            // The handler returns the new opening state, which replaces the flag.
            this.isBookOpening = this.searcher2.handleSerialBookUrl(getActivity(), this.adDialog, jNIMessageStrs.str1, this.bookController.getBookItem().mBookID, this.isBookOpening);
            if (this.adDialog != null) {
                this.adDialog.setFetching(true);
            }
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderDianZhan://")) {
            if (!(this.bookController instanceof ChapterFooterProvider)) {
                return;
            }
            // Likes target the next chapter by default; when str2 is "RENDER_PAGE_PREV" the
            // current chapter is used. At chapter 4 that gives 5, or 4 for the previous-page
            // render.
            int chapterIndex = this.bookController.getCurrentChapterIndex() + 1;
            if (!TextUtils.isEmpty(jNIMessageStrs.str2)) {
                if (jNIMessageStrs.str2.equals("RENDER_PAGE_PREV")) {
                    chapterIndex--;
                }
            }
            ((ChapterFooterProvider) this.bookController).setAdChapter(chapterIndex);
            this.layoutCore.reloadChapterPatchItem(false);
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderComment://")) {
            openBbsDelayed();
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderAddShelf://")) {
            // With no network the shelf add is refused at once with a toast.
            if (Device.getNetState() == -1) {
                APP.showToast(R.string.online_net_error_add_shelf);
                return;
            }
            if (this.adProvider != null && this.adProvider.localRec != null) {
                // Only the text after the prefix is used to find the recommended book.
                ChapterRec.LocalBookRecommendBean.BooksBean recBookForChapterStr = ChapterRecController.getRecBookForChapterStr(jNIMessageStrs.str1.substring("iReaderAddShelf://".length()), this.adProvider.localRec);
                if (recBookForChapterStr != null) {
                    PluginRely.addToBookShelf(recBookForChapterStr.getId());
                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("policy", this.adProvider.localRec.getRecType());
                    EventReporter.reportAddShelf(this.bookController.getBookItem().mName, recBookForChapterStr, arrayMap);
                    EventReporter.reportAddShelfResult(getBookId4(), this.bookController.getBookItem().mName, recBookForChapterStr);
                }
            }
            return;
        }
        if (jNIMessageStrs.str1.startsWith("iReaderChapRec://")) {
            if (this.adProvider != null && this.adProvider.localRec != null) {
                String replace = jNIMessageStrs.str1.replace("iReaderChapRec://", "");
                String paramTail = ChapterRecController.getParamTail(replace);
                String extractParam = ChapterRecController.extractParam(paramTail, "type");
                int parseChapterIndex = ChapterRecController.parseChapterIndex(paramTail);
                ChapterRec.LocalBookRecommendBean.BooksBean recBookForChapter = ChapterRecController.getRecBookForChapter(parseChapterIndex, this.adProvider.localRec);
                // -1 is the request code for every click type except the detail click, which also
                // records the chapter in DEFAULT_INDEX.
                int i = -1;
                if (parseChapterIndex >= 0 && recBookForChapter != null) {
                    String bookName = this.bookController.getBookItem().mName;
                    ArrayMap arrayMap2 = new ArrayMap();
                    arrayMap2.put("policy", this.adProvider.localRec.getRecType());
                    if ("type_more".equals(extractParam)) {
                        EventReporter.reportMoreClick(bookName, recBookForChapter, arrayMap2);
                    } else if ("type_tag".equals(extractParam)) {
                        int parseTagNum = ChapterRecController.parseTagNum(paramTail);
                        // A tag is reported only when its index lies inside the book's tag list.
                        // The reported position is 1-based, so index 0 is sent as "1".
                        if (!(parseTagNum < 0 || recBookForChapter.getTags() == null || parseTagNum >= recBookForChapter.getTags().size())) {
                            EventReporter.reportTagClick(bookName, recBookForChapter, (ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean) recBookForChapter.getTags().get(parseTagNum), "" + (parseTagNum + 1), arrayMap2);
                        }
                    } else if ("type_detial".equals(extractParam)) {
                        EventReporter.reportDetailClick(bookName, recBookForChapter, arrayMap2);
                        ChapterRecController.DEFAULT_INDEX = parseChapterIndex;
                        i = 37683;
                    } else if ("type_rec_reason".equals(extractParam)) {
                        // Only the recommendation-reason click decodes the link before it is
                        // dispatched. Other types pass on the raw text.
                        replace = Uri.decode(replace);
                        EventReporter.reportRecReasonClick(bookName, recBookForChapter, arrayMap2);
                    }
                }
                // The link is dispatched even if the chapter index is negative or no recommended
                // book matches; only the reporting above is skipped then.
                PageRouter.dispatchUrl(true, getActivity(), ChapterRecController.stripParams(replace), null, i, true);
            }
            return;
        }
        if (isJsonParam(jNIMessageStrs.str1)) {
            com.alibaba.fastjson.JSONObject parseJsonParam = parseJsonParam(jNIMessageStrs.str1);
            if (parseJsonParam != null) {
                String string = parseJsonParam.getString("project");
                // JSON links from the "UPlus" project are only reported and go no further. Any
                // other JSON, or JSON that does not parse, falls through to the generic handler.
                if (!TextUtils.isEmpty(string) && string.equals("UPlus")) {
                    AdEventReporter.reportMagazineClick(parseJsonParam.toString());
                    return;
                }
            }
        }
        // Every link not claimed above ends here; video ads are logged after the handler has run.
        this.searcher2.handleUrl(getActivity(), this.bookController, jNIMessageStrs.str1);
        if (jNIMessageStrs.str1.startsWith("iReaderAdVideo://")) {
            ArrayMap baseParams2 = DeviceInfor.getBaseParams(getActivity());
            baseParams2.put("p1", Account.getInstance().getUserId());
            baseParams2.put("user", Account.getInstance().getUserName());
            baseParams2.put("type", String.valueOf(1));
            baseParams2.put("adid", this.adId);
            baseParams2.put("posid", this.bookController.getBookItem().mBookID + "_pos_" + this.bookController.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 1, baseParams2);
        }
    }
}
