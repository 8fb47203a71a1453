package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.format.Time;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;

import app.magazine.PageAdListener;
import analytics.AnalyticsTracker;
import zalverel.book.BookController;
import zalverel.wonderfulnotes.ChapterMenuController;
import zalverel.chapterdraw.ChapterRecController;
import zalverel.feature.FeatureSwitch;
import zalverel.serializedepub.DrmTokenTask;
import zalverel.serializedepub.OrderFeeDispatcher;
import zalverel.gift.GiftManager;
import zalverel.idea.IdeaDialog;
import zalverel.idea.IdeaManager;
import zalverel.knowledge.KnowledgeManager;
import zalverel.overlay.ReadOverlay;
import app.popup.WindowManager2;
import app.maintab.recommend.BookBrowserFeePresenter;
import zalverel.tts.TtsPlaybackController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Reading screen fragment. Besides the UI, it answers layout-core callbacks for chapter keywords
 * and DRM tokens, and routes every activity result for the reader.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserFeePresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, PageAdListener, JNIChapterGraphKeywordCallback {

    public int adPosition = 0;
    public static final long ONE_MINUTE_MILLIS = 60000L;
    public String bookId;
    public String bookPath;
    public String bookDetailData;

    public String adId;
    public String adReadStartKey = "ad_read_start";

    public Activity_BookBrowser_TXT activity;

    public WindowCustomBackgroundTheme backgroundThemeWindow;

    public int pendingPageIndex = -1;
    public int lastDrawnPage = Integer.MIN_VALUE;

    public Rect pageRect;

    public boolean isOpeningBook;
    public boolean isAutoFlip = true;
    public boolean autoSwitch = false;
    public int chapterIndex = -1;
    public boolean destroyed;
    public boolean isDownloading;
    public boolean lannoRiaInserted = false;
    public AbsWindow currentWindow3;
    public boolean adShowing2;


    public IAdView adView;


    public Time time = new Time();
    public int pendingChapterIndex;
    public boolean needsReload;
    public boolean batchOrdering;
    public boolean audioShown;

    public AdFrameLayout adLayout;
    public IdeaDialog actionHelper;

    public TtsPlaybackController ttsController;
    public ChapterMenuController chapterController;
    public ChapterRecController adProvider;

    public KnowledgeFloatView knowledgeView;

    public TWSManager twsManager;

    public LayoutCore layoutCore;
    public BookView bookView;
    public BookController bookController;
    public ReadOverlay readOverlay;

    public boolean autoScrollPaused;
    public boolean isVerticalLayout;

    /**
     * Holds the fragment weakly so a pending IdeaManager callback does not keep a closed reader
     * alive. The config is re-applied only when the returned ids include this book's id.
     */
    public static class ConfigChangeCallbackHolder implements IdeaManager.IdeaIdsCallback {
        public WeakReference<BookBrowserFragment> ref;

        public ConfigChangeCallbackHolder(BookBrowserFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void onResult(boolean success, ArrayList<Integer> ids) {
            if (ref != null && ref.get() != null) {
                if (ref.get().layoutCore != null && ids.contains(BookBrowserFragment.getBookIdOf(ref.get()))) {
                    ref.get().layoutCore.applyConfigChange();
                }
            }
        }
    }

    public class ExtraKeys {
        public static final String DATA = "data";
        public static final String CALLBACK = "callback";
        public static final String BEFORE_CLOSE = "before_close";
        public static final String LOCATION = "location";
    }

    @Override
    public List<String> loadChapterGraphKeyword(int chapterIndex) {
        if (!KnowledgeManager.getInstance().isUserSwitchOn()){
            return null;
        }
        List<String> keywordList = null;
        if (bookController != null && bookController.getBookItem() != null && bookController.getBookItem().mBookID > 0 && chapterIndex >= 0) {
            keywordList = KnowledgeManager.getInstance().loadEntities("" + bookController.getBookItem().mBookID, chapterIndex, bookController.getPageIndex());
        }
        return keywordList;
    }

    @Override
    public byte[] loadToken(int bookId, int chapterIndex) {
        final StringBuilder bookKey = new StringBuilder();
        byte[] result = DrmTokenTask.getDrmTokenBytes(bookId, chapterIndex, bookKey);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPendingBookKey(BookBrowserFragment.this, bookKey.toString());
            }
        });
        return result;
    }

    /**
     * Same as openPurchasePage with packAccept false.
     */
    public void buyChapter(int popType) {
        openPurchasePage(popType, false);
    }

    public void openPurchasePage(int popType, final boolean packAccept) {
        int type = Device.getNetType();
        // A net type of -1 is treated as offline; nothing is launched or logged.
        if (type == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);

        int bookID = this.layoutCore.getBookProperty().getBookId();
        int chapterID;
        String feeURL = null;

        if (!isSpecialBookType()) {
            // The scan starts one past the chapter of the current position. For example, if the
            // position is in chapter 4, the scan starts at 5. If chapter 5 is missing, the URL
            // carries cid=6.
            chapterID = core.getPositionChapIndex(this.layoutCore.getPosition()) + 1;
            String chapDir = PATH.getChapDir();
            File dir = new File(chapDir);
            // Aborts before building any intent when the chapter directory is absent.
            if (!dir.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }

            // advance to the first missing chapter that is not on disk yet
            while (bookController.getPageIndex() > chapterID) {
                String path = PATH.getChapPathName(bookID, chapterID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + chapterID);
                if (this.layoutCore.isMissingChap(chapterID) && !new File(path).exists()) {
                    break;
                }
                chapterID++;
            }

            feeURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (chapterID + 1) + "&pk=client_bkOrder&pca=ReadMenu" + "&vBuy=" + popType;
        } else {
            // Special book types skip the disk scan and use the current chapter plus one.
            // batchOrdering is set, and packAccept only picks the pay key.
            chapterID = bookController.getCurrentChapterIndex() + 1;
            batchOrdering = true;
            String payKey = packAccept ? "client_downchapter" : "client_bkOrder";
            feeURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + chapterID + "&pk=" + payKey + "&pca=ReadMenu" + "&vBuy=" + popType;
        }
        WindowManager2.getInstance().setHtmlCallback(mUrlCallback);
        intent.putExtra("feeUrl", feeURL);
        // The result arrives in onActivityResult under request code 4096.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);

        // Logged only after the fee screen was actually launched; the early returns skip it.
        Map<String, String> par = new ArrayMap<>();
        par.put("page_type", "reading");
        par.put("page_key", bookId);
        par.put("cli_res_type", "buy");
        BEvent.clickEvent(par, true, null);
    }

    public void onTouchOrigin() {
        if (bookController != null) {
            bookController.onTouch(0.0F, 0.0F);
        }
    }

    public boolean shouldShowReadRecommend() {
        // Shown at most once per calendar day, and only while a book is opening. A stored value of
        // 0 means it was never shown.
        if (!isOpeningBook) {
            return false;
        }
        long lastShowDate = SPHelper.getInstance().getLong("SP_LAST_SHOW_READ_RECOMMEND_TASK_DATE", 0L);
        return !DATE.isSameDayOfMillis(System.currentTimeMillis(), lastShowDate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8451: {
                layoutCore.onStopAutoScroll();
                // -1 is Activity.RESULT_OK.
                if (-1 == resultCode) {
                    checkAccountChange();
                }
                // In auto-switch mode, success posts message 413 and leaves the flags set. Any
                // other result clears the flags and closes the reader, unless a special-type book
                // is still opening.
                if (autoSwitch) {
                    if (-1 == resultCode) {
                        getHandler().sendEmptyMessage(413);
                    } else {
                        autoSwitch = false;
                        chapterIndex = -1;
                        if (!isSpecialBookType() || !isOpeningBook) {
                            finish();
                        }
                    }
                    return;
                }
                if (twsManager != null) {
                    twsManager.onRetryChapter(-1 == resultCode);
                }
                break;
            }
            case 4096: {
                hideProgressDialog();
                // Result codes other than -1 and 0 do nothing here but still reach the reset
                // below.
                switch (resultCode) {
                    case -1: {
                        boolean needUpdate = data != null && data.getBooleanExtra("downloadWholeBook", false);
                        if (needUpdate) {
                            requestChapterPackDownload();
                        }

                        if (autoSwitch) {
                            //是否更新书籍详情
                            if (!isSpecialBookType()) {
                                PluginRely.mRefreshBookDetail = true;
                            }
                        }
                        // Must run before autoSwitch and chapterIndex are reset further down,
                        // since it reads both.
                        tryStartSerializedEpubOrder(autoSwitch, chapterIndex);

                        if (data != null && data.getBooleanExtra("from_login", false)) {
                            buyChapter(0);
                        }
                        if (chapterController != null) {
                            OrderFeeDispatcher.getInstance()
                                    .dispatchFee(getBookId4(), getProgressListener());
                        }

                        break;
                    }
                    case 0: {
                        if (twsManager != null) {
                            twsManager.onChapterDownloadCancelled(getCurrentChapterIndex());
                        }
                        layoutCore.onStopAutoScroll();
                        // destroyed is cleared so message 627 is sent only once per such cancel.
                        if (destroyed && isAutoFlip) {
                            getHandler().sendEmptyMessage(627);
                            destroyed = false;
                        }
                        ttsController.stopTtsWithReason(BID.TTSStopBy.fee, true);

                        if (mControl.isShowing(900000004)) {
                            mControl.dissmiss(900000004);
                        }
                        if (autoSwitch) {
                            autoSwitch = false;
                            chapterIndex = -1;
                            if (!isSpecialBookType() || !isOpeningBook) {
                                finish();
                            }
                            return;
                        }
                        if (!isOpeningBook) {
                            finish();
                        }
                        break;
                    }
                }
                // Reset after any non-returning result, so the next purchase starts with
                // autoSwitch off, no chapter and auto-flip on.
                autoSwitch = false;
                chapterIndex = -1;
                isAutoFlip = true;
                break;
            }
            case 8457: {
                if (-1 == resultCode && data != null && data.getStringExtra("gift") != null) {
                    try {
                        String giftJson = data.getStringExtra("gift");
                        JSONObject object = new JSONObject(giftJson);
                        GiftManager.ReceivedGift gift = new GiftManager.ReceivedGift();
                        // Missing keys give 0 or an empty string through optInt/optString. A JSON
                        // parse failure leaves the gift unapplied.
                        gift.giftId = object.optInt("gift_id");
                        gift.image = object.optString("image");
                        gift.userName = object.optString("user_name");
                        gift.userNick = object.optString("user_nick");
                        gift.commentStyle = object.optInt("comment_style");
                        gift.defaultComment = object.optString("default_comment");
                        gift.giftName = object.optString("gift_name");
                        gift.arc = object.optInt("arc");
                        applyChapterCallback(gift);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 9: {
                applyReadConfig();
                setupTouchListeners();

                if (backgroundThemeWindow != null) {
                    backgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont shield = (WindowReadFont) mControl.getWindow(900000001);
                    if (shield != null) {
                        shield.changeThemeSelected(backgroundThemeWindow.getCustomSummary());
                    }
                }
                refreshIdeaPanel();
                break;
            }
            case 28672: {
                if (-1 == resultCode) {
                    // The idea dialog is checked through its Dialog view. submit2 runs only while
                    // it is showing and already marked submitted.
                    Dialog dialog = actionHelper;
                    if (dialog != null && dialog.isShowing()) {
                        if (actionHelper.submitted) {
                            actionHelper.submit2();
                        }
                    }
                    checkAccountChange();
                }
                break;
            }
            case 36866: {
                if (-1 == resultCode) {
                    requestUpdateNotify();
                }
                break;
            }
            case 37683: {
                // Both returns here also skip the common tail at the end of the method.
                if (adProvider == null) {
                    return;
                }
                ChapterRec.LocalBookRecommendBean recommendBean = adProvider.recommendBean;
                if (recommendBean == null || recommendBean.getChapterInterval() <= 0
                        || adProvider.recommendBean.getBooks() == null
                        || adProvider.recommendBean.getBooks().size() == 0) {
                    return;
                }
                int bookIndex = ChapterRecController.pendingBookIndex;
                // The static pending index is cleared before use, so a selection is applied at
                // most once.
                ChapterRecController.pendingBookIndex = -1;
                if (bookIndex >= 0) {
                    ChapterRec.LocalBookRecommendBean.BooksBean bean = ChapterRecController.findBook(bookIndex, adProvider.recommendBean);
                    if (bean != null) {
                        boolean inShelf;
                        // With a related book id, either id being on the shelf counts as in shelf.
                        if (bean.getRelationBookId() > 0) {
                            inShelf = DBAdapter.getInstance().queryBookIDIsExist(bean.getId())
                                    || DBAdapter.getInstance().queryBookIDIsExist(bean.getRelationBookId());
                        } else {
                            inShelf = DBAdapter.getInstance().queryBookIDIsExist(bean.getId());
                        }
                        // No change in shelf state means no chapter patch reload and no page
                        // refresh.
                        if (bean.isAddShelf() == inShelf) {
                            return;
                        }
                        bean.setAddShelf(inShelf);
                        if (layoutCore != null) {
                            layoutCore.reloadChapterPatchItem(false);
                            scheduleRefreshPage();
                        }
                    }
                }
                break;
            }
            case 17:
            case 18: {
                applyReadConfig();
                layoutCore.applyConfigChange();
                switchScreenOrientation();
                setupTouchListeners();
                updateStatusBarStyle();
                bookView.requestLayout();
                refreshIdeaPanel();
                // The navigation bar is hidden only when the activity already has the configured
                // orientation, the book is not ready, the app is not in multi-window mode and no
                // overlay is showing.
                if (activity.getRequestedOrientation() == ConfigMgr.getInstance().getReadConfig().mScreenDirection
                        && !isBookReady() && !APP.isInMultiWindowMode) {
                    if (readOverlay == null || !readOverlay.isShowing()) {
                        hideNavigationBarIfNeeded();
                    }
                }
                break;
            }
            case 12291: {
                PluginRely.hideProgressDialog(getActivity());
                PluginRely.pauseBookClub();
                if (twsManager != null) {
                    // The fee outcome is forwarded only under the feature switch or while TWS
                    // waits for a fee. Resume and refresh run whenever twsManager exists.
                    if (FeatureSwitch.isEnabled() || twsManager.isWaitingForFee()) {
                        String feeKey = null;
                        if (data != null) {
                            feeKey = data.getStringExtra("feeKey");
                        }
                        if (resultCode == 0) {
                            twsManager.onFeeCancelled(feeKey);
                        } else if (resultCode == -1) {
                            twsManager.onFeeSuccess(feeKey);
                        }
                    }
                    twsManager.resume();
                    twsManager.refresh();
                }
                break;
            }
            case 12292: {
                if (twsManager != null) {
                    twsManager.onSettingsResult();
                }
                break;
            }
            case 12289: {
                if (KnowledgeManager.getInstance().isGlobalSwitchOn()) {
                    KnowledgeManager.getInstance().showLeadDialog(getActivity());
                }
                if (layoutCore != null) {
                    layoutCore.exitHighlight();
                }
                // Acts only on result code 12290 with data. The tag keeps the position from before
                // the jump.
                if (resultCode == 12290 && knowledgeView != null && data != null) {
                    setContainerVisible(true);
                    if (layoutCore != null) {
                        knowledgeView.setTag(layoutCore.getPosition());
                    }
                    //知识图谱点击跳转
                    final int jumpChapterId = data.getIntExtra("intent_key_knowledge_jump_chap", getCurrentChapterIndex());
                    if (layoutCore != null && getHandler() != null) {
                        // The jump is delayed 200 ms and rechecks layoutCore, since it may be gone
                        // by then. The value is shifted down by one: an extra of 7 calls
                        // onGotoChap(6).
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (layoutCore != null) {
                                    layoutCore.onGotoChap(jumpChapterId - 1);
                                }
                            }
                        }, 200L);

                    }
                }
                break;
            }
        }

        // Checked for any request code. posid joins book and chapter, e.g. book 1024 in chapter 3
        // gives "1024_pos_3".
        if (resultCode == 8449) {
            ArrayMap map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getP1());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(1));
            map.put("adid", adId);
            map.put("posid", bookController.getBookItem().mBookID + "_pos_" + bookController.getCurrentChapterIndex());
            AnalyticsTracker.getInstance().reportLog(getActivity(), 4, map);
        }
        updateSystemBarForMenu();
        reloadChapter(-2);
    }

    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }



}
