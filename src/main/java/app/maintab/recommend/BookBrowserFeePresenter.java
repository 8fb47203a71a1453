/*
 * Presents the paid-chapter side of the reading page: it decides how fee pages look and what
 * happens when they are tapped. It also runs the floating message, the coin countdown plugin view
 * and many analytics events around them. Chapter orders live in the static orderCache, keyed by
 * book id text plus a chapter number. getChapterFeeStatus reads them, loadFeePreview and
 * loadChapterPreRead fill in their preview text, and buildOrderHtmlItem and buildUnlockVideoItem
 * fill the placeholders of xhtml templates from the cover directory to make the fee pages. Links
 * tapped on those pages return through handleUrlAction, which starts server commands, popups or
 * fee screens and then asks OrderFeeDispatcher for the chapter again. Network results mostly
 * arrive on callback threads and are posted to the application handler, where they usually
 * re-check that the view is still attached.
 */
package app.maintab.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.FeeButton;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.freebook.bean.FreeBookDbBean;
import com.torbedor.iReader.module.idriver.BackCallable;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IPluginView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.BookBrowserProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import zalverel.ad.RewardVideoStat;
import zalverel.chapter.AlbumRepository;
import zalverel.award.ReadAwardHelper;
import zalverel.bean.PendantListHolder;
import zalverel.bean.pendant.BuyInfo;
import zalverel.bean.pendant.FloatMessage;
import zalverel.bean.pendant.PendantData;
import zalverel.bean.pendant.PendantExtra;
import zalverel.behavior.BehaviorLogger;
import app.bookshelf.links.BookShelfManager;
import app.magazine.LoadCallback;
import zalverel.bookshelf.PopDialogHelper;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.freebook.FreeBookStore;
import zalverel.book.BookReadLoader;
import zalverel.book.PendantListLoader;
import zalverel.book.PendantLoader;
import zalverel.book.PlayInfoBean;
import zalverel.book.RelateLoader;
import zalverel.account.BaseLoginTask;
import zalverel.account.LoginHelper;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.payment2.AutoOrderManager;
import app.chm.reader.BaseBookReader;
import zalverel.readtime.ReadTimeTracker;
import zalverel.render.RenderTask;
import app.plugin.PageRouter;
import zalverel.auth.AuthManager;
import app.localstore.TmpBookPrefs;
import zalverel.task.ChapterTask;
import zalverel.task.DownloadCallback;
import zalverel.ad.ChapterUnlockHelper;
import app.util2.NetworkUtil;
import zalverel.util.ScreenConfig;
import app.util2.StringUtils;
import app.adsdk.RewardVideoPreloader;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-book state for one reading fragment; among its fields only orderCache and
 * commandCooldown are static, so they are shared by every presenter instance while everything else
 * lives and dies with this one.
 */
public class BookBrowserFeePresenter extends FragmentPresenter<BookBrowserFragment> {
    public static final String chapFooterVideoUrl = "chap_footer_video://";
    public static final long retryDelay = 1000L;
    /**
     * Href written into the reload link that buildOrderHtmlItem draws when a chapter's preview
     * failed; handleUrlAction has no branch for this text and returns false for it.
     */
    public static final String feeReloadAction = "fee_reload";
    /**
     * Link the auto-buy checkbox carries while its switch is off; applyOrderTemplate writes it in
     * place of autoBuyCheckOn, and tapping it turns the switch back on through handleUrlAction.
     */
    public static final String autoBuyCheckOff = "auto_buy_check_off";
    /**
     * Values of payMode tested in applyOrderTemplate: 10 shows a single full-buy button with no
     * batch row, 20 shows the chapter and batch buttons, and any other value hides the button
     * container entirely.
     */
    public static final int PAY_TYPE_SINGLE_BUY = 10;
    public static final String buyVipUrl = "buy_vip://";
    public static final int batchBuyType = 20;
    public static final String batchOrderKey = "batch_order";
    public static final String closeCoinVideoUrl = "close_coin_video://";
    /**
     * Activity type ids read from an api_pop response: 65 opens the recharge gift dialog and 68
     * the coupon dialog; receiveFee branches on the same two ids to decide how the claim answer is
     * handled.
     */
    public static final int ACTIVITY_TYPE_PAY_GIFT = 65;
    public static final String adButtonHref = "ad_button_href";
    /**
     * Returned by the chapter index getters when no view or book controller is available, so
     * callers can compare against it instead of null checks.
     */
    public static final int invalidValue = -1;
    public static final String chapterOrderKey = "chapter_order";
    public static final int activityTypeCoupon = 68;
    public static final String unlockVideoUrl = "unlock_video://";
    public static final String chapFooterCoinVideoUrl = "chap_footer_coin_video://";
    public static final String rechargeOptionsHref = "recharge_options_href";
    public static final String videoAdAction = "video_ad";
    /**
     * Link of the checkbox as the template is written, left in place while the switch is on;
     * tapping it turns the switch off and the redraw then swaps in autoBuyCheckOff.
     */
    public static final String autoBuyCheckOn = "auto_buy_check_on";
    public static final int errorStatus = -2;
    public static final String halfH5Action = "half_h5";
    public static final String apiCommandAction = "api_command";
    public static final String fullH5Action = "full_h5";
    /**
     * Sentinel stored in ReadOrder.mPreReadValue when a preview failed to load;
     * getPreviewFeeStatus maps it to status 2 and buildOrderHtmlItem draws the reload link instead
     * of preview text.
     */
    public static final String feePreviewLoadError = "fee_preview_load_error";
    public static final String apiPopAction = "api_pop";
    public static final String logTag = "BookBrowserPresenter";
    /**
     * Chapter orders shared by all presenters, keyed by book id text followed by the chapter
     * number, e.g. book 1001 chapter 7 gives "10017"; onFeeInfoUpdated clears it and
     * loadChapterPreRead replaces single entries.
     */
    public static HashMap<String, ReadOrder> orderCache = new HashMap<>();
    /**
     * Set to true one second after a recharge gift command has run in receiveFee; this class never
     * reads or clears it.
     */
    public static boolean commandCooldown = false;

    public BookReadLoader.ReadListener vipListener;
    /**
     * Chapter list read lazily from the book controller; the fee page builders index it with their
     * 0-based chapter argument, so it must cover every chapter they are asked for.
     */
    public ArrayList<ChapterItem> chapterItems;
    public PendantLoader pendantLoader;
    /**
     * First floating message of the last load, or null; proxyCallback reads its action to decide
     * between a full page and the sliding fee screen on tap.
     */
    public FloatMessage pendant;
    /**
     * True while the current floating message has not yet been sent to the plugin; transactPendant
     * sends it once and clears the flag, and a new load or onResume sets it again.
     */
    public boolean performAnim;
    public FreeBookDbBean freeBookRecord;
    public PendantListLoader pendantListLoader;
    /**
     * Ten-minute reload of the floating messages; the reference is kept so loadPendants can drop
     * the previous post and onDestroy can cancel it.
     */
    public Runnable refreshTask;
    /**
     * Together with maxChapterIndex, counts distinct next-chapter fee pages built; checkAutoBuy
     * starts the buy popup check from the second one on.
     */
    public int retryCount;
    public boolean loadingFlag;
    /**
     * This and the other ...Template fields cache xhtml files read from the cover directory; an
     * empty read is not cached, so it is tried again on the next page build.
     */
    public String videoLockTemplate;
    /**
     * Set when a floating message is tapped; the next pendant load then re-checks showing it right
     * away, and onResume reloads the messages while it is set.
     */
    public boolean needsRefresh;
    /**
     * Read by onResume, which replays the floating message with animation while it is set.
     */
    public boolean pendingPendantShow;
    public ChapterUnlockHelper unlockVideoHelper;
    /**
     * Set once a buy popup is shown; nothing in this class clears it, so showPendant and
     * showPendantBanner together show at most one popup per presenter.
     */
    public volatile boolean pendantDisplayed;
    public RelateLoader relateLoader;
    public BookReadLoader vipLoader;
    public String orderContentTemplate;
    /**
     * Proxy that produced the coin countdown view; setViewVisible talks to the plugin through it,
     * and it stays null until showCoinCountDownView got that far.
     */
    public BookBrowserProxy coinProxy;
    public String orderVhTemplate;
    public boolean adShown;
    /**
     * Together with buyPopupShown, stops tryToUnlockBook from starting a new wait for the buy
     * popup after one has finished.
     */
    public boolean adLoadDone;
    public String order730Template;
    /**
     * Book id of the last loadPendants call; the refresh timer, canUnlockVideo and onResume all
     * use this stored value rather than asking the view.
     */
    public String bookId;
    public PendantListHolder pendantList;
    // 浮层窗口
    public View messageView;
    public PendantListLoader.PendantListListener pendantListListener;
    public volatile boolean buyPopupShown;
    /**
     * Countdown plugin view placed in the right-top row; the methods below treat it as shown only
     * while it has a parent.
     */
    public IPluginView coinCountDownView;
    /**
     * Fee page mode compared in applyOrderTemplate with PAY_TYPE_SINGLE_BUY and batchBuyType; its
     * default 0 matches neither, which hides the buttons.
     */
    public int payMode;
    public String orderHTemplate;
    /**
     * Buy popup data from the last pendant load; waitForPendant shows it, or reports failure while
     * it is still null.
     */
    public BuyInfo pendantGroup;
    public VipBean vipBean;
    public PendantExtra pendantExtra;
    public PendantLoader.PendantListener pendantListener;
    /**
     * When true, fee pages get preview text or a status hint under the title; when false only the
     * title goes into the template.
     */
    public boolean useNewRender = true;
    public int maxChapterIndex = 0;
    public boolean viewVisible = true;
    /**
     * Chapter whose fee buttons were last logged as exposed, so rebuilding the page of the same
     * chapter does not log them again.
     */
    public int lastFeeChapter = -1;
    /**
     * Reply from the floating message plugin: a clearData flag drops the held message, otherwise a
     * non-empty feeUrl is opened, as a full page when the message's action is full_h5 and as the
     * sliding fee screen otherwise.
     */
    public Callback proxyCallback = new Callback() {
        @Override
        public void onReply(Bundle bundle, Object... objects) {
            if (bundle == null) {
                return;
            }
            boolean clearData = bundle.getBoolean("clearData");
            if (clearData) {
                clearPendant();
                return;
            }
            if (isViewAttached()
                    && getView().layoutCore != null
                    && getView().layoutCore.mIsAutoScrolling) {
                // 自动阅读时不可点击
                return;
            }
            String feeUrl = bundle.getString("feeUrl", "");
            if (TextUtils.isEmpty(feeUrl)) {
                return;
            }
            if (isViewAttached()) {
                // Marks the messages for reload, which onResume performs when the user comes back
                // from the opened screen.
                needsRefresh = true;
                // Nothing opens when no message is held, even if a feeUrl arrived.
                if (pendant != null) {
                    if (fullH5Action.equals(pendant.action)) {
                        Bundle bd = new Bundle();
                        bd.putBoolean("newActivity", true);
                        bd.putBoolean("hideRightIcon", true);
                        PluginRely.startActivityOrFragment(getView().getActivity(), feeUrl, bd);
                    } else {
                        Intent intent = new Intent(mView.getActivity(), ActivityFee.class);
                        intent.putExtra("feeUrl", feeUrl);
                        intent.putExtra("start_from", 1);
                        // Request code 4096 is the one every fee screen start in this class uses.
                        mView.startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                }

            }
        }
    };
    /**
     * Recharge link built by applyPayType from the chosen payment option; the gift dialog's ok
     * button sends whatever value the last applyPayType call left here.
     */
    public String rechargeUrl = "";
    public String rechargeShowName = "";
    /**
     * Set before the first free-status save; nothing in this class clears it, so later saves on
     * the same presenter return early.
     */
    public boolean freeRecordSaving = false;
    public ArrayMap<Integer, FreeBookDbBean> freeBookCache = new ArrayMap<>();
    /**
     * True after updatePluginTip sent message 3, until a later visible call sends message 2 and
     * clears it.
     */
    public boolean tipShown = false;

    public BookBrowserFeePresenter(BookBrowserFragment view) {
        super(view);
    }

    /**
     * Maps the voice type for the log: 0 and 1 give "real", 2 gives "ai", and any other type keeps
     * the given voiceId.
     */
    private String mapVoiceType(int type, String voiceId) {
        if (type == 0 || type == 1) {
            voiceId = "real";
        } else if (type == 2) {
            voiceId = "ai";
        }
        return voiceId;
    }

    /**
     * Opens the selection page for an audio album with the values appended to the page URL as they
     * are, using request code 12292, then logs the download click.
     */
    public void showAudioInfo(int id, String name, int chapterId, int totalCount, int reqType) {
        String url = "page://main/SelectionsFragment?" + "&reqType=" + reqType
                + "&id=" + id + "&totalCount=" + totalCount + "&name=" + name
                + "&chapterId=" + chapterId;
        new Bundle().putBoolean("newActivity", true);
        PageRouter.dispatchUrl(true, mView.getActivity(), url, null, 12292, true);
        logDownloadVoice();
    }

    public void logDownloadVoice() {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "down";
        data.cli_res_name = "下载有声书";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Util.clickEvent(data);
    }

    /**
     * Empty string, not null, when no book controller or book item exists, so log fields always
     * get text.
     */
    public String getBookName() {
        BaseBookReader bookReader = getView().bookController;
        if (bookReader != null) {
            if (bookReader.getBookItem() != null) {
                return bookReader.getBookItem().mName;
            }
        }
        return "";
    }

    /**
     * Forwards visibility to the countdown plugin as a hide flag, so visible false sends true;
     * before the countdown view exists only the field changes.
     */
    public void setViewVisible(boolean visible) {
        this.viewVisible = visible;
        if (coinProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("paran_is_hide_view", !visible);
            bundle.putString("transact_command", "paran_is_hide_view");
            coinProxy.transact(bundle, null);
        }
    }

    /**
     * True only when the current page holds the fee page and a preview text is loaded, which is
     * status 3.
     */
    public boolean isInFeePreview() {
        if (!isViewAttached()) {
            return false;
        }
        return ((BookBrowserFragment)getView()).layoutCore.isContainFeeHtmlCur() && this.getCurrentFeeStatus() == 3;
    }

    public int getCurrentFeeStatus() {
        return this.getChapterFeeStatus(this.getCurrentChapterIndex());
    }

    public int getCurrentChapterIndex() {
        if (isViewAttached()) {
            return getView().getCurrentChapterIndex();
        } else {
            return invalidValue;
        }
    }

    /**
     * One more than the book controller's current index; only used to fill the reward video
     * chapter field in handleUrlAction.
     */
    public int getDisplayChapterIndex() {
        if (getView() != null && getView().bookController != null) {
            return getView().bookController.getCurrentChapterIndex() + 1;
        } else {
            return invalidValue;
        }
    }

    /**
     * Reads the list only once per presenter; reloadChapterList clears it to force a new read.
     */
    public void loadChapterList() {
        if (chapterItems == null && this.mView != null && mView.bookController != null) {
            chapterItems = mView.bookController.getChapters(false);
        }
    }

    /** The chapter list is read again from the book. */
    public void reloadChapterList() {
        chapterItems = null;
        loadChapterList();
    }

    public void removeAd() {
        PluginRely.removeAD();
    }

    public void finishReading() {
        if (isViewAttached()) {
            getView().finish();
        }
    }

    /**
     * Fee status of a chapter: 4 when there is no fee page or nothing to pay, 1 when no order is
     * known (or offline for the current chapter), 2 when the current fee page still waits for its
     * order online or its preview failed, 3 when preview text is ready. For the current chapter
     * the fee page decides first; for others the cached order's charging info does.
     */
    public int getChapterFeeStatus(int chapterIndex) {
        if (!isViewAttached() || orderCache == null || ((BookBrowserFragment)getView()).layoutCore == null) {
            return 4;
        }
        String bookId = getCurrentBookId();
        // The key uses chapterIndex as the chapter number directly, while buildOrderHtmlItem and
        // onChapterSelected add one to their 0-based index before building it.
        String key = bookId + chapterIndex;
        ReadOrder readOrder = orderCache.get(key);
        int currentChapterIndex = getCurrentChapterIndex();
        if (chapterIndex == currentChapterIndex) {
            if (!((BookBrowserFragment)getView()).layoutCore.isContainFeeHtmlCur()) {
                return 4;
            } else if (readOrder == null) {
                // With no order yet, a live network gives 2 because the order is still on its way;
                // offline gives 1.
                if (NetworkUtil.isNetworkAvailable()) {
                    LOG.D("tws", "getChapterFeeStatus -- 1 -- status = 2 chapterId = " + chapterIndex);
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return getPreviewFeeStatus(readOrder.mPreReadValue, chapterIndex);
            }
        } else {
            if (readOrder == null) {
                return 1;
            }
            // Payment is needed when there is no charging info, or when price is non-zero, the
            // action is not "order", feeType is not -1, and either the action is "download",
            // feeType is not 2, or auto-order is off for the book. Example: price 0.5, action
            // neither "order" nor "download", feeType 2 with auto-order on gives false, so 4.
            boolean needPay = readOrder.chargingInfo == null || (readOrder.chargingInfo.price != 0.0F && !readOrder.action.equalsIgnoreCase("order") && readOrder.chargingInfo.feeType != -1 && (readOrder.action.equalsIgnoreCase("download") || readOrder.chargingInfo.feeType != 2 || !AutoOrderManager.isAutoOrderForBookId(readOrder.downloadInfo.bookId)));
            if (!needPay) {
                LOG.D("tws", "getChapterFeeStatus -- 6 -- status = 4 chapterId = " + chapterIndex);
                return 4;
            } else {
                return getPreviewFeeStatus(readOrder.mPreReadValue,  chapterIndex);
            }
        }
    }

    /**
     * Maps preview text to a status: empty gives 1, the failure sentinel gives 2, any other text
     * gives 3.
     */
    private int getPreviewFeeStatus(String preReadValue, int chapterIndex) {
        if (!TextUtils.isEmpty(preReadValue)) {
            if (TextUtils.equals(preReadValue, feePreviewLoadError)) {
                LOG.D("tws", "getChapterFeeStatus -- 3 -- status = 2 chapterId = " + chapterIndex);
                return 2;
            } else {
                LOG.D("tws", "getChapterFeeStatus -- 4 -- status = 3 chapterId = " + chapterIndex);
                return 3;
            }
        } else {
            LOG.D("tws", "getChapterFeeStatus -- 5 -- status = 1 chapterId = " + chapterIndex);
            return 1;
        }
    }

    /**
     * Called with a 0-based index; the cache key uses index + 1. A cached preview is dropped and
     * the chapter redrawn so its page falls back to the loading hint; then the preview is fetched
     * again when the order has a non-zero feeUnit, otherwise the chapter itself is downloaded.
     */
    public void onChapterSelected(String bookId, int chapterIndex) {
        if (orderCache != null && this.mView != null) {
            String key = bookId + (chapterIndex + 1);
            ReadOrder readOrder = orderCache.get(key);
            if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
                readOrder.mPreReadValue = null;
                this.mView.reloadChapter(chapterIndex + 1);
            }

            if (readOrder != null && readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit != 0) {
                this.loadChapterPreRead(bookId, readOrder);
            } else {
                this.mView.downloadChapter(chapterIndex);
            }
        }
    }

    /**
     * Receives floating message loads: only the first message of a non-empty list is kept and
     * armed for animation, and an empty or null list drops the message and removes its view.
     */
    private class PendantListener implements PendantLoader.PendantListener {

        @Override
        public void onPendantsLoaded(BuyInfo group, PendantData data, PendantExtra extra, List<FloatMessage> pendants) {
            LOG.E(logTag, "mPendants = " + pendants);
            pendantGroup = group;
            pendantExtra = extra;
            if (pendants != null && pendants.size() > 0) {
                performAnim = true;
                BookBrowserFeePresenter.this.pendant = pendants.get(0);
                // A tap had asked for a refresh, so the new message is checked for showing at once
                // and the request consumed.
                if (needsRefresh) {
                    checkPendantShow();
                    needsRefresh = false;
                }
                LOG.E(logTag, "mPendants type = " + pendant.type);
            } else {
                BookBrowserFeePresenter.this.pendant = null;
                removeMessageView();
            }
        }

        @Override
        public void onLoadFail() {
            // A failed load drops the extra data and the pending refresh request but keeps the
            // current message.
            pendantExtra = null;
            needsRefresh = false;
        }
    }

    public PendantExtra getPendantExtra() {
        return pendantExtra;
    }

    /**
     * Starts a load for bookId and schedules the next one ten minutes (600,000 ms) later; removing
     * the old post first keeps a single timer pending even when loads are started early, e.g. from
     * onResume. The listener and loader are built once and reused.
     */
    public void loadPendants(String bookId) {
        this.bookId = bookId;
        if (pendantLoader == null) {
            pendantListener = new PendantListener();
            pendantLoader = new PendantLoader(pendantListener);
        }
        pendantLoader.load(this.bookId);

        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    LOG.E(logTag, "定时请求");
                    // The timer stops rescheduling itself once the view is detached or the stored
                    // book id is empty, since only loadPendants posts the next run.
                    if (isViewAttached() && pendantLoader != null
                            && !TextUtils.isEmpty(BookBrowserFeePresenter.this.bookId)) {
                        loadPendants(BookBrowserFeePresenter.this.bookId);
                    }
                }
            };
        } else {
            IreaderApplication.getInstance().getHandler().removeCallbacks(refreshTask);
        }
        IreaderApplication.getInstance().getHandler().postDelayed(refreshTask, 10 * 60 * 1000);
    }

    /**
     * Decides 500 ms later on the main handler whether the floating message may show; listening
     * mode, auto scroll or a hidden top info bar remove it instead, and only an enabled info bar
     * leads to showPendantView.
     */
    public void checkPendantShow() {
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                if (getView().isPageControllerActive()) {
                    // 有声模式时不展示浮层
                    removeMessageView();
                    return;
                }
                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoScroll) {
                    // 自动阅读时不展示浮层
                    removeMessageView();
                    return;
                }
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar) {
                    showPendantViewFor(BookBrowserFeePresenter.this);
                } else {
                    removeMessageView();
                }
            }
        }, 500);
    }

    public static void showPendantViewFor(BookBrowserFeePresenter presenter) {
        presenter.showPendantView();
    }

    /**
     * Removes the view when there is no message or no view; otherwise installs the web plugin from
     * assets, gets the proxy, attaches the proxy's view and sends it the message data.
     */
    private void showPendantView() {
        if (pendant == null || !isViewAttached()) {
            removeMessageView();
            return;
        }
        final FragmentActivity activity = getView().getActivity();
        PluginManager.installAssetPlugin("pluginweb_bookbrowser");
        BookBrowserProxy proxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (activity == null) {
            return;
        }
        if (proxy == null) {
            return;
        }
        addMessageView(activity, proxy);
        transactPendant(pendant, proxy);
    }

    /**
     * Puts the proxy's message view first in the right-top row, ahead of the countdown view that
     * showCoinCountDownView appends; a view that already has a parent is left alone, so repeated
     * checks never add it twice.
     */
    private void addMessageView(@NonNull Activity activity, @NonNull BookBrowserProxy proxy) {
        messageView = proxy.getMessageView(activity, getView().getHandler());
        if (messageView == null) {
            return;
        }
        if (null != messageView.getParent()) {
            return;
        }

        messageView.clearAnimation();
        final ViewGroup group = ensureRightTopLayout();
        if (group != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            group.addView(messageView, 0, params);
        }
    }

    /**
     * Finds the right-top row by id in the fragment's root, or creates it once as a horizontal
     * LinearLayout placed top-end with 39 dp right and 17 dp top margins. The root must be a
     * ViewGroup that accepts FrameLayout parameters, since they are cast that way here and on
     * every layout change.
     */
    private ViewGroup ensureRightTopLayout() {
        final BookBrowserFragment fragment = getView();
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        ViewGroup viewGroup = (ViewGroup) fragment.getView().findViewById(R.id.id_read_page_right_top_layout);

        if (viewGroup == null) {
            final ViewGroup.LayoutParams lp;
            final LinearLayout container = new LinearLayout(fragment.getView().getContext());
            viewGroup = container;
            container.setId(R.id.id_read_page_right_top_layout);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            ((FrameLayout.LayoutParams) lp).rightMargin = Util.dipToPixel2(39);
            ((FrameLayout.LayoutParams) lp).topMargin = Util.dipToPixel2(17);
            ((FrameLayout.LayoutParams) lp).gravity = Gravity.TOP | Gravity.END;
            ((ViewGroup) fragment.getView()).addView(container, lp);

            // While the system bar is shown, each layout change resets the top margin to 12 dp on
            // compact-top screens and 17 dp otherwise.
            fragment.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) container.getLayoutParams());
                        lp.topMargin = Util.dipToPixel2(ScreenConfig.isCompactTop ? 12 : 17);
                        container.setLayoutParams(lp);
                    }
                }
            });
        }
        return viewGroup;
    }

    /**
     * Packs the message fields with the current book name, id and render colours; adItemId is sent
     * as text, so 0 becomes "0".
     */
    private Bundle buildPendantBundle(@NonNull FloatMessage pendant) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCartoon", false);
        bundle.putBoolean("performAnim", performAnim);
        bundle.putString("text", pendant.text);
        bundle.putString("url", pendant.url);
        bundle.putString("type",  pendant.type);
        bundle.putString("action", pendant.action);
        bundle.putString("bookName", getBookName());
        bundle.putString("bookId", getCurrentBookId());
        bundle.putString("adItemId", "" + pendant.adItemId);

        RenderConfig renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
        bundle.putInt("textColor", renderConfig.getFontColor());
        bundle.putInt("textBgColor", renderConfig.getBgColor());
        return bundle;
    }

    /**
     * Sends only while performAnim is set, so a message is not pushed to the plugin again on every
     * check; the same bundle shows the view and registers proxyCallback for taps.
     */
    private void transactPendant(@NonNull FloatMessage pendant, @NonNull BookBrowserProxy proxy) {
        if (performAnim) {
            Bundle bundle = buildPendantBundle(pendant);
            proxy.showMessageView(bundle);
            proxy.transact(bundle, proxyCallback);
            performAnim = false;
        }
    }

    /**
     * Lets the extra presenter react to the trigger first, then removes the floating message if it
     * reports that it must go.
     */
    public void refreshPendant() {
        if (isViewAttached()) {
            if (getView().getExtraPresenter() != null) {
                getView().getExtraPresenter().onTrigger();
                if (getView().getExtraPresenter().needsRemove()) {
                    removeMessageView();
                }
            }
        }
    }

    /**
     * Posted to the main handler so it can be called from any thread; the view reference is kept,
     * so a later addMessageView can attach the same view again.
     */
    public void removeMessageView() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (messageView != null && messageView.getParent() != null) {
                    ((ViewGroup) messageView.getParent()).removeView(messageView);
                }
            }
        });
    }

    public void initBehaviorLog() {
        BehaviorLogger.init();
    }

    /**
     * One RelateLoader is shared by fee related loads and by loadPendantDetail, created on
     * whichever is called first.
     */
    public void loadChapterFee(String feeUrl, boolean saveAssets) {
        if (relateLoader == null) {
            relateLoader = new RelateLoader();
        }
        relateLoader.loadRelated(feeUrl, new RelateLoader.WeakViewCallback(BookBrowserFeePresenter.this, saveAssets));
    }

    /**
     * Requests the read recommendation and always hands a result to the view's onRecommendLoaded,
     * null on any failure. backMode first checks the network and shows no progress dialog;
     * otherwise a progress dialog appears whose cancel aborts the request.
     */
    public void loadReadRecommend(final boolean backMode) {
        if (!isViewAttached()) {
            return;
        }
        // A net type of -1 is treated as offline: only the network error tip appears and no
        // request is made.
        if (backMode && Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        final HttpChannel channel = new HttpChannel();
        if (!backMode) {
            APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnProgressCancelListener() {
                @Override
                public void onCancel(Object object) {
                    channel.cancel();
                }
            });
        }
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object t) {
                switch (event) {
                    case 0:
                        applyFeeJson(BookBrowserFeePresenter.this, null, backMode);
                        break;
                    case 5:
                        // Only a string body with code 0 passes its "body" object on; parse
                        // errors, other codes and non-string results all pass null.
                        if (null != t && t instanceof String) {
                            try {
                                final JSONObject jsonObject = new JSONObject((String) t);
                                final int code = jsonObject.optInt("code");

                                jsonObject.optString("msg");

                                if (code == 0) {
                                    JSONObject object = jsonObject.optJSONObject("body");
                                    applyFeeJson(BookBrowserFeePresenter.this, object, backMode);
                                } else {
                                    applyFeeJson(BookBrowserFeePresenter.this, null, backMode);
                                }
                            } catch (Exception e) {
                                applyFeeJson(BookBrowserFeePresenter.this, null, backMode);
                            }
                        } else {
                            applyFeeJson(BookBrowserFeePresenter.this, null, backMode);
                        }
                        break;
                }
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        BaseLoginTask.signParams(params);
        String url = URL.URL_READ_RECOMMEND + Util.getUrledParamStr(params, "usr");
        url = URL.appendURLParam(url);
        channel.get(url);
    }

    public static void applyFeeJson(BookBrowserFeePresenter presenter, JSONObject object, boolean backMode) {
        presenter.showFeeJson(object, backMode);
    }

    /**
     * Posted to the main handler; the progress dialog is hidden even in backMode, where none was
     * shown.
     */
    private void showFeeJson(final JSONObject object, final boolean backMode) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookBrowserFragment view = mView;
                if (view != null) {
                    view.onRecommendLoaded(object, backMode);
                }
                APP.hideProgressDialog();
            }
        });
    }

    /**
     * Waits 800 ms so a pendant load already in flight can set pendantGroup, then shows the buy
     * popup from it or reports failure; without a handler neither callback runs.
     */
    public void waitForPendant(final LoadCallback callback) {
        if (IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pendantGroup != null) {
                        showPendant(pendantGroup, callback);
                    } else {
                        callback.onFail();
                    }
                }
            }, 800);
        }
    }

    /**
     * Shows the buy popup on the UI thread, opening the fee screen on tap when the group has a
     * feeUrl. onSuccess follows the showing; when a popup was already shown neither callback runs;
     * with no group or handler onFail runs at once; with no view nothing is called.
     */
    public void showPendant(final BuyInfo group, final LoadCallback callback) {
        if (getView() == null) {
            return;
        }

        if (group != null && IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!pendantDisplayed) {
                        pendantDisplayed = true;
                        group.bookId = getCurrentBookId();
                        PopDialogHelper.showBuyPopup(getView().getContext(), group, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(group.feeUrl) && mView.getActivity() != null) {
                                    Intent intent = new Intent(mView.getActivity(), ActivityFee.class);
                                    intent.putExtra("feeUrl", group.feeUrl);
                                    intent.putExtra("start_from", 1);
                                    mView.startActivityForResult(intent, 4096);
                                    Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                                }
                            }
                        });
                        callback.onSuccess();
                    }
                }
            });
        } else {
            callback.onFail();
        }
    }

    /**
     * Same as showPendant but passes src to the popup and does not stamp the group's bookId; it
     * shares the pendantDisplayed guard, so only one of the two popups ever appears.
     */
    public void showPendantBanner(final BuyInfo group, final String src, final LoadCallback callback) {
        if (getView() == null) {
            return;
        }
        if (group != null && IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!pendantDisplayed) {
                        pendantDisplayed = true;
                        PopDialogHelper.showBuyPopupWithKey(getView().getContext(), group, src, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(group.feeUrl) && mView.getActivity() != null) {
                                    Intent intent = new Intent(mView.getActivity(), ActivityFee.class);
                                    intent.putExtra("feeUrl", group.feeUrl);
                                    intent.putExtra("start_from", 1);
                                    mView.startActivityForResult(intent, 4096);
                                    Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                                }
                            }
                        });
                        callback.onSuccess();
                    }
                }
            });
        } else {
            callback.onFail();
        }
    }

    public boolean handleUrlAction(String url, final int index) {
        if (!isViewAttached()) {
            return false;
        }
        // The link names the switch state as drawn, so the on link turns it off and the off link
        // turns it on; the redraw lets applyOrderTemplate swap the checkbox image and link to
        // match.
        if (url.equals(autoBuyCheckOn)) {
            String orderKey = mView.getBookItemIdString() + index;
            ReadOrder readOrder = orderCache.get(orderKey);
            if (readOrder == null) {
                return true;
            }
            if (readOrder.mFeePreInfo != null) {
                readOrder.mFeePreInfo.mAutoBuySwitch = false;
                mView.reloadChapter(index);
                return true;
            }
            return true;
        } else if (url.equals(autoBuyCheckOff)) {
            String orderKey = mView.getBookItemIdString() + index;
            ReadOrder readOrder = orderCache.get(orderKey);
            if (readOrder == null) {
                return true;
            }
            if (readOrder.mFeePreInfo != null) {
                readOrder.mFeePreInfo.mAutoBuySwitch = true;
                mView.reloadChapter(index);
                return true;
            }
            return true;
        } else if (url.startsWith(apiCommandAction)) {
            String[] urlCombine = url.split("@@");
            if (urlCombine.length > 1 && !TextUtils.isEmpty(urlCombine[1])) {
                // The command starts first; the log below reads the switch as it stands at the
                // moment of the click.
                executeApiCommand(urlCombine[1], index);
                String orderKey = mView.getBookItemIdString() + index;
                ReadOrder readOrder = orderCache.get(orderKey);

                if (readOrder == null) {
                    return true;
                }

                if (readOrder.mFeePreInfo != null) {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_key = mView.getBookItemIdString();
                    data.page_name = mView.getCurrentBookName();
                    data.cli_res_type = "button";
                    data.cli_res_name = "单章";
                    ArrayMap<String, String> map = new ArrayMap<>();

                    // is_buy is 1 with auto-buy on and 2 with it off; see_video is 1 once
                    // APP.mIsSeeVideo was set by a watched reward video.
                    map.put("is_buy", readOrder.mFeePreInfo.mAutoBuySwitch ? "1" : "2");
                    map.put("type", "inset_page");
                    map.put("buy_type", "buy");
                    map.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                    RewardVideoStat.addVideoParams(map, "video_book");

                    // The target is compared with the URL-decoded links of the first two fee
                    // buttons; with no match button_type is left out of the log.
                    FeeButton feeButton = findFeeButton(urlCombine[1], index);
                    if (feeButton != null) {
                        map.put("button_type", feeButton.isLight ? "selected" : "unselected");
                    }
                    data.ext = map;
                    Util.clickEvent(data);
                }

                return true;
            }
        } else if (url.startsWith(apiPopAction)) {
            String[] urlCombine = url.split("@@");
            if (urlCombine.length > 1 && !TextUtils.isEmpty(urlCombine[1])) {
                showApiPopDialog(urlCombine[1], index);
            }
            return true;
        } else if (url.startsWith(halfH5Action)) {
            String[] urlCombine = url.split("@@");
            if (urlCombine.length > 1 && !TextUtils.isEmpty(urlCombine[1])) {
                Intent intent = new Intent(mView.getActivity(), ActivityFee.class);
                String feeUrl = urlCombine[1];
                String orderKey = mView.getBookItemIdString() + index;
                ReadOrder readOrder = orderCache.get(orderKey);
                if (readOrder != null && readOrder.mFeePreInfo != null) {
                    // Passes the auto-buy switch to the fee screen as nextChapterAutoBuy, 1 when
                    // on and 0 when off.
                    feeUrl += "&nextChapterAutoBuy=" + (readOrder.mFeePreInfo.mAutoBuySwitch ? 1 : 0);
                }
                intent.putExtra("feeUrl", feeUrl);
                intent.putExtra("start_from", 1);
                mView.startActivityForResult(intent, 4096);
                Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                if (isViewAttached() && getView() != null) {
                    getView().setFullScreenRead(true);
                }

                if (readOrder != null && readOrder.mFeePreInfo != null) {

                    FeeButton feeButton = findFeeButton(urlCombine[1], index);
                    // The button name decides which click is logged: the batch button or the
                    // recharge-and-buy-this-chapter button; other names log nothing here.
                    if (feeButton != null && "批量购买".equals(feeButton.mName)) {
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_key = mView.getBookItemIdString();
                        data.page_name = mView.getCurrentBookName();
                        data.cli_res_type = "button";
                        data.cli_res_name = "批量购买";
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("type", "inset_page");
                        map.put("see_video", APP.mIsSeeVideo ? "1" : "2");

                        map.put("button_type", feeButton.isLight ? "selected" : "unselected");
                        data.ext = map;
                        Util.clickEvent(data);
                    }

                    if (feeButton != null && "充值购买本章".equals(feeButton.mName)) {
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_key = mView.getBookItemIdString();
                        data.page_name = mView.getCurrentBookName();
                        data.cli_res_type = "button";
                        data.cli_res_name = "单章";
                        ArrayMap<String, String> map = new ArrayMap<>();

                        map.put("is_buy", readOrder.mFeePreInfo.mAutoBuySwitch ? "1" : "2");
                        map.put("type", "inset_page");
                        map.put("buy_type", "recharge");
                        map.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                        RewardVideoStat.addVideoParams(map, "video_book");
                        map.put("button_type", feeButton.isLight ? "selected" : "unselected");

                        data.ext = map;
                        Util.clickEvent(data);
                    }
                }
            }
            return true;
        } else if (url.startsWith(fullH5Action)) {
            String[] urlCombine = url.split("@@");
            if (urlCombine.length > 1 && !TextUtils.isEmpty(urlCombine[1])) {
                // Full page links are routed with request code -1.
                PageRouter.dispatchUrl(true, mView.getActivity(), urlCombine[1], null, -1, true);
                try {
                    String orderKey = mView.getBookItemIdString() + index;
                    ReadOrder readOrder = orderCache.get(orderKey);
                    if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAdInfo != null) {
                        String name = readOrder.mFeePreInfo.mAdInfo.mName;
                        // Logs the activity click only when the target equals the decoded ad
                        // button URL and the button has a name; decoding errors are caught and
                        // only logged.
                        if (!TextUtils.isEmpty(name) && urlCombine[1].equals(URLDecoder.decode(readOrder.mFeePreInfo.mAdInfo.mUrl, "utf-8"))) {
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_key = mView.getBookItemIdString();
                            data.page_name = mView.getCurrentBookName();
                            data.cli_res_type = "inset_page";
                            data.cli_res_name = name;
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("type", "inset_page");
                            data.ext = map;
                            Util.clickEvent(data);
                        }
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
            }
            return true;
        } else if (url.startsWith(videoAdAction)) {
            // Asks the ad plugin to play a reward video for this book; on its reply the current
            // chapter is downloaded again and the view relaid out one second later. Without the ad
            // plugin nothing plays, but the click is still logged.
            final AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
            if (proxy != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("reward_video_action", 100);
                bundle.putString("reward_video_position", "video_book");
                bundle.putString("reward_video_book_id", getCurrentBookId());
                bundle.putString("reward_video_book_name", getBookName());
                bundle.putString("reward_video_chapter_index", String.valueOf(getDisplayChapterIndex()));
                bundle.putBoolean("reward_video_is_read_page", true);

                proxy.transact(bundle, new Callback() {
                    @Override
                    public void onReply(Bundle bundle, Object... objects) {
                        if (isViewAttached()) {
                            BookBrowserFragment fragment = mView;
                            if (fragment.bookController == null) {
                                return;
                            }
                            // Recorded globally so that later logs report see_video as 1.
                            APP.mIsSeeVideo = true;
                            fragment.downloadChapter(fragment.bookController.getCurrentChapterIndex());
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        try {
                                            mView.relayoutBookView();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }
                });
            }
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = mView.getBookItemIdString();
            data.page_name = mView.getCurrentBookName();
            data.cli_res_type = "video";
            data.cli_res_name = "激励视频";
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("type", "inset_page");
            RewardVideoStat.addVideoParams(map, "video_book");
            data.ext = map;
            Util.clickEvent(data);

            return true;
        }

        return false;
    }

    /**
     * Looks only at the first two buttons of the cached order, comparing href with each URL after
     * URL decoding; returns null for a null href, no match, or any decoding error.
     */
    private FeeButton findFeeButton(String href, int index) {
        if (href == null) {
            return null;
        }
        try {
            String orderKey = mView.getBookItemIdString() + index;
            ReadOrder readOrder = orderCache.get(orderKey);

            if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null) {

                if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
                    String href1 = URLDecoder.decode(readOrder.mFeePreInfo.mFeeButtons[0].mUrl, "utf-8");
                    if (href.equals(href1)) {
                        return readOrder.mFeePreInfo.mFeeButtons[0];
                    }
                }
                if (readOrder.mFeePreInfo.mFeeButtons.length >= 2) {
                    String href2 = URLDecoder.decode(readOrder.mFeePreInfo.mFeeButtons[1].mUrl, "utf-8");
                    if (href.equals(href2)) {
                        return readOrder.mFeePreInfo.mFeeButtons[1];
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Assumes an attached view; unlike getCurrentChapterIndex it has no detached fallback.
     * loadVipInfo sends it as the chapter.
     */
    public String getCurrentChapterIndexString() {
        return String.valueOf(getView().getCurrentChapterIndex());
    }

    /**
     * Runs a buy command URL behind a cancellable progress dialog. On code 0 it may first turn on
     * auto-order, then asks OrderFeeDispatcher for the chapter again; the dialog stays until that
     * request ends, and message 91073 or 90072 reports the outcome. Code 50000 opens login, other
     * codes toast msg, and failures just close the dialog.
     */
    private void executeApiCommand(final String url, final int chapterIndex) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnProgressCancelListener() {
            @Override
            public void onCancel(Object object) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object t) {
                switch (event) {
                    case 0:
                        APP.showToast(R.string.read_fee_bug_error);
                        APP.hideProgressDialog();
                        break;
                    case 5:
                        if (t != null && t instanceof String) {
                            try {
                                JSONObject jsonObj = new JSONObject((String) t);
                                int code = jsonObj.optInt("code");
                                String msg = jsonObj.optString("msg");

                                if (code == 0) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            String orderKey = mView.getBookItemIdString() + chapterIndex;
                                            ReadOrder readOrder = orderCache.get(orderKey);
                                            // When auto-buy was left on, auto-order is stored both
                                            // as pending and as the book's setting, and the open
                                            // book item is marked too, before the chapter is
                                            // fetched.
                                            if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAutoBuySwitch) {
                                                AutoOrderManager.getInstance().setPendingAutoOrder(mView.getBookItemId(), true);
                                                AutoOrderManager.setAutoOrder(mView.getBookItemId(), true);
                                                mView.bookController.getBookItem().mAutoOrder = 1;
                                            }
                                            OrderFeeDispatcher.getInstance().requestChapFee(mView.getBookItemId(), chapterIndex, new DownloadCallback() {
                                                @Override
                                                public void onResult(ChapterTask task, boolean success, Object sender) {
                                                    APP.hideProgressDialog();

                                                    if (success) {
                                                        APP.sendMessage(91073, Integer.valueOf(chapterIndex));
                                                    } else {
                                                        APP.sendMessage(90072, mView.getBookItemId(), chapterIndex);
                                                    }
                                                }
                                            }, true);
                                        }
                                    });
                                } else {
                                    if (code == 50000) {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isViewAttached()) {
                                                    LoginHelper.startLoginNoCallback(mView.getActivity());
                                                }
                                            }
                                        });
                                    } else if (!TextUtils.isEmpty(msg)) {
                                        APP.showToast(msg);
                                    }
                                    APP.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        });
        channel.get(URL.appendURLParam(url));
    }

    /**
     * Loads an activity description and shows one of two dialogs: type 68 a coupon dialog claimed
     * through receiveFee with the returned apiUrl, type 65 a recharge gift dialog with up to three
     * gifts and three payment options. Other types show nothing; a non-zero code toasts msg.
     * Parsing runs on the main handler and any exception there is swallowed.
     */
    private void showApiPopDialog(final String url, final int chapterIndex) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.OnProgressCancelListener() {
            @Override
            public void onCancel(Object object) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, final Object t) {
                switch (event) {
                    case 0:
                        APP.hideProgressDialog();
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        if (t != null && t instanceof String) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!isViewAttached()) {
                                            return;
                                        }
                                        JSONObject jsonObj = new JSONObject((String) t);
                                        int code = jsonObj.optInt("code");
                                        String msg = jsonObj.optString("msg");
                                        if (code == 0) {
                                            JSONObject body = jsonObj.optJSONObject("body");
                                            final String apiUrl = body.optString("apiUrl");
                                            JSONObject activityInfo = body.optJSONObject("activityInfo");
                                            final int typeId = activityInfo.optInt("typeId");

                                            final int activityId = activityInfo.optInt("id");
                                            final JSONArray gifts = activityInfo.optJSONArray("gifts");


                                            // Coupon dialog: close cancels it, ok claims the
                                            // coupon and logs the claim with the activity id and
                                            // the first gift's description.
                                            if (typeId == activityTypeCoupon) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mView.getActivity(), R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert2);
                                                View view = View.inflate(mView.getActivity(), R.layout.fee_get_discount_layout, null);
                                                builder.setView(view);
                                                final AlertDialog dialog = builder.create();
                                                view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        receiveFee(URL.appendURLParam(apiUrl), dialog, chapterIndex, typeId);

                                                        EventMapData data = new EventMapData();
                                                        data.page_type = "reading";
                                                        data.page_key = mView.getBookItemIdString();
                                                        data.page_name = mView.getCurrentBookName();
                                                        data.cli_res_type = "receive";
                                                        data.cli_res_id = String.valueOf(activityId);

                                                        if (gifts != null && gifts.length() >= 1) {
                                                            String name = gifts.optJSONObject(0).optString("giftDesc");
                                                            if (!TextUtils.isEmpty(name)) {
                                                                data.cli_res_name = name;
                                                            }
                                                        }
                                                        data.block_type = "window";
                                                        data.block_name = "优惠劵弹窗";
                                                        ArrayMap<String, String> map = new ArrayMap<>();
                                                        map.put("type", "inset_page");
                                                        data.ext = map;
                                                        Util.clickEvent(data);

                                                    }
                                                });

                                                // Only the first gift appears in the coupon dialog;
                                                // without gifts the layout keeps its default texts.
                                                if (gifts != null && gifts.length() >= 1) {
                                                    TextView discountLeftText = (TextView) view.findViewById(R.id.discount_left_text);
                                                    TextView discountRightText = (TextView) view.findViewById(R.id.discount_right_text);
                                                    TextView rightName = (TextView) view.findViewById(R.id.name_right);
                                                    final String giftDesc = gifts.optJSONObject(0).optString("giftDesc");
                                                    final String limitDesc = gifts.optJSONObject(0).optString("limitDesc");
                                                    rightName.setText(giftDesc);
                                                    discountLeftText.setText(giftDesc);
                                                    discountRightText.setText(limitDesc);
                                                }

                                                builder.setView(R.layout.fee_get_discount_layout);
                                                dialog.show();

                                                EventMapData data = new EventMapData();
                                                data.page_type = "reading";
                                                data.page_key = mView.getBookItemIdString();
                                                data.page_name = mView.getCurrentBookName();
                                                data.cli_res_type = "button";
                                                data.cli_res_id = String.valueOf(activityId);
                                                data.cli_res_name = "领劵";

                                                ArrayMap<String, String> map = new ArrayMap<>();
                                                map.put("type", "inset_page");
                                                map.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                                                RewardVideoStat.addVideoParams(map, "video_book");
                                                FeeButton feeButton = findFeeButton(url, chapterIndex);
                                                if (feeButton != null) {
                                                    map.put("button_type", feeButton.isLight ? "selected" : "unselected");
                                                }

                                                data.ext = map;
                                                Util.clickEvent(data);
                                            } else if (typeId == ACTIVITY_TYPE_PAY_GIFT) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mView.getActivity(), R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert2);
                                                View view = View.inflate(mView.getActivity(), R.layout.fee_get_discount_layout2, null);
                                                builder.setView(view);
                                                final AlertDialog dialog = builder.create();
                                                view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.cancel();
                                                    }
                                                });

                                                String discountTitle = activityInfo.optString("subName");
                                                if (!TextUtils.isEmpty(discountTitle)) {
                                                    TextView discountTitleText = (TextView) view.findViewById(R.id.discount_title);

                                                    discountTitleText.setText(discountTitle);
                                                }

                                                String discountContent = activityInfo.optString("name");
                                                if (!TextUtils.isEmpty(discountContent)) {
                                                    TextView discountContentText = (TextView) view.findViewById(R.id.discount_content);

                                                    discountContentText.setText(discountContent);
                                                }

                                                view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Claiming needs a logged-in account; otherwise
                                                        // login opens and the dialog stays open. The request
                                                        // sends rechargeUrl as the last applyPayType call
                                                        // left it.
                                                        if (Account.getInstance().hasAccount() && Account.getInstance().isLogin()) {
                                                            receiveFee(rechargeUrl, dialog, chapterIndex, typeId);

                                                            EventMapData data = new EventMapData();
                                                            data.page_type = "reading";
                                                            data.page_key = mView.getBookItemIdString();
                                                            data.page_name = mView.getCurrentBookName();
                                                            data.cli_res_type = "receive";
                                                            data.cli_res_id = String.valueOf(typeId);
                                                            data.block_type = "window";
                                                            data.block_name = "充值活动弹窗";
                                                            ArrayMap<String, String> map = new ArrayMap<>();
                                                            map.put("type", "inset_page");
                                                            map.put("recharge_type", rechargeShowName);
                                                            data.ext = map;
                                                            Util.clickEvent(data);
                                                        } else {
                                                            LoginHelper.startLoginNoCallback(mView.getActivity());
                                                        }

                                                    }
                                                });

                                                // Gifts fill rows 1 to 3 in order; rows 2 and 3 are
                                                // made visible only when their gift exists.
                                                if (gifts != null) {
                                                    if (gifts.length() >= 1) {
                                                        JSONObject gift = gifts.optJSONObject(0);
                                                        TextView discountLeftText = (TextView) view.findViewById(R.id.discount_left_text1);
                                                        TextView discountRightText = (TextView) view.findViewById(R.id.discount_right_text1);
                                                        discountLeftText.setText(gift.optString("giftDesc"));
                                                        discountRightText.setText(gift.optString("limitDesc"));
                                                    }

                                                    if (gifts.length() >= 2) {
                                                        view.findViewById(R.id.discount_layout2).setVisibility(View.VISIBLE);
                                                        JSONObject gift = gifts.optJSONObject(1);
                                                        TextView discountLeftText = (TextView) view.findViewById(R.id.discount_left_text2);
                                                        TextView discountRightText = (TextView) view.findViewById(R.id.discount_right_text2);
                                                        discountLeftText.setText(gift.optString("giftDesc"));
                                                        discountRightText.setText(gift.optString("limitDesc"));
                                                    }

                                                    if (gifts.length() >= 3) {
                                                        view.findViewById(R.id.discount_layout3).setVisibility(View.VISIBLE);
                                                        JSONObject gift = gifts.optJSONObject(2);
                                                        TextView discountLeftText = (TextView) view.findViewById(R.id.discount_left_text3);
                                                        TextView discountRightText = (TextView) view.findViewById(R.id.discount_right_text3);
                                                        discountLeftText.setText(gift.optString("giftDesc"));
                                                        discountRightText.setText(gift.optString("limitDesc"));
                                                    }
                                                }

                                                // Each payment row selects itself on tap:
                                                // discount_check2 marks the chosen row and sets
                                                // rechargeUrl, and the other two rows get
                                                // discount_check1.
                                                JSONArray rechargeList = body.optJSONArray("rechargeList");
                                                if (rechargeList != null) {
                                                    final TextView activityPayTypeText1 = (TextView) view.findViewById(R.id.pay_type_text1);
                                                    final TextView activityPayTypeText2 = (TextView) view.findViewById(R.id.pay_type_text2);
                                                    final TextView activityPayTypeText3 = (TextView) view.findViewById(R.id.pay_type_text3);
                                                    Drawable select = mView.getResources().getDrawable(R.drawable.discount_check1);
                                                    select.setBounds(0, 0, select.getIntrinsicWidth(), select.getIntrinsicHeight());
                                                    final Drawable checkDrawable = select;
                                                    Drawable select1 = mView.getResources().getDrawable(R.drawable.discount_check2);
                                                    int intrinsicWidth = select1.getIntrinsicWidth();
                                                    int intrinsicHeight = select1.getIntrinsicHeight();
                                                    final Drawable checkDrawable1 = select1;
                                                    checkDrawable1.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

                                                    if (rechargeList.length() >= 1) {
                                                        final JSONObject payType = rechargeList.optJSONObject(0);
                                                        // The first option is preselected when marked
                                                        // selected or when it is the only one; later options
                                                        // only when marked, so with several options and none
                                                        // marked nothing is preselected.
                                                        if (payType.optBoolean("selected") || rechargeList.length() == 1) {
                                                            applyPayType(activityPayTypeText1, checkDrawable1, payType, apiUrl);
                                                        }
                                                        View layoutView = view.findViewById(R.id.pay_type_layout1);
                                                        layoutView.setVisibility(View.VISIBLE);
                                                        layoutView.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                applyPayType(activityPayTypeText1, checkDrawable1, payType, apiUrl);
                                                                activityPayTypeText2.setCompoundDrawables(checkDrawable, null, null, null);
                                                                activityPayTypeText3.setCompoundDrawables(checkDrawable, null, null, null);
                                                            }
                                                        });
                                                        activityPayTypeText1.setText(payType.optString("show_name"));
                                                    } else {
                                                        view.findViewById(R.id.pay_type_all_layout).setVisibility(View.GONE);
                                                    }

                                                    if (rechargeList.length() >= 2) {
                                                        final JSONObject payType = rechargeList.optJSONObject(1);
                                                        if (payType.optBoolean("selected")) {
                                                            applyPayType(activityPayTypeText2, checkDrawable1, payType, apiUrl);
                                                        }
                                                        view.findViewById(R.id.pay_type_layout2).setVisibility(View.VISIBLE);
                                                        view.findViewById(R.id.pay_type_layout2).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                applyPayType(activityPayTypeText2, checkDrawable1, payType, apiUrl);
                                                                activityPayTypeText1.setCompoundDrawables(checkDrawable, null, null, null);
                                                                activityPayTypeText3.setCompoundDrawables(checkDrawable, null, null, null);
                                                            }
                                                        });
                                                        activityPayTypeText2.setText(payType.optString("show_name"));
                                                    } else {
                                                        // With fewer than two options the whole payment area
                                                        // is hidden; a single option was still applied
                                                        // above, so the ok button uses its link.
                                                        view.findViewById(R.id.pay_type_all_layout).setVisibility(View.GONE);
                                                    }

                                                    if (rechargeList.length() >= 3) {
                                                        final JSONObject payType = rechargeList.optJSONObject(2);
                                                        if (payType.optBoolean("selected")) {
                                                            applyPayType(activityPayTypeText3, checkDrawable1, payType, apiUrl);
                                                        }
                                                        view.findViewById(R.id.pay_type_layout3).setVisibility(View.VISIBLE);
                                                        view.findViewById(R.id.pay_type_layout3).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                applyPayType(activityPayTypeText3, checkDrawable1, payType, apiUrl);
                                                                activityPayTypeText1.setCompoundDrawables(checkDrawable, null, null, null);
                                                                activityPayTypeText2.setCompoundDrawables(checkDrawable, null, null, null);
                                                            }
                                                        });
                                                        activityPayTypeText3.setText(payType.optString("show_name"));
                                                    }
                                                }

                                                builder.setView(R.layout.fee_get_discount_layout2);
                                                dialog.show();

                                                EventMapData data = new EventMapData();
                                                data.page_type = "reading";
                                                data.page_key = mView.getBookItemIdString();
                                                data.page_name = mView.getCurrentBookName();
                                                data.cli_res_type = "activity";
                                                data.cli_res_name = "充值活动";
                                                data.cli_res_id = String.valueOf(typeId);
                                                ArrayMap<String, String> map = new ArrayMap<>();
                                                map.put("type", "inset_page");
                                                map.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                                                data.ext = map;
                                                Util.clickEvent(data);

                                            }
                                        } else if (!TextUtils.isEmpty(msg)) {
                                            APP.showToast(msg);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        channel.get(URL.appendURLParam(url));
    }

    /**
     * Checks the given row and rebuilds rechargeUrl from apiUrl plus the option's recharge_key;
     * the "weixin" key also gets that service's app id, and show_name is kept for the claim log.
     */
    private void applyPayType(final TextView payTypeText, Drawable checkDrawable, JSONObject rechargeJson, String apiUrl) {
        payTypeText.setCompoundDrawables(checkDrawable, null, null, null);
        String rechargeKey = rechargeJson.optString("recharge_key");
        rechargeUrl = URL.appendURLParam(apiUrl) + "&rechargeKey=" + rechargeKey;
        rechargeShowName = rechargeJson.optString("show_name");

        if ("weixin".equals(rechargeKey)) {
            rechargeUrl = rechargeUrl + "&weixinId=" + AuthManager.getAppId(APP.getAppContext(), "weixin");
        }
    }

    /**
     * Claims an activity reward behind a cancellable progress dialog. For a pay gift the body's
     * command runs through JavascriptAction, the dialog closes and commandCooldown is set a second
     * later. For a coupon, code 0 waits a second, toasts msg, closes the dialog and refetches the
     * chapter fee; code 50000 opens login. A failed request toasts an error and closes the dialog.
     */
    private void receiveFee(final String url, final AlertDialog dialog, final int chapterIndex, final int activityType) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.read_fee_receiving), new APP.OnProgressCancelListener() {
            @Override
            public void onCancel(Object object) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object t) {
                switch (event) {
                    case 0:
                        APP.showToast(R.string.read_fee_receive_error);
                        APP.hideProgressDialog();
                        dialog.cancel();
                        break;
                    case 5:
                        if (t != null && t instanceof String) {
                            try {
                                final JSONObject jsonObj = new JSONObject((String) t);

                                if (activityType == ACTIVITY_TYPE_PAY_GIFT) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            JSONObject object = jsonObj.optJSONObject("body");
                                            if (object != null) {
                                                String command = object.optString("command");
                                                new JavascriptAction().do_command(command);
                                                dialog.cancel();

                                                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BookBrowserFeePresenter.commandCooldown = true;
                                                    }
                                                }, 1000);
                                            }
                                            APP.hideProgressDialog();
                                        }
                                    });
                                } else if (activityType == activityTypeCoupon) {
                                    final int code = jsonObj.optInt("code");
                                    final String msg = jsonObj.optString("msg");
                                    if (code == 0) {
                                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isViewAttached()) {
                                                    return;
                                                }
                                                APP.hideProgressDialog();

                                                if (!TextUtils.isEmpty(msg)) {
                                                    APP.showToast(msg);
                                                }
                                                dialog.cancel();

                                                OrderFeeDispatcher.getInstance().requestChapFee(mView.getBookItemId(), chapterIndex, new DownloadCallback() {
                                                    @Override
                                                    public void onResult(ChapterTask task, boolean success, Object sender) {
                                                        APP.hideProgressDialog();

                                                        if (success) {
                                                            APP.sendMessage(91073, Integer.valueOf(chapterIndex));
                                                        } else {
                                                            APP.sendMessage(90072, mView.getBookItemId(), chapterIndex);
                                                        }
                                                    }
                                                }, true);
                                            }
                                        }, 1000);
                                    } else {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isViewAttached()) {
                                                    return;
                                                }
                                                APP.hideProgressDialog();

                                                if (code == 50000) {
                                                    LoginHelper.startLoginNoCallback(mView.getActivity());
                                                } else if (!TextUtils.isEmpty(msg)) {
                                                    APP.showToast(msg);
                                                }
                                                dialog.cancel();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        });
        channel.get(url);
    }

    /**
     * Builds the fee page shown after 0-based chapterIndex, with curRead the chapter being read.
     * order_h is used when isVLayout is set without isHLayout, or isHLayout without isVLayout or
     * two-page mode; order_v_h when isHLayout and two-page are both set; otherwise order_730, the
     * only case that sets isBuySingelType. Returns null without a chapter list or on any error.
     */
    public JNIHtmlItem buildOrderHtmlItem(final String bookId, int chapterIndex, final int curRead) {
        // True when the page belongs to the chapter being read, which gates the exposure log and
        // the direct popup check in checkAutoBuy.
        boolean isScrollMode = chapterIndex == curRead ? true : false;
        String orderKey = bookId + (chapterIndex + 1);
        ReadOrder readOrder = orderCache.get(orderKey);
        // Exposure is logged once per chapter, and only for orders that have fee buttons.
        if (isScrollMode && lastFeeChapter != chapterIndex && readOrder != null && readOrder.mFeePreInfo != null
                && readOrder.mFeePreInfo.mFeeButtons != null && readOrder.mFeePreInfo.mFeeButtons.length > 0) {
            lastFeeChapter = chapterIndex;
            exposeOrderButtons(readOrder);
        }
        checkAutoBuy(isScrollMode, readOrder, chapterIndex, curRead);
        boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isHLayout = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isDoubleLayout = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        String template = null;
        int padding = 0;
        float height;

        boolean isBuySingelType = false;
        if (isVLayout && !isHLayout || !isVLayout && isHLayout && !isDoubleLayout) {
            if (TextUtils.isEmpty(orderHTemplate)) {
                orderHTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            }
            template = orderHTemplate;
            // height is the space the preview may fill, in pixels; e.g. a width of 1080 gives 540
            // here.
            height = DeviceInfor.DisplayWidth() * 0.5f;
        } else if (isHLayout && isDoubleLayout) {
            if (TextUtils.isEmpty(orderVhTemplate)) {
                orderVhTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
            }
            template = orderVhTemplate;
            if (isVLayout) {
                height = DeviceInfor.DisplayHeight() * 0.4f;
            } else {
                height = DeviceInfor.DisplayWidth() * 0.8f;
            }
            padding = 30;
        } else {
            if (TextUtils.isEmpty(order730Template)) {
                order730Template = Util.readString(PATH.getCoverDir() + "order_730.xhtml");
                // The reward video is preloaded the first time this template is read.
                RewardVideoPreloader.getInstance().preloadRewardVideo("video_book");
            }
            template = order730Template;
            height = DeviceInfor.DisplayHeight() * 0.450f;
            padding = 20;
            isBuySingelType = true;
        }

        if (TextUtils.isEmpty(orderContentTemplate)) {
            orderContentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String contentTemplate = orderContentTemplate;

        JNIHtmlItem order = new JNIHtmlItem();
        order.htmlPath = "";
        try {
            if (chapterItems == null) {
                chapterItems = mView.bookController.getChapters(false);
            }
            if (chapterItems == null) {
                return null;
            }
            String title = chapterItems.get(chapterIndex).mName;
            if (TextUtils.isEmpty(title)) title = "";

            String html;
            if (useNewRender) {
                if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)) {
                    if (readOrder.mPreReadValue == feePreviewLoadError) {
                        html = "<p class=\"error_hint\" style=\"width:100%;height:" + padding + "%;text-align:center;vertical-align: middle;\"><a href=\"" + feeReloadAction + "\" style=\"color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString(R.string.idea_loading_fail) + "</a></p>";
                        order.htmlData = contentTemplate.replace("chapatername", title).replaceAll("book_content", "").getBytes("utf-8");
                        // The title area gets height minus padding percent of the screen height,
                        // leaving room for the hint; e.g. a screen height of 2340 with padding 20
                        // gives 1053 - 468 = 585.
                        String htmlContent = mView.layoutCore.extractHtmlContentAbove(order, height - DeviceInfor.DisplayHeight() * padding / 100);
                        if (htmlContent != null) {
                            htmlContent = "<h1 class=\"text-title-1\">" + htmlContent + "</h1>";
                            html = template.replaceAll("book_content", htmlContent + html);
                        } else {
                            htmlContent = "<h1 class=\"text-title-1\">" + title + "</h1>";
                            html = template.replaceAll("book_content", htmlContent + html);
                        }
                        // The plugin tip is updated with false here and with true in the other two
                        // branches; updatePluginTip decides what each value sends.
                        updatePluginTip(false);
                    } else {
                        order.htmlData = contentTemplate.replace("chapatername", title).replaceAll("book_content", readOrder.mPreReadValue).getBytes("utf-8");
                        String htmlContent = mView.layoutCore.extractHtmlContentAbove(order, height);
                        if (!TextUtils.isEmpty(htmlContent)) {
                            // The preview is cut to what fits in height, then the first line
                            // becomes the heading and the last line ends in "..."; with nothing
                            // left only the title is shown.
                            html = template.replaceAll("book_content", buildParagraphHtml(htmlContent, true));
                        } else {
                            html = template.replaceAll("book_content", "<h1 class=\"text-title-1\">" + title + "</h1>");
                        }
                        updatePluginTip(true);
                    }
                } else {
                    // No preview yet: the title plus the processing hint, and the hint's share of
                    // the height is kept free as above.
                    html = "<p class=\"error_hint\" style=\"width:100%;height:" + padding + "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString(R.string.dealing_tip) + "</p>";
                    order.htmlData = contentTemplate.replace("chapatername", title).replaceAll("book_content", "").getBytes("utf-8");
                    String htmlContent = mView.layoutCore.extractHtmlContentAbove(order, height - DeviceInfor.DisplayHeight() * padding / 100);
                    if (htmlContent != null) {
                        htmlContent = "<h1 class=\"text-title-1\">" + htmlContent + "</h1>";
                        html = template.replaceAll("book_content", htmlContent + html);
                    } else {
                        htmlContent = "<h1 class=\"text-title-1\">" + title + "</h1>";
                        html = template.replaceAll("book_content", htmlContent + html);
                    }
                    updatePluginTip(true);
                }
                // Buttons, prices and colours are filled last, over the whole page including the
                // preview text.
                html = applyOrderTemplate(html, readOrder, isVLayout, isBuySingelType);
            } else {
                html = applyOrderTemplate(template, readOrder, isVLayout, isBuySingelType)
                        .replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(title).append("</h1>").toString());
            }
            order.htmlData = html.getBytes("utf-8");
            return order;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Builds the watch-a-video-to-unlock page for the 0-based chapter index; only the plain layout
     * without isVLayout, isHLayout or two-page mode gets one, all others get null. Without a
     * usable preview it shows the processing hint and starts loadFeePreview for the next chapter
     * number.
     */
    public JNIHtmlItem buildUnlockVideoItem(String bookId, int sCurChapterIdx, final int curRead) {
        String orderKey = bookId + (sCurChapterIdx + 1);
        ReadOrder readOrder = orderCache.get(orderKey);
        boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isHLayout = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isDoubleLayout = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        if (isVLayout || isHLayout || isDoubleLayout) {
            return null;
        }
        float height = DeviceInfor.DisplayHeight() * 0.5f;

        if (TextUtils.isEmpty(videoLockTemplate)) {
            videoLockTemplate = Util.readString(PATH.getCoverDir() + "video_lock.xhtml");
        }
        String lockTemplate = videoLockTemplate;

        if (TextUtils.isEmpty(orderContentTemplate)) {
            orderContentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String contentTemplate = orderContentTemplate;

        JNIHtmlItem order = new JNIHtmlItem();
        order.htmlPath = "";
        try {
            if (chapterItems == null) {
                chapterItems = mView.bookController.getChapters(false);
            }
            if (chapterItems == null) {
                return null;
            }
            ChapterItem chapterItem = chapterItems.get(sCurChapterIdx);
            String title = chapterItem.mName;
            if (TextUtils.isEmpty(title)) title = "";

            String html;
            if (readOrder != null && !TextUtils.isEmpty(readOrder.mPreReadValue)
                    && !readOrder.mPreReadValue.equals(feePreviewLoadError)) {
                order.htmlData = contentTemplate.replace("chapatername", title).replaceAll("book_content", readOrder.mPreReadValue).getBytes("utf-8");
                String htmlContent = mView.layoutCore.extractHtmlContentAbove(order, height);
                if (!TextUtils.isEmpty(htmlContent)) {
                    html = lockTemplate.replaceAll("book_content", buildParagraphHtml(htmlContent, true));
                } else {
                    html = lockTemplate.replaceAll("book_content", "<h1 class=\"text-title-1\">" + title + "</h1>");
                }
            } else {
                // loading 状态
                String tip = "<p class=\"error_hint\" style=\"width:100%;height:20%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString(R.string.dealing_tip) + "</p>";
                order.htmlData = contentTemplate.replace("chapatername", title).replaceAll("book_content", "").getBytes("utf-8");
                String htmlContent = mView.layoutCore.extractHtmlContentAbove(order, height - DeviceInfor.DisplayHeight() * 20 / 100);
                if (htmlContent != null) {
                    htmlContent = "<h1 class=\"text-title-1\">" + htmlContent + "</h1>";
                    html = lockTemplate.replaceAll("book_content", htmlContent + tip);
                } else {
                    htmlContent = "<h1 class=\"text-title-1\">" + title + "</h1>";
                    html = lockTemplate.replaceAll("book_content", htmlContent + tip);
                }
                updatePluginTip(true);
                // chapterItem.getId() + 1 is sent as cp; the order that comes back is stored under
                // its own chapterId by loadChapterPreRead.
                loadFeePreview(bookId, String.valueOf(chapterItem.getId() + 1));
            }

            // Both counts default to 1 when initUnlockVideo has not set up a helper.
            html = html
                    .replaceAll("__filepath__", PATH.getCoverDir())
                    .replaceAll("__unlock_chapters_num__", String.valueOf(unlockVideoHelper != null ? unlockVideoHelper.getUnlockChaptersNum() : 1))
                    .replaceAll("__watch_video_remind_times__", "再看 " + String.valueOf(unlockVideoHelper != null ? unlockVideoHelper.getRemainNum() : 1) + "次视频，今日可畅读本书");
            // 广告高度按屏幕宽度的 82% 换算成屏幕高度的百分比，内容区再留出 10% 余量
            int displayWidth = DeviceInfor.DisplayWidth();
            int displayHeight = DeviceInfor.DisplayHeight();
            // Example: 1080 x 2340 gives 1080*82/100 = 885, then 88500/2340 = 37 with integer
            // division, so the content gets 100 - 37 - 10 = 53.
            int adActureH = displayWidth * 82 / 100 * 100 / displayHeight;
            int contentActureH = 100 - adActureH - 10;
            LOG.D("UnlockVideo", "展示章节解锁激励视频广告 ： " + adActureH + " ， " + contentActureH + " ，" + displayWidth + " ， " + displayHeight);
            html = html.replaceAll("__ad_high_percent__", String.valueOf(adActureH))
                    .replaceAll("__content_high_percent__", String.valueOf(contentActureH));

            order.htmlData = html.getBytes("utf-8");
            return order;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * Loads related play info for source and shows it through the view's handler; failures are
     * ignored, and results after detaching are dropped.
     */
    public void loadPendantDetail(String source) {
        if (relateLoader == null) {
            relateLoader = new RelateLoader();
        }
        relateLoader.loadRelated(source, new RelateLoader.RelateCallback() {
            @Override
            public void onSuccess(final PlayInfoBean info) {
                if (isViewAttached() && getView().getHandler() != null) {
                    getView().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().showPlayInfo(info);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * A time above 0 is logged as that number, otherwise as 未开启.
     */
    public void logTimingClick(int time) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "timing";
        data.cli_res_name = "定时";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Map<String, String> map = new HashMap<>();
        map.put("time", time > 0 ? String.valueOf(time) : "未开启");
        data.ext = map;
        Util.clickEvent(data);
    }

    public void initCoinCountDown(String bookId, String bookName) {
        showCoinCountDownView(bookId, bookName);
    }

    /**
     * Reads the stored record on the first call and keeps it; the book id text must be a number,
     * since Integer.valueOf parses it, and a missing record is looked up again on each call.
     */
    public boolean hasFreeRecord() {
        if (freeBookRecord == null) {
            String bookId = getView().getBookItemIdString();
            freeBookRecord = FreeBookStore.getInstance().queryById(Integer.valueOf(bookId));
        }
        return freeBookRecord != null;
    }

    public void clearPendant() {
        if (pendant != null) {
            pendant = null;
        }
    }

    public void logTtsQuit(boolean play) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "quit";
        data.cli_res_name = "退出语音朗读";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Map<String, String> map = new HashMap<>();
        map.put("read_listen", play ? "1" : "0");
        data.ext = map;
        Util.clickEvent(data);
    }

    public void logSpeedChange(boolean play, int speed) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "regulator";
        data.cli_res_name = "调节速度";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Map<String, String> map = new HashMap<>();
        map.put("read_listen", play ? "1" : "0");
        map.put("speed", String.valueOf(speed));
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * Always sends the bk event; the bookshelf click event, with the free flag, is added only when
     * mBookSrc is 2.
     */
    public void logBookshelfClick(BookItem item, int chapterId, String tag) {
        String originBookId = String.valueOf(item.mBookID);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bid", originBookId);
        map.put("cid", String.valueOf(chapterId));
        map.put("src", String.valueOf(item.mBookSrc));

        map.put("bookname", item.mName);
        map.put("tg", tag);
        BEvent.event("bk", map);
        if (item.mBookSrc == 2) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "bk";
            data.cli_res_id = originBookId;
            data.cli_res_name = item.mName;
            ArrayMap<String, String> sMap = new ArrayMap<>();
            sMap.put("book_type", "1");
            sMap.put("activity_type", BookShelfManager.getInstance().isFreeBook(originBookId) ? "限免" : "");
            data.ext = sMap;
            Util.clickEvent(data);
        }
    }

    public void logPayClick() {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "pay";
        data.cli_res_name = "购买有声书";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Util.clickEvent(data);
    }

    public void logPlayerClick() {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "player";
        data.cli_res_name = "播放器";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Util.clickEvent(data);
    }

    public void logVoicePackDownload() {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "download_voice";
        data.cli_res_name = "语音包下载";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Util.clickEvent(data);
    }

    public void logVoiceSelect(int type, String voiceId) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = getCurrentBookId();
        data.page_name = getBookName();
        data.cli_res_type = "voice";
        data.cli_res_name = "声音选择";
        data.block_type = "window";
        data.block_name = "tts弹窗";
        Map<String, String> map = new HashMap<>();
        map.put("voice_type", mapVoiceType(type, voiceId));
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * Resets the three per-book relation counters for the current book to 0.
     */
    public void clearBookRelation() {
        TmpBookPrefs.getInstance().putInt("bookRelation_tts" + getCurrentBookId(), 0);
        TmpBookPrefs.getInstance().putInt("bookRelation_player" + getCurrentBookId(), 0);
        TmpBookPrefs.getInstance().putInt("bookRelation_AI" + getCurrentBookId(), 0);
    }


    public void logListenExpose(String pageKey, String pageName, String id) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = pageKey;
        data.page_name = pageName;
        data.cli_res_type = "expose";
        ExposeBlock block = new ExposeBlock();
        block.id = id;
        block.name = "听书";
        block.type = "listen_book";
        block.pos = "";

        data.blocks = new ArrayList<>();
        data.blocks.add(block);
        Util.showEvent(data);
    }

    public void logListenClick(String pageKey, String pageName, String cliResId, String cliResName, String cliResType) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = pageKey;
        data.page_name = pageName;
        data.cli_res_type = cliResType;
        data.cli_res_id = cliResId;
        data.cli_res_name = cliResName;
        data.block_type = "earclub";
        data.block_id = cliResId;
        data.block_name = "听书";
        Util.clickEvent(data);
    }

    /**
     * Returns "0" when detached, so callers still get an id string without touching a missing
     * view.
     */
    public String getCurrentBookId() {
        if (!isViewAttached()) {
            return "0";
        }
        return getView().getBookItemIdString();
    }

    public boolean isUnlockVideoReady() {
        if (unlockVideoHelper == null) {
            return false;
        }
        return unlockVideoHelper.needShowAd();
    }

    /**
     * Does nothing before initUnlockVideo created the helper; a true param_result in the reply
     * downloads the unlocked chapter.
     */
    public void unlockVideoChapter(String position, String bookId, final int chapterIndex) {
        if (unlockVideoHelper == null) {
            return;
        }
        unlockVideoHelper.unlockChapter(position, bookId, chapterIndex, new Callback() {
            @Override
            public void onReply(Bundle bundle, Object... objects) {
                boolean ret = bundle.getBoolean("param_result", false);
                if (ret) {
                    getView().downloadChapter(chapterIndex);
                }
            }
        });
    }

    /**
     * Uses the book id stored by loadPendants, not one passed in.
     */
    public boolean canUnlockVideo(int chapterId, int curRead) {
        if (unlockVideoHelper == null) {
            return false;
        }
        return unlockVideoHelper.needLockChapter(bookId, chapterId, curRead);
    }

    public void setUnlockProgress(int progress) {
        if (unlockVideoHelper != null) {
            unlockVideoHelper.reportChapterLockShown(progress);
        }
    }

    /**
     * Starts a wait only while neither adLoadDone nor buyPopupShown is set; a shown popup sets
     * both, a failure sets adLoadDone only. Calls made during the 800 ms wait are not blocked by
     * these flags.
     */
    private void tryToUnlockBook(final String bookId) {
        if (!TextUtils.isEmpty(bookId) && !adLoadDone && !buyPopupShown) {
            waitForPendant(new LoadCallback() {
                @Override
                public void onSuccess() {
                    buyPopupShown = true;
                    adLoadDone = true;
                }

                @Override
                public void onFail() {
                    adLoadDone = true;
                }
            });
        }
    }

    public void initUnlockVideo(final String token) {
        unlockVideoHelper = new ChapterUnlockHelper(token);
    }

    /**
     * Logs exposure for the first two fee buttons that have a name, and for the activity button
     * when it has one.
     */
    private void exposeOrderButtons(final ReadOrder readOrder) {
        if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null) {

            if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
                FeeButton feeButton0 = readOrder.mFeePreInfo.mFeeButtons[0];
                if (feeButton0 != null && !TextUtils.isEmpty(feeButton0.mName)) {
                    logButtonExpose(feeButton0.mName, feeButton0.isLight, feeButton0.mType);
                }
            }

            if (readOrder.mFeePreInfo.mFeeButtons.length >= 2) {
                FeeButton feeButton1 = readOrder.mFeePreInfo.mFeeButtons[1];
                if (feeButton1 != null && !TextUtils.isEmpty(feeButton1.mName)) {
                    logButtonExpose(feeButton1.mName, feeButton1.isLight, feeButton1.mType);
                }
            }

            FeeButton feeButton2 = readOrder.mFeePreInfo.mAdInfo;
            if (feeButton2 != null && !TextUtils.isEmpty(feeButton2.mName)) {
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = mView.getCurrentBookName();
                data.page_key = mView.getBookItemIdString();
                data.cli_res_type = "expose";
                ExposeBlock block = new ExposeBlock();
                block.id = "";
                block.name = "充值活动";
                block.type = "activity";
                block.pos = "";

                data.blocks = new ArrayList<>();
                data.blocks.add(block);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("type", "inset_page");
                data.ext = map;
                Util.showEvent(data);
            }
        }
    }

    /**
     * The video unlock button also gets reward video parameters and a monitor report with a fresh
     * 32-character id made from a UUID without dashes.
     */
    private void logButtonExpose(String name, boolean isLight, String bid) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mView.getCurrentBookName();
        data.page_key = mView.getBookItemIdString();
        data.cli_res_type = "expose";
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = name;
        block.type = "button";
        block.pos = "";

        data.blocks = new ArrayList<>();
        data.blocks.add(block);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", "inset_page");
        map.put("button_type", isLight ? "selected" : "unselected");
        if ("video_ad_chapter".equals(bid)) {
            RewardVideoStat.addVideoParams(map, "video_book");
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            if (adProxy != null) {
                String random = UUID.randomUUID().toString().replaceAll("-", "");
                adProxy.reportRewardVideoMonitor("1", "video_book", mView.getBookItemIdString(), random, 0L);
            }
        }

        data.ext = map;
        Util.showEvent(data);
    }

    /**
     * Starts the buy popup check for fee pages of the chapter being read, and for the next
     * chapter's page from the second distinct one on. Example: reading 5, a page for 6 raises
     * maxChapterIndex to 6 and retryCount to 1, no check; later reading 6, the page for 7 makes
     * retryCount 2 and tryToUnlockBook runs. Orders without fee buttons never start it.
     */
    private void checkAutoBuy(final boolean isScrollMode, final ReadOrder order, final int chapterIndex, int index) {
        if (isScrollMode || (chapterIndex - 1) == index) {
            if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mFeeButtons != null
                    && order.mFeePreInfo.mFeeButtons.length > 0) {
                if ((chapterIndex - 1) == index) {
                    if (chapterIndex > maxChapterIndex) {
                        maxChapterIndex = chapterIndex;
                        retryCount++;
                    }
                    if (retryCount > 1) {
                        tryToUnlockBook(getCurrentBookId());
                    }
                } else {
                    tryToUnlockBook(getCurrentBookId());
                }
            }
        }
    }

    /**
     * Fetches the order for a chapter number; a response whose Result and Data are both present
     * has Data parsed into a ReadOrder, whose preview text is then loaded. Other events are
     * ignored.
     */
    private void loadFeePreview(final String bookId, final String chapterIndex) {
        String urlStr = URL.appendURLParam(URL.URL_CHAP_FEE_PREVIEW + bookId + "&cp=" + chapterIndex + "&rt=3&save_assets=0");
        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object t) {
                if (event == 5) {
                    try {
                        JSONObject jsonObj = new JSONObject((String) t);
                        final String result = jsonObj.optString("Result");
                        final String value = jsonObj.optString("Data");
                        if (!StringUtils.isNullString(result) && !StringUtils.isNullString(value)) {
                            ReadOrder order = JSON.parseObject(value, ReadOrder.class);
                            if (order != null) {
                                loadChapterPreRead(bookId, order);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ch.get(urlStr);
    }

    /**
     * Downloads the preview text from the order's chapterPreReadUrl, stores it as paragraph HTML
     * in the order, files the order under book id plus chapterId and redraws that chapter.
     * Failures send message 90072 with the book id as int; orders without a URL do nothing.
     */
    public void loadChapterPreRead(final String bookId, final ReadOrder readOrder) {
        if (readOrder != null && readOrder.downloadInfo != null
                && !TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
            String preReadUrl = readOrder.downloadInfo.chapterPreReadUrl;
            HttpChannel channel = new HttpChannel();
            channel.setListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int event, Object t) {
                    switch (event) {
                        case 0:
                            APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
                            break;
                        case 5:
                            if (t != null && t instanceof String && orderCache != null) {
                                readOrder.mPreReadValue = buildParagraphHtml((String) t, false);
                                String key = bookId + readOrder.downloadInfo.chapterId;
                                // Removing before putting replaces any older order under the same
                                // key with this one.
                                orderCache.remove(key);
                                orderCache.put(key, readOrder);
                                if (mView != null) {
                                    mView.reloadChapter(readOrder.downloadInfo.chapterId);
                                }
                            } else {
                                APP.sendMessage(90072, Integer.parseInt(bookId), readOrder.downloadInfo.chapterId);
                            }
                            break;
                    }
                }
            });
            channel.get(preReadUrl);
        }
    }

    /**
     * Turns text lines into HTML, skipping empty lines. With ignoreLast the first kept line
     * becomes the heading and the last line loses its final character to "..."; otherwise every
     * line is a paragraph. Example: "T\nA\nB." gives heading T, paragraph A, paragraph "B...".
     * Empty input returns null.
     */
    private String buildParagraphHtml(String htmlContent, boolean ignoreLast) {
        if (TextUtils.isEmpty(htmlContent)) {
            return null;
        }

        String[] lines = htmlContent.split("\n");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!TextUtils.isEmpty(line)) {

                if (ignoreLast && sb.length() <= 0) {
                    sb.append("<h1 class=\"text-title-1\">");
                    sb.append(line);
                    sb.append("</h1>");
                } else {
                    sb.append("<p class=\"bodytext\">");
                    if (ignoreLast && i == (lines.length - 1)) {
                        sb.append(line.substring(0, line.length() - 1) + "...");
                    } else {
                        sb.append(line);
                    }
                    sb.append("</p>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Fills the fee page placeholders: activity button, recharge row, colours, images and the
     * buttons for payMode. replaceAll reads each placeholder as a regular expression, and each
     * fill changes every occurrence in the page.
     */
    private String applyOrderTemplate(final String template, final ReadOrder readOrder, boolean isVLayout,
                                      boolean isBuySingelType) {
        String priceTxt = "";
        if (Account.getInstance().isLogin()) {
            if (readOrder != null && readOrder.chargingInfo != null && readOrder.chargingInfo.price > 0) {
                // The coin price is price * 100 cut to an int; e.g. 0.5 gives "50" plus the coin
                // word and a space. Logged-out users see no price.
                int price = (int) (readOrder.chargingInfo.price * 100);
                priceTxt = price + APP.getString(R.string.coins) + " ";
            }
        }

        String html = template;
        if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mAdInfo != null
                && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mUrl)
                && !TextUtils.isEmpty(readOrder.mFeePreInfo.mAdInfo.mName)) {


            // The activity button link is type@@url so a tap comes back through handleUrlAction; a
            // light button gets its own style and colour.
            html = html.replaceAll("ad_button_is_show", "block")
                    .replaceAll("ad_button_text", readOrder.mFeePreInfo.mAdInfo.mName)
                    .replaceAll("ad_button_href", readOrder.mFeePreInfo.mAdInfo.mType + "@@" + readOrder.mFeePreInfo.mAdInfo.mUrl);
            if (readOrder.mFeePreInfo.mAdInfo.isLight) {
                html = html.replaceAll("ad_class_button_style", "ad_light_style")
                        .replaceAll("ad_a_color_button", "#FFE8554D");
            } else {
                html = html.replaceAll("ad_class_button_style", "ad_normal_style")
                        .replaceAll("ad_a_color_button", "text80color");
            }
        } else {
            html = template.replaceAll("ad_button_is_show", "none");
        }

        if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mRechargeInfo != null
                && !TextUtils.isEmpty(readOrder.mFeePreInfo.mRechargeInfo.mUrl)
                && !TextUtils.isEmpty(readOrder.mFeePreInfo.mRechargeInfo.mDesc)) {
            html = html.replaceAll("recharge_options_txt", readOrder.mFeePreInfo.mRechargeInfo.mDesc)
                    .replaceAll("icon_more_recharge", "icon_more_recharge.png");
            // At density 1.5 or below the recharge row margins drop to 0em.
            boolean isSmallDensity = APP.getResources().getDisplayMetrics().density <= 1.5;
            html = html.replaceAll("recharge_options_margin_top", isSmallDensity ? "0em" : "2.5em")
                    .replaceAll("recharge_options_margin_bottom", isSmallDensity ? "0em" : "1em");
        } else {
            html = html.replaceAll("recharge_container_is_show", "none");
        }

        // Colours go in as hex text; the textNNcolor placeholders take the font colour with the
        // alpha passed to colorChangeAlpha.
        String usefulBg = "#" + Integer.toHexString(mView.configChanger.getRenderConfig().getBgColor());
        String hexColor = Integer.toHexString(mView.configChanger.getRenderConfig().getFontColor());
        html = html.replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
                .replaceAll("text30color", "#" + Util.colorChangeAlpha(hexColor, "4C"))
                .replaceAll("text50color", "#" + Util.colorChangeAlpha(hexColor, "7F"))
                .replaceAll("text80color", "#" + Util.colorChangeAlpha(hexColor, "CC"))
                .replaceAll("text_color", "#" + hexColor)
                .replaceAll("bg_color", usefulBg);

        if (isVLayout) {
            html = html.replaceAll("order_btn_bg", "order_btn_bg_v.png")
                    .replaceAll("discount.png", "discount_v.png")
                    .replaceAll("bottom_bottom_container_width", "90%");
        } else {
            html = html.replaceAll("order_btn_bg", "order_btn_bg.png")
                    .replaceAll("bottom_bottom_container_width", "85%");
        }

        int payMode2 = payMode;


        // Single buy: one full-book button, with the price when known, and no batch row.
        if (payMode2 == PAY_TYPE_SINGLE_BUY) {
            html = html.replaceAll("bottom_button_container_is_show", "block");
            if (TextUtils.isEmpty(priceTxt)) {
                html = html.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_full_buy));
            } else {
                html = html.replaceAll("top_button_title", priceTxt + APP.getString(R.string.book_pre_read_full_buy));
            }
            html = html.replaceAll("top_button_class", "light_button_style")
                    .replace("tbtc", usefulBg)
                    .replaceAll("more_chap_is_show", "none")
                    .replaceAll("left_right_margin", "28")
                    .replaceAll("pre_price_is_show", "none");
        } else if (payMode2 == batchBuyType) {
            // Only order_730 pages use the server's buttons, prices and balance; other layouts
            // show the generic download and batch texts.
            if (isBuySingelType) {
                if (readOrder != null && readOrder.mFeePreInfo != null && readOrder.mFeePreInfo.mFeeButtons != null) {
                    String price = readOrder.mFeePreInfo.mPrice;
                    if (price != null) {
                        html = html.replaceAll("fee_pre_price", price);
                    }
                    String couponDesc = readOrder.mFeePreInfo.mCouponDesc;
                    if (couponDesc != null) {
                        html = html.replaceAll("pay_by_voucher_tip", couponDesc);
                    } else {
                        html = html.replaceAll("pay_by_voucher_tip", "");
                    }
                    String balance = readOrder.mFeePreInfo.mAmount;
                    if (balance != null) {
                        html = html.replaceAll("fee_pre_balance", balance);
                    }

                    // The template is drawn with the switch on; when it is off the image and the
                    // link swap to their off forms.
                    if (!readOrder.mFeePreInfo.mAutoBuySwitch) {
                        html = html.replaceAll("read_fee_auto_buy2.png", "read_fee_auto_buy1.png");
                        html = html.replaceAll("auto_buy_check_on", "auto_buy_check_off");
                    }
                    html = html.replaceAll("pre_price_is_show", "block");

                    // The first button fills the top slot with its name and its type@@url link; a
                    // light button takes the light style with the background colour as text
                    // colour, others the normal style with the font colour.
                    if (readOrder.mFeePreInfo.mFeeButtons.length >= 1) {
                        html = html.replaceAll("bottom_button_container_is_show", "block");
                        FeeButton feeButton = readOrder.mFeePreInfo.mFeeButtons[0];
                        if (feeButton.isLight) {
                            html = html.replaceAll("top_button_class", "light_button_style")
                                    .replace("tbtc", usefulBg);
                        } else {
                            html = html.replaceAll("top_button_class", "normal_button_style")
                                    .replace("tbtc", "#" + hexColor);
                        }

                        html = html
                                .replaceAll("top_button_title", feeButton.mName)
                                .replaceAll("chapter_order", feeButton.mType + "@@" + feeButton.mUrl);
                    } else {
                        html = html.replaceAll("bottom_button_container_is_show", "none");
                    }

                    if (readOrder.mFeePreInfo.mFeeButtons.length >= 2) {
                        FeeButton feeButton = readOrder.mFeePreInfo.mFeeButtons[1];
                        if (feeButton.isLight) {
                        html = html.replaceAll("bottom_button_class", "light_button_style")
                                .replace("bbtc", usefulBg);
                    } else {
                        html = html.replaceAll("bottom_button_class", "normal_button_style")
                                .replace("bbtc", "#" + hexColor);
                    }
                        html = html.replaceAll("more_chap_is_show", "block")
                                .replaceAll("fee_page_download_more", feeButton.mName)
                                .replaceAll("batch_order", feeButton.mType + "@@" + feeButton.mUrl);
                        // A discount badge appears only when the second button has a description
                        // and a name of at most four characters; otherwise the width placeholder
                        // gets 100em.
                        if (!TextUtils.isEmpty(feeButton.mDesc) && feeButton.mName != null && feeButton.mName.length() <= 4) {
                            html = html.replaceAll("discountIsShow", "block");
                            html = html.replaceAll("discountText", feeButton.mDesc);
                            html = html.replaceAll("bottom2width", "5em");
                        } else {
                            html = html.replaceAll("discountIsShow", "none");
                            html = html.replaceAll("bottom2width", "100em");
                        }
                    } else {
                        html = html.replaceAll("more_chap_is_show", "none");
                    }
                } else {
                    html = html.replaceAll("bottom_button_container_is_show", "none");
                    html = html.replaceAll("pre_price_is_show", "none");
                }
                html = html.replaceAll("left_right_margin", "3");
            } else {
                html = html.replaceAll("pre_price_is_show", "none");
                html = html.replaceAll("bottom_button_container_is_show", "block");
                html = html.replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
                if (TextUtils.isEmpty(priceTxt)) {
                    html = html.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
                } else {
                    html = html.replaceAll("top_button_title", priceTxt + APP.getString(R.string.book_pre_read_buy_chapter));
                }
                html = html.replaceAll("more_chap_is_show", "block")
                        .replaceAll("left_right_margin", "3");
            }
        } else {
            html = html.replaceAll("bottom_button_container_is_show", "none")
                    .replaceAll("left_right_margin", "3")
                    .replaceAll("pre_price_is_show", "none");
        }


        // Non-730 pages show the charging info's discount text when there is one.
        if (!isBuySingelType) {
            if (readOrder != null && readOrder.chargingInfo != null && !TextUtils.isEmpty(readOrder.chargingInfo.discountInfo)) {
                html = html.replaceAll("discountTextIsShow", "block");
                html = html.replaceAll("discountText", readOrder.chargingInfo.discountInfo);
            } else {
                html = html.replaceAll("discountTextIsShow", "none");
            }
        }
        return html;

    }

    /**
     * Returns the cached list at once when present, otherwise loads it. The forwarding listener is
     * built on the first call and keeps that call's listener, so later loads before a result
     * report to that same listener.
     */
    public void loadPendantList(String originBookId, final PendantListLoader.PendantListListener listener) {
        if (pendantList == null) {
            if (pendantListLoader == null) {
                pendantListListener = new PendantListLoader.PendantListListener() {
                    @Override
                    public void onSuccess(PendantListHolder holder) {
                        pendantList = holder;
                        listener.onSuccess(pendantList);
                    }

                    @Override
                    public void onLoadFail() {
                        listener.onLoadFail();
                    }
                };
                pendantListLoader = new PendantListLoader(pendantListListener);
            }
            pendantListLoader.load(originBookId);
        } else {
            listener.onSuccess(pendantList);
        }
    }

    /**
     * A cached bean is applied directly on the calling thread; a fresh result or failure is
     * applied on the UI thread. The listener and loader are built once.
     */
    public void loadVipInfo() {
        if (vipBean == null) {
            if (vipLoader == null) {
                vipListener = new BookReadLoader.ReadListener() {
                    @Override
                    public void onSuccess(final VipBean bean) {
                        vipBean = bean;
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyVipBean(vipBean);
                            }
                        });
                    }

                    @Override
                    public void onLoadFail() {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyVipBean(null);
                            }
                        });
                    }
                };
                vipLoader = new BookReadLoader(vipListener);
            }
            vipLoader.loadBook(getCurrentBookId(), getCurrentChapterIndexString());
        } else {
            applyVipBean(vipBean);
        }
    }

    /**
     * Decides whether to ask the server for the free status. A time-free record older than one day
     * (86,400,000 ms) or without a time is queried; otherwise the view refreshes at once. A record
     * with no time, or older than the second threshold, is queried as well. Example: no record
     * gives updateTime 0, so refreshView runs and one query starts.
     */
    public void checkFreeBookStatus(int bookId) {
        if (getView() == null) {
            return;
        }
        if (bookId == 0) {
            return;
        }

        boolean isFreeBook = false;
        boolean isAsset = false;
        boolean isTimeFree = false;
        long updateTime = 0;
        if (freeBookRecord != null) {
            updateTime = freeBookRecord.time;
            isFreeBook = freeBookRecord.isFreeBook();
            isAsset = freeBookRecord.isAsset();
            isTimeFree = freeBookRecord.isTimeFree();
        }

        long timeGap = System.currentTimeMillis() - updateTime;
        if (isTimeFree && (updateTime == 0 || timeGap > 24 * 60 * 60 * 1000)) {
            queryFreeStatus(bookId, isFreeBook, isAsset, isTimeFree);
        } else {
            refreshView();
        }

        if (updateTime == 0 || timeGap > 1471228928L) {
            queryFreeStatus(bookId, isFreeBook, isAsset, isTimeFree);
        }
    }

    /**
     * Tells the countdown plugin about a page turn, passing auto scroll, listening, page effect
     * and screen direction state.
     */
    public void notifyPageChange() {
        if (getView() == null || coinCountDownView == null) {
            return;
        }

        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;

        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "command_page_change_without_ad_dialog");
        bundle.putBoolean("param_is_auto_scrolling", getView().layoutCore.mIsAutoScrolling);
        bundle.putBoolean("param_is_playing_tts", getView().isPageControllerActive());
        bundle.putInt("param_book_effect_mode", mode);
        bundle.putInt("screen_duration", ConfigMgr.getInstance().getReadConfig().mScreenDirection);
        coinCountDownView.transact(bundle, null);
    }

    /**
     * Posted to the UI thread so it can follow background results; nothing happens once the view
     * is detached.
     */
    private void refreshView() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                getView().applyOrientationChange();
            }
        });
    }

    /**
     * Asks the server for the book's free flags with signed parameters; code 0 with a body saves
     * the server values, any other answer saves the values passed in. Other events and JSON errors
     * save nothing.
     */
    private void queryFreeStatus(final int bookId, final boolean isFreeBook, final boolean isAsset, final boolean isTimeFree) {
        Map<String, String> params = new ArrayMap<>();
        params.put("bookId", "" + bookId);
        params.put("p2", AdUtil.getUrlParams("p2"));
        BaseLoginTask.signParams(params);
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int type, Object t) {
                if (type == 5) {
                    try {
                        JSONObject object = new JSONObject((String) t);
                        int code = object.optInt("code");
                        if (code == 0) {
                            JSONObject obj = object.optJSONObject("body");
                            if (obj != null) {
                                boolean isExisted = obj.optBoolean("isExist");
                                boolean isAssetNow = obj.optBoolean("isAsset");
                                boolean isTimeFreeNow = obj.optBoolean("isTimeFree");
                                applyFreeBookStatus(BookBrowserFeePresenter.this, isExisted, true, isAssetNow, isTimeFreeNow);
                            } else {
                                applyFreeBookStatus(BookBrowserFeePresenter.this, isFreeBook, false, isAsset, isTimeFree);
                            }
                        } else {
                            applyFreeBookStatus(BookBrowserFeePresenter.this, isFreeBook, false, isAsset, isTimeFree);
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
        });

        String url = URL.appendURLParam(URL.URL_BOOK_FREE_STATUS + Util.getUrledParamStr(params) + "&resourceType=1");
        channel.get(url);
    }

    public static void applyFreeBookStatus(BookBrowserFeePresenter presenter, boolean isFreeBook, boolean asset, boolean isAsset, boolean isTimeFree) {
        presenter.saveFreeBookStatus(isFreeBook, asset, isAsset, isTimeFree);
    }

    /**
     * Stores the flags inverted, true as 0 and false as 1. The new record replaces freeBookRecord
     * at once; the database write runs on a worker thread, as an insert when there was no record
     * before and an update otherwise.
     */
    private void saveFreeBookStatus(boolean isFreeBook, boolean asset, boolean isAsset, boolean isTimeFree) {
        if (freeRecordSaving) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }

        if (getView().bookController == null) {
            return;
        }

        if (getView().bookController.getBookItem() == null) {
            return;
        }

        freeRecordSaving = true;
        int bookId = getView().bookController.getBookItem().mBookID;
        FreeBookDbBean bean = new FreeBookDbBean();
        bean.bookId = bookId;
        bean.isFreeBook = isFreeBook ? 0 : 1;
        bean.isAsset = isAsset ? 0 : 1;
        bean.isTimeFree = isTimeFree ? 0 : 1;
        bean.time = System.currentTimeMillis();

        final boolean create = freeBookRecord == null;
        this.freeBookRecord = bean;
        PluginRely.submitTaskOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if (create) {
                    FreeBookStore store = FreeBookStore.getInstance();
                    store.insert(freeBookRecord);
                } else {
                    FreeBookStore store = FreeBookStore.getInstance();
                    store.update(freeBookRecord);
                }

            }
        });
        refreshView();
    }

    /**
     * chapter is 1-based; the fragment jumps to chapter - 1.
     */
    public void openChapter(int chapter, boolean forced) {
        if (!isViewAttached()) {
            return;
        }

        BookBrowserFragment fragment = getView();
        fragment.jumpToChapter(fragment.getBookItemId(), chapter - 1, forced, null);
    }

    /**
     * SVIP data wins when its vBuy is 1; otherwise a plain vBuy of 1 refreshes the layout; in
     * every other case, including a null bean, buyChapter(0) runs.
     */
    public void applyVipBean(VipBean bean) {
        if (getView() == null) {
            return;
        }
        if (bean == null) {
            getView().buyChapter(0);
            return;
        }
        if (bean.svip != null && bean.svip.vBuy == 1) {
            getView().refreshLayoutOnUiThread(true, bean.svip.isVipUser, bean.svip.isVipBook);
        } else {
            if (bean.vBuy == 1) {
                getView().refreshLayoutOnUiThread(false, bean.isVipUser, bean.isVipBook);
            } else {
                getView().buyChapter(0);
            }
        }
    }

    /**
     * Loads the audio album's chapters, cache first then network. With isOpen and a chapter as
     * first item it plays that chapter and sets the playlist; otherwise the playlist is replaced
     * only when the player is already on this book.
     */
    public void playChapter(final PlayInfoBean bean, final boolean isOpen) {
        final int bookId = Integer.parseInt(bean.bookId);

        AlbumRepository.loadChapters(26, bookId, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onError(Exception e) {
                PluginRely.showToast("加载失败，请稍后再试");
            }

            @Override
            public void onFinish(int index, int chapterLength, String bookName, List data) {
                if (!isViewAttached()) {
                    return;
                }

                if (data == null || data.isEmpty()) {
                    return;
                }
                Object itemData = data.get(0);
                if (isOpen && (itemData instanceof ChapterBean)) {
                    ChapterBean item = (ChapterBean) itemData;
                    PluginRely.play(item.mBookId, item.mBookName, item.mChapterId, item.mChapterName, item.mType);
                    PluginRely.setPlaylist(data, bean.source);
                } else {
                    Bundle bundle = PluginRely.getCurPlayTaskerClub();
                    if (bundle != null && bundle.getInt("mBookId") == bookId) {
                        PluginRely.setPlaylist(data, bean.source);
                    }
                }
            }
        }, HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType());
    }

    /**
     * Adds the coin countdown plugin view once, at the end of the right-top row, only in free mode
     * with the top info bar and welfare shown and outside special modes. The callback answers the
     * plugin: command_onopenhalftaskh5 uploads reading time, command_isplaying returns whether
     * speech is playing.
     */
    public void showCoinCountDownView(String bookId, String bookName) {
        if (getView().isSpecialMode() || !PluginRely.isCurrentFreeMode() || !ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar) {
            return;
        }
        if (!FreeControl.getInstance().isShowWelfare()) {
            return;
        }
        if (coinCountDownView instanceof View && ((View) coinCountDownView).getParent() != null) {
            return;
        }
        ViewGroup layout = ensureRightTopLayout();

        if (layout == null) {
            return;
        }

        if (!isViewAttached()) {
            return;
        }
        coinProxy = ProxyFactory.createProxy(BookBrowserProxy.class);
        if (coinProxy == null) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("param_book_id", bookId);
        arguments.putString("param_book_name", bookName);

        BackCallable callback = new BackCallable() {
            @Override
            public Bundle onReply(Bundle map, final Object... data) {
                if (map != null) {
                    String cmd = map.getString("transact_command");
                    if (TextUtils.equals(cmd, "command_onopenhalftaskh5")) {
                        ReadTimeTracker tracker = null;
                        if (getView() != null) {
                            tracker = getView().getReadTimeTracker();
                        }
                        if (tracker != null) {
                            tracker.upload(false, false);
                        }
                    } else if (TextUtils.equals(cmd, "command_isplaying")) {
                        boolean playing = getView() != null && getView().isTtsPlaying();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("param_boolean", playing);
                        return bundle;
                    }
                }
                return null;
            }

            @Override
            public Object onReplyObject(Bundle bundle, Object... objects) {
                return null;
            }
        };
        IPluginView countDownView = coinProxy.getCoinCountDownView(getView().getContext(), getView().getHandler(), arguments, callback);
        if (countDownView instanceof View) {
            layout.addView((View) countDownView);
            coinCountDownView = countDownView;
            // Only the type reaches ReadAwardHelper; sendPluginMessage does not use its value.
            sendPluginMessage(5, bookId);
        }
    }

    /**
     * What the dialog on leaving the book offers: the book's own page.
     */
    public static class QuitInfo {
        public int id;
        public String tag;
        public String url;
        public String title;
        public int imageRes;
    }

    public QuitInfo quitInfo;
    public boolean pageLoaded;
    public boolean state;
    public int viewState;
    public String voiceCode;

    /**
     * The book bookId is open: the leave dialog will offer its page.
     */
    public void openBook(String bookId) {
        QuitInfo info = new QuitInfo();
        try {
            // A non-numeric book id is stored as 0, while the URL keeps the text as given.
            info.id = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            info.id = 0;
        }
        info.tag = "book";
        info.url = URL.URL_BOOK_DETAIL + "&bid=" + bookId;
        info.title = getBookName();
        quitInfo = info;
    }

    public QuitInfo getQuitInfo() {
        return quitInfo;
    }

    /**
     * false: the book-end recommendation is not shown yet, so it is loaded now (the view builds
     * it and reports it shown); true: it is shown.
     */
    public void setPageLoaded(boolean loaded) {
        pageLoaded = loaded;
        if (!loaded) {
            loadReadRecommend(false);
        }
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /** The reading view's mode (3 is listening) and the voice it reads with. */
    public void setViewState(int viewState, String voiceCode) {
        this.viewState = viewState;
        this.voiceCode = voiceCode;
    }

    /** Auto reading started: the floating message makes way for it. */
    public void onStartAutoRead() {
        removeMessageView();
    }

    /** The fee state of the book changed: the fee pages kept so far are built anew. */
    public void onFeeInfoUpdated() {
        orderCache.clear();
    }

    /** Listening along failed to load the same chapter more than three times. */
    public void onRetryExceeded() {
        if (isViewAttached()) {
            APP.showToast(R.string.chapter_page_load_error);
        }
    }

    /** The audio panel under the page is closed. */
    public void closeAudioPanel() {
        if (isViewAttached() && BookBrowserFragment.getAudioLayout(getView()) != null) {
            BookBrowserFragment.getAudioLayout(getView()).setVisibility(View.GONE);
        }
    }

    /** The speech plugin is ready: the reader starts reading aloud. */
    public void startTts() {
        if (isViewAttached()) {
            getView().openTtsPage();
        }
    }

    /** The whole book was bought while listening: every fee page of the book is laid out anew. */
    public void onWholeBookOrdered() {
        onFeeInfoUpdated();
        if (isViewAttached()) {
            getView().reloadChapter(-2);
        }
    }

    /** Listening along ended: the reader leaves that mode and the audio panel closes. */
    public void onTwsExited() {
        if (isViewAttached()) {
            getView().mIsListenReading = false;
        }
        closeAudioPanel();
    }

    /**
     * The banner ad under the page for resourceId. No ad service is reachable in this build, so
     * the request ends at once without an ad.
     */
    public void requestBottomAd(int resourceId) {
        adShown = false;
        adLoadDone = true;
    }

    /**
     * Messages reach the plugin only while the countdown view has a parent.
     */
    public void sendPluginMessage(int type, Object value) {
        if (coinCountDownView instanceof View && ((View) coinCountDownView).getParent() != null) {
            ReadAwardHelper.onAction(coinCountDownView, type);
        }
    }

    /**
     * True only when text, desc and url are all non-empty.
     */
    public boolean hasPendantExtra() {
        return pendantExtra != null
                && !TextUtils.isEmpty(pendantExtra.text)
                && !TextUtils.isEmpty(pendantExtra.desc)
                && !TextUtils.isEmpty(pendantExtra.url);
    }

    public boolean isInCoverPage() {
        return isViewAttached() && getView().isInCover();
    }

    /**
     * Cancels the pending pendant reload so the timer does not run after the presenter, then
     * removes the message and countdown views and releases the unlock helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeMessageView();
        if (refreshTask != null) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(refreshTask);
            refreshTask = null;
        }

        if (coinCountDownView instanceof View && ((View) coinCountDownView).getParent() != null) {
            final ViewGroup parent = (ViewGroup) ((View) coinCountDownView).getParent();
            parent.removeView((View) coinCountDownView);
        }
        sendPluginMessage(7, null);
        if (unlockVideoHelper != null) {
            unlockVideoHelper.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (coinCountDownView != null) {
            coinCountDownView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BookBrowserFragment view = getView();
        if (view == null) {
            return;
        }
        // If the top info bar was turned off meanwhile, the countdown view is taken out after
        // message 4; otherwise message 2 is sent.
        if (coinCountDownView instanceof View && ((View) coinCountDownView).getParent() != null) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar) {
                sendPluginMessage(4, null);
                ((ViewGroup) ((View) coinCountDownView).getParent()).removeView((View) coinCountDownView);
                sendPluginMessage(7, null);
            } else {
                sendPluginMessage(2, null);
            }
            if (coinCountDownView != null) {
                coinCountDownView.onResume();
            }
        }

        // When RenderTask is running or view.twsManager reports its player loading, a chapter with
        // fee status 1 is downloaded again at the current index minus one.
        boolean isDownloadingChapter = RenderTask.isRunning() || (view.twsManager != null && view.twsManager.isPlayerLoading());
        if (isDownloadingChapter && getCurrentFeeStatus() == 1) {
            view.downloadChapter(getCurrentChapterIndex() - 1);
        }

        if (view.twsManager != null) {
            view.twsManager.releaseOrderListenerPublic();
        }

        // 处理信息浮层
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar) {
            removeMessageView();
        } else {
            // A pending message is replayed with animation, and a refresh asked for by a tap
            // reloads the messages.
            if (pendingPendantShow) {
                performAnim = true;
                checkPendantShow();
            }
            if (needsRefresh && !TextUtils.isEmpty(bookId)) {
                loadPendants(bookId);
            }
        }
    }

    /**
     * true clears a tip set earlier and sends message 2; false sets it with message 3 only when
     * offline (-1) and the read award timer is running. Both need the countdown view to be shown.
     */
    public void updatePluginTip(boolean visible) {
        if (coinCountDownView instanceof View && ((View) coinCountDownView).getParent() != null) {
            if (visible) {
                if (tipShown) {
                    tipShown = false;
                    sendPluginMessage(2, null);
                }
            } else {
                if (Device.getNetType() == -1 && ReadAwardHelper.isTimerRunning()) {
                    tipShown = true;
                    sendPluginMessage(3, null);
                }
            }
        }
    }
}
