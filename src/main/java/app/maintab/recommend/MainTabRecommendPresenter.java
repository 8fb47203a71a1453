/*
 * Presents the main tab's popups, badges and background fetches: welfare-message badges,
 * account-change refreshes, search keywords, live notices, the community count and the per-tab
 * "recommend" tips and dialog. Tab selection drives the recommend flow. onTabSelected calls
 * tryShowRecommend, which either schedules a reading-history tip through openRecentBook or goes
 * through showTipIfNeeded and buildRecommendTag to fetchRecommendBooks, sometimes by way of
 * queryBookChapterCounts. A fetched bookshelf section opens showRecommendDialog, while a guess
 * section becomes a delayed tip. The static canRecommend flag, the lazily created recommendManager
 * and pendingRunnable are shared across these steps. Receivers are registered in onViewCreated and
 * released in onDestroy.
 */
package app.maintab.recommend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.history.bean.ReadHistoryInfo;
import com.torbedor.iReader.live.LiveNotice;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.utils.WelfareMsgManager;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.readhistory.ReadHistoryDao;
import zalverel.bookshelf.NotificationTipHelper;
import zalverel.account.AccountSync;
import zalverel.live.TabLiveManager;
import zalverel.newuser.OldUserReturnManager;
import zalverel.push.MsgCenterManager;
import zalverel.maintab.MainTabTipManager;
import app.bookshelf.links.BookShelfNavigator;
import app.core.RecoverState;
import app.plugin.PageRouter;
import analytics.AnalyticsTracker;
import app.util2.NetworkUtil;
import app.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public fields so the fragment and the tab callbacks can read it. Views are
 * reached through mView/getView(), so most callbacks re-check isViewAttached before touching them.
 */
public class MainTabRecommendPresenter extends FragmentPresenter<MainTabFragment> {

    /**
     * Stays true until tab 2 is first selected. While true, onTabSelected skips handleWebWelfare,
     * so only the second and later welfare-tab loads hand the pending message to the web fragment.
     */
    public boolean isFirstTabLoad = true;
    /**
     * Static, so it is shared by every presenter in the process. openRecentBook clears it, which
     * stops later selections from repeating the history tip and blocks the guess tip in
     * fetchRecommendBooks. showRecommendDialog sets it back to true when the dialog is skipped
     * because tab 0 is no longer current.
     */
    public static boolean canRecommend = true;
    //--------------推荐逻辑-------------
    public long lastRecommendTime;
    /**
     * Created on first need by refreshCommunityBadge, tryShowRecommend or fetchRecommendBooks, and
     * null-checked elsewhere. queryBookChapterCounts uses it without a check and is only reached
     * after tryShowRecommend has created it.
     */
    public MainTabTipManager recommendManager;
    /**
     * Day counts matched against getDaysSinceRead in isInRecommendDays; a match adds "bookshelf"
     * to the recommend tag.
     */
    public final int[] recommendTypes = new int[]{2, 3, 6, 7, 13, 14};
    //--------------福利本相关-------------
    public WelfareMsgManager.WelfareMsgBean pendingWelfareMsg;
    /**
     * Registered with LocalBroadcastManager, so it must be unregistered through the same manager;
     * onDestroy does this.
     */
    public BroadcastReceiver welfareReceiver;
    /**
     * Registered on the hosting Activity rather than locally, and unregistered from that Activity
     * in onDestroy.
     */
    public BroadcastReceiver netChangeReceiver;
    /**
     * Holds the latest delayed tip task posted on the tab bar, whether from buildShelfRunnable or
     * postRecommendTask. onTabSelected removes it, so a tip meant for the previous tab never fires
     * after a switch.
     */
    public Runnable pendingRunnable;
    // 今日推荐弹窗
    public ZYDialog popupDialog = null;

    public MainTabRecommendPresenter(MainTabFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 清除本地福利消息
        WelfareMsgManager.clearWelfareMsg();

        // 监听账号变更
        Account.getInstance().addChangeCallback(accountCallback);
    }

    @Override
    public void onDestroy() {
        // The Activity-scoped receiver can only be unregistered while the Activity is still
        // reachable; the field is nulled so a repeat call does nothing.
        if (netChangeReceiver != null && getView() != null && getView().getActivity() != null) {
            getView().getActivity().unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
        super.onDestroy();
        if (welfareReceiver != null) {
            LocalBroadcastManager.getInstance(APP.getAppContext()).unregisterReceiver(welfareReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recommendManager != null) {
            recommendManager.dismissTip();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending tips are posted to the fragment view's queue instead of being shown inside
        // onResume, so they run once resume handling has finished.
        if (recommendManager != null && getView() != null && getView().getView() != null) {
            getView().getView().post(new Runnable() {
                @Override
                public void run() {
                    recommendManager.showPendingTips();
                }
            });
        }

        // 福利消息铃铛气泡红点等
        checkWelfareMsg(true);

        // Runs on every resume, not only the first.
        OldUserReturnManager.getInstance().onFragmentShown(getView());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filter below also lists the net-change action, but this receiver acts only on the
        // welfare action.
        welfareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("receive_welfare_new_msg".equals(intent.getAction())) { // 福利消息推送
                    // A local broadcast can arrive after the view has detached, and
                    // checkWelfareMsg would then touch mView.
                    if(!isViewAttached()){
                        return;
                    }
                    checkWelfareMsg(false);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("receive_welfare_new_msg");
        intentFilter.addAction("com.torbedor.iReader.net.change");
        LocalBroadcastManager.getInstance(APP.getAppContext()).registerReceiver(welfareReceiver, intentFilter);

        // Only created when an Activity is present. Each net-change broadcast triggers
        // WelfareMsgManager.fetchWelfareMsgWhenBoot.
        if (getView().getActivity() != null) {
            netChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.torbedor.iReader.net.change".equals(action)) {
                        WelfareMsgManager.fetchWelfareMsgWhenBoot();
                    }
                }
            };
            IntentFilter netChangeFilter = new IntentFilter();
            netChangeFilter.addAction("com.torbedor.iReader.net.change");
            getView().getActivity().registerReceiver(netChangeReceiver, netChangeFilter);
        }
    }

    /**
     * 检测是否有福利消息需要展示
     */
    public void checkWelfareMsg(boolean isResume) {

        if (!FreeControl.getInstance().isCurrentFreeMode() || !isViewAttached()) {
            return;
        }
        WelfareMsgManager.WelfareMsgBean currentWMB = WelfareMsgManager.getWelfareMsgFromSp();
        if (currentWMB != null) {
            if(!mView.isMainTabShowing() || !mView.isTabResumed()){
                return;
            }
            // 如果当前处于“书架”通道，且展示了行为弹窗
            if (MainTabConfig.currentTabIndex == 0) {
                BaseFragment fragment = mView.getCurrentFragment();
                if (fragment instanceof BookShelfFragment) {
                    BookShelfFragment bsf = (BookShelfFragment) fragment;
                    if (bsf.isActionPanelShown()) { // 展示了行为弹窗
                        return;
                    }
                }
            }
            if (MainTabConfig.currentTabIndex == 2) {// 福利tab直接微红点 不弹气泡
                handleWelfareMsg(currentWMB);
                return;
            }
            //展示福利入口消息
            mView.setWelfareRedPoint(currentWMB.isRedPoint);
            pendingWelfareMsg = currentWMB;
        }
    }

    /**
     * With a null argument it falls back to the stored message; if that is also null, nothing is
     * cleared or reported. Otherwise it clears the tab's message view and the stored copy, then
     * reports the message as read.
     */
    public void handleWelfareMsg(WelfareMsgManager.WelfareMsgBean memoryWMB) {
        WelfareMsgManager.WelfareMsgBean wmb = memoryWMB;
        if (wmb == null) {
            wmb = WelfareMsgManager.getWelfareMsgFromSp();
            if (wmb == null) {
                return;
            }
        }
        // tab消息
        mView.clearWelfareMsgView();
        // 清除本地福利本消息
        WelfareMsgManager.clearWelfareMsg();

        WelfareMsgManager.reportHasReadMsg(wmb);
    }

    /**
     * Both callbacks return false. After a change, the refresh is posted to the app handler and
     * re-checks attachment when it runs, because the view can detach between posting and running;
     * the account sync starts right away.
     */
    public IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onAfterAccountChange(String oldAct, String newAct) {
            if (!isViewAttached()) {
                return false;
            }
            // 账号变更后刷新视图
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().refreshRecommend();
                    }
                }
            });
            AccountSync.syncAccount();
            return false;
        }

        @Override
        public boolean onBeforeAccountChange(String oldAct, String newAct) {
            return false;
        }
    };

    /**
     * Compares now with the stamp written by showRecommendDialog. The default 0 is the epoch,
     * which is not today, so a fresh install reads as not shown.
     */
    public boolean isShownToday() {
        long now = System.currentTimeMillis();
        long time = SPHelper.getInstance().getLong("sp_key_show_pop_rec_book", 0);
        return DATE.isSameDayOfMillis(now, time);
    }

    /**
     * Before the per-tab handling, the type 3 tip is dismissed, the current tip is cancelled and
     * any delayed tip task is removed, so nothing from the previous tab survives. Indexes other
     * than 0, 1, 2 and 4 get only these steps.
     */
    public void onTabSelected(int currentTabIndex, BaseFragment current) {
        if (recommendManager != null) {
            recommendManager.dismissTipOfType(3);
            recommendManager.cancelTip();
        }
        if(pendingRunnable != null && mView.getTabBar() != null){
            mView.getTabBar().removeCallbacks(pendingRunnable);
        }
        switch (currentTabIndex) {
            case 0: // 书架
                // 书架底部提示
                if (!NotificationTipHelper.shouldShowNotificationTip()) {
                    tryShowRecommend(currentTabIndex);
                }
                break;
            case 1:
                tryShowRecommend(currentTabIndex);
                break;
            case 2: // 福利
                // The welfare-tab handling is skipped when needFirstEditionPingBi is true, when
                // mView is null, or outside free mode.
                boolean bIsShow = Util.needFirstEditionPingBi();
                if (bIsShow || mView == null || !FreeControl.getInstance().isCurrentFreeMode()) {
                    break;
                }
                if (recommendManager != null) {
                    // The type 1 tip is removed when the welfare tab opens.
                    recommendManager.dismissTipOfType(1);
                }
                if (pendingWelfareMsg != null) {
                    WelfareMsgManager.reportHasReadMsg(pendingWelfareMsg);
                    pendingWelfareMsg = null;
                    // 先webfragment第二次加载时处理,再隐藏气泡
                    if (!isFirstTabLoad && current instanceof WebFragment) {
                        mView.handleWebWelfare((WebFragment) current);
                    }
                }
                if (isFirstTabLoad) {
                    isFirstTabLoad = false;
                }
                // Whatever the earlier branches did, opening the welfare tab always clears its red
                // point and consumes any stored message.
                mView.setWelfareRedPoint(false);
                handleWelfareMsg(null);
                break;
            case 4: // 书友圈
                if (recommendManager != null) {
                    // Type 2 is the tip that refreshCommunityBadge shows with the community
                    // message count.
                    recommendManager.dismissTipOfType(2);
                }
                break;
        }
    }

    public void onVisibilityChanged(boolean visible) {
        // Becoming hidden is ignored; only becoming visible forwards to the tip manager and
        // re-checks welfare messages.
        if (visible) {
            if (recommendManager != null) {
                recommendManager.onVisibilityChanged(visible);
            }
            checkWelfareMsg(false);
        }
    }

    /**
     * 加载搜索关键词
     */
    public void loadSearchKeys() {
        if (APP.mSearchKeys == null) {
            HttpChannel channel = new HttpChannel();
            channel.setListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest req, int event, Object data) {
                    // Only the final string event is handled; every other event is ignored.
                    if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                        return;
                    }
                    if (data != null && data instanceof String) {
                        String response = (String) data;
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject jobj = json.optJSONObject("body");
                            JSONArray array = jobj.optJSONArray("keywords");
                            APP.mSearchKeys = new ArrayList<>();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    String key = array.optString(i);
                                    if (!TextUtils.isEmpty(key)) {
                                        APP.mSearchKeys.add(key);
                                    }
                                }
                            }
                            getView().onSearchKeysLoaded();
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            });
            channel.get(URL.appendURLParam(URL.URL_GET_SEARCH_KEYS));
        }
    }


    /**
     * Skipped when offline. The parameters carry the notice type, the live tab id, the user name
     * and the stored "key_live_notice_rtn" timestamp, which is 0 when absent. They are URL-encoded
     * by Util.getUrledParamStr; if encoding throws, no request is sent.
     */
    public void fetchLiveNotice() {
        if (NetworkUtil.isOffline()) {
            return;
        }

        Map<String, String> headMap = new HashMap<>();
        headMap.put("noticeType", "live_start");
        headMap.put("appId", TabLiveManager.getInstance().getTabId());
        headMap.put("usr", Account.getInstance().getUserName());
        long timeST = SPHelper.getInstance().getLong("key_live_notice_rtn", 0);
        headMap.put("timeST", timeST + "");
        LOG.D("MainTabFragment", "timeST = " + timeST);
        String mUrl = PluginRely.appendURLParam(URL.URL_GET_ANCHOR_LIVE);
        boolean isPost = false;
        String params = "";
        try {
            params = Util.getUrledParamStr(headMap);
            PluginRely.IPluginHttpListener mHttpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int what, Object result, Object... obj) {
                    LOG.D("MainTabFragment", "onHttpEvent = " + result);
                    // Attachment is checked on the HTTP callback, and the parse and showLiveNotice
                    // then run on the UI thread.
                    if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING && isViewAttached()) {
                        PluginRely.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result == null || !(result instanceof String) || TextUtils.isEmpty(result.toString())) {
                                    return;
                                }

                                try {
                                    JSONObject json = new JSONObject(result.toString());
                                    // Only code 0 is used, and its "body" is mapped onto
                                    // LiveNotice with fastjson; a malformed reply is printed and
                                    // dropped.
                                    if (json.optInt("code") == 0) {
                                        LiveNotice mLiveNotice = JSON.parseObject(json.optString("body"), LiveNotice.class);
                                        getView().showLiveNotice(mLiveNotice);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
            };
            PluginRely.postUrlString(isPost, mUrl, mHttpListener, null, params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新书友圈消息数
     */
    public void refreshCommunityBadge() {
        // Reads the "community" message count and shows or stores a type 2 tip anchored at the
        // fragment's tip anchor, with the count as text. A count of 0 or less leaves any existing
        // tip untouched.
        if (!isViewAttached()) {
            return;
        }
        final int msgNum = MsgCenterManager.getInstance().getMsgNum("community");
        if (msgNum > 0) {
            if (recommendManager == null) {
                recommendManager = new MainTabTipManager(mView);
            }
            recommendManager.showOrStoreTip(true, mView.getTipAnchor(), 2, String.valueOf(msgNum));
        }
    }

    //------------------  tab 推荐弹窗-----------

    private void tryShowRecommend(final int tabIndex) {
        if (canRecommend) {
            if (recommendManager == null) {
                recommendManager = new MainTabTipManager(mView);
            }
            ReadHistoryInfo latestReadHistory = ReadHistoryDao.getInstance().getLatestHistory();
            final View itemView = mView.getTabBar().getItemViewAt(tabIndex);
            if (latestReadHistory != null && itemView != null && latestReadHistory.isTrueStatus() && canRecommend) {
                openRecentBook(latestReadHistory, itemView, tabIndex);
            } else {
                showTipIfNeeded(itemView, latestReadHistory, tabIndex);
            }
        }
    }

    private void disableRecommend() {
        if (canRecommend) {
            ReadHistoryInfo latestReadHistory = ReadHistoryDao.getInstance().getLatestHistory();
            if (latestReadHistory != null) {
                latestReadHistory.isTrueStatus();
            }
            canRecommend = false;
        }
    }

    /**
     * A missing network only raises a toast; the method goes on. canRecommend is cleared first, so
     * this happens at most once until showRecommendDialog resets the flag. When RecoverState
     * reports 2 the chapter opens directly. Otherwise a type 3 history tip is posted one second
     * later on the tab bar, cancellable through pendingRunnable. Any exception is logged and the
     * flow ends.
     */
    private void openRecentBook(final ReadHistoryInfo latestReadHistory, final View itemView, final int tabIndex) {
        try {
            if (Device.getNetworkType() == DeviceInfor.NET_TYPE_NONE) {
                APP.showToast(R.string.tip_net_error);
            }
            canRecommend = false;
            final int bookId = latestReadHistory.mBookId;
            final int chapterId = latestReadHistory.getChapterNum();
            if (RecoverState.getRecoverState() == 2) {
                // 直接打开书籍
                BookShelfNavigator.openChapter(bookId, chapterId, latestReadHistory.mResType);
            } else {
                mView.getTabBar().postDelayed(buildShelfRunnable(latestReadHistory, itemView, getTypeName(tabIndex)),
                        1000L);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * Proceeds when there is a history entry, a tab item view, or an attempt already made today,
     * and stamps the attempt time. buildRecommendTag returns null or "" to mean "no fetch"; both
     * fail the isEmpty test.
     */
    private void showTipIfNeeded(View itemView, ReadHistoryInfo latestReadHistory, int tabIndex) {
        if (latestReadHistory != null || itemView != null ||
                DATE.isSameDayOfMillis(System.currentTimeMillis(), lastRecommendTime)) {
            lastRecommendTime = System.currentTimeMillis();
            String tag = buildRecommendTag(itemView, latestReadHistory, tabIndex);
            if (!TextUtils.isEmpty(tag)) {
                fetchRecommendBooks(itemView, latestReadHistory, tabIndex, tag);
            }
        }
    }

    /**
     * Skipped when offline. The book id is sent as a string, or null without history, together
     * with the day count from getDaysSinceRead, which is -1 without history.
     */
    private void fetchRecommendBooks(final View anchor, ReadHistoryInfo latestReadHistory, int tabIndex, String tag) {
        if (NetworkUtil.isOffline()) {
            return;
        }
        final String stype = getTypeName(tabIndex);
        if (recommendManager == null) {
            recommendManager = new MainTabTipManager(mView);
        }
        String bookId = latestReadHistory != null ? "" + latestReadHistory.mBookId : null;
        recommendManager.fetchPopBook(bookId, getDaysSinceRead(latestReadHistory), tag, new MainTabTipManager.PopCallback() {
            @Override
            public void onSuccess(final MainTabTipManager.PopData data) {
                // The result is dropped when the tab bar is gone, since both branches post on it.
                if (data == null || mView == null || mView.getTabBar() == null) {
                    return;
                }

                // The bookshelf section wins over guess. The dialog runs one second later and does
                // its own tab and duplicate checks when it runs.
                if (data.bookshelf != null) { // 书架今日推荐
                    mView.getTabBar().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mView == null || mView.getContext() == null) {
                                return;
                            }
                            showRecommendDialog(mView.getContext(), data.bookshelf);
                        }
                    }, 1000L);

                } else if (canRecommend) {
                    // A guess result needs at least one list entry. It becomes a type 4 tip one
                    // second later, stored in pendingRunnable so a tab switch cancels it.
                    if (data.guess == null || data.guess.list == null || data.guess.list.size() <= 0) {
                        return;
                    }
                    mView.getTabBar().postDelayed(postRecommendTask(data.guess, anchor, stype),
                            1000L);
                }
            }

            // A failed fetch does nothing, and nothing is retried.
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * 展示弹窗
     */
    private void showRecommendDialog(Context context, final MainTabTipManager.BookshelfSection section) {
        if (section == null || section.book == null) {
            return;
        }
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }
        if (popupDialog != null && popupDialog.isShowing()) {
            return;
        }
        if (MainTabConfig.currentTabIndex != 0) {
            canRecommend = true;
            return;
        }
        int shawomWidth = Util.dipToPixel2(5);
        FrameLayout container = new FrameLayout(context);
        RelativeLayout rlDialogContainer = new RelativeLayout(context);
        rlDialogContainer.setLayoutParams(new FrameLayout.LayoutParams(Util.dipToPixel2(294) + shawomWidth, Util.dipToPixel2(469)));
        container.addView(rlDialogContainer);
        View vBackground = new View(context);
        vBackground.setBackgroundResource(R.drawable.bg_bookshelf_rec_dialog);
        RelativeLayout.LayoutParams mWrapLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(427));
        mWrapLayoutParams.leftMargin = shawomWidth; // 为阴影留出偏移
        rlDialogContainer.addView(vBackground, mWrapLayoutParams);

        TextView tvAdd = new TextView(context);
        tvAdd.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams addLayoutParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(202), Util.dipToPixel2(67));
        addLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addLayoutParams.bottomMargin = Util.dipToPixel2(55);
        addLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvAdd.setBackgroundResource(R.drawable.bg_bookshelf_rec_add);
        tvAdd.setText("加入书架并立即阅读");
        tvAdd.setTextColor(Color.parseColor("#A54B1A"));
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bookId = section.book.id;
                String url = section.book.url;
                PluginRely.addToBookShelf(bookId, true);
                APP.showToast("已成功加入书架");
                // 跳转到图书详情
                if (!Util.isGoToReadDetail(url, APP.getCurrActivity(), Util.getMoreJson("书架今日推荐弹窗"))) {
                    PageRouter.openUrlWebOption(APP.getCurrActivity(), url, null, -1, true);
                }
                if (popupDialog != null) {
                    popupDialog.dismiss();
                }
                AnalyticsTracker.trackButtonClick(null, "libraryClickAddLibraryReading", null);
                AnalyticsTracker.trackAddBookShelf(String.valueOf(bookId),
                        section.book.name,
                        "书架今日推荐添加");
            }
        });
        rlDialogContainer.addView(tvAdd, addLayoutParams);

        ImageView ivClose = new ImageView(context);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivClose.setImageResource(R.drawable.icon_dialog_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialog != null) {
                    popupDialog.dismiss();
                }
                AnalyticsTracker.trackButtonClick(null, "libraryClickClosePopup", null);
            }
        });
        rlDialogContainer.addView(ivClose, closeLayoutParams);

        LinearLayout llRoot = new LinearLayout(context);
        llRoot.setOrientation(LinearLayout.VERTICAL);
        llRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        // The text column is 160dp wide and starts 86dp from the top, over the background image.
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(160), Util.dipToPixel2(427));
        contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayoutParams.topMargin = Util.dipToPixel2(86);
        rlDialogContainer.addView(llRoot, contentLayoutParams);
        TextView tvTitle = new TextView(context);
        tvTitle.setText("别错过了这本好书！");
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tvTitle.setTextColor(Color.parseColor("#A54B1A"));
        tvTitle.setId(R.id.id_tv_title);
        tvTitle.setGravity(Gravity.CENTER);
        llRoot.addView(tvTitle);
        BookCoverView ivCover = new BookCoverView(context);
        ivCover.setId(R.id.id_book_cover);
        ivCover.setPressEffect(false);
        ivCover.setUseStandardRatio(false);
        ivCover.setShadow(false, false, false, false);
        ivCover.setRadius(true, Util.dipToPixel2(4));
        LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(
                Util.dipToPixel2(80), Util.dipToPixel2(107));
        coverLayoutParams.topMargin = Util.dipToPixel2(16);
        llRoot.addView(ivCover, coverLayoutParams);
        TextView tvBookName = new TextView(context);
        tvBookName.setId(R.id.id_tv_book_name);
        tvBookName.setMaxLines(1);
        tvBookName.setEllipsize(TextUtils.TruncateAt.END);
        tvBookName.setTextColor(rlDialogContainer.getResources().getColor(R.color.color_FF181A22));
        tvBookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        LinearLayout.LayoutParams bookNameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bookNameLayoutParams.topMargin = Util.dipToPixel2(8);
        bookNameLayoutParams.bottomMargin = Util.dipToPixel2(6);
        llRoot.addView(tvBookName, bookNameLayoutParams);
        LinearLayout llScoreAndType = new LinearLayout(context);
        llScoreAndType.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvBookType = new TextView(context);
        tvBookType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tvBookType.setTextColor(context.getResources().getColor(R.color.color_59181A22));
        llScoreAndType.addView(tvBookType);
        TextView tvBookScore = new TextView(context);
        tvBookScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tvBookScore.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
        tvBookScore.setPadding(Util.dipToPixel2(4), 0, 0, 0);
        llScoreAndType.addView(tvBookScore);
        llRoot.addView(llScoreAndType, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tvBookIntro = new TextView(context);
        tvBookIntro.setId(R.id.id_tv_book_name);
        tvBookIntro.setMaxLines(2);
        tvBookIntro.setEllipsize(TextUtils.TruncateAt.END);
        tvBookIntro.setTextColor(rlDialogContainer.getResources().getColor(R.color.color_FF181A22));
        tvBookIntro.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        LinearLayout.LayoutParams bookIntroLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bookIntroLayoutParams.topMargin = Util.dipToPixel2(12);
        llRoot.addView(tvBookIntro, bookIntroLayoutParams);

        tvBookName.setText(section.book.name);
        // The intro line stays empty when the description is empty; otherwise the description
        // follows a fixed prefix.
        if (!TextUtils.isEmpty(section.book.desc)) {
            String intro = "简介：" + section.book.desc;
            tvBookIntro.setText(intro);
        }
        tvBookScore.setText(section.book.score);

        // Joins at most the first two non-empty tags with "·". Example: ["", "A", null, "B", "C"]
        // gives "A·B"; a single tag gives just that tag, and no usable tags sets null text.
        if (section.book.tagList != null) {
            String type = null;
            for (int i = 0; i < section.book.tagList.size(); i++) {
                String tag = section.book.tagList.get(i);
                if (!TextUtils.isEmpty(tag)) {
                    if (type != null) {
                        type += "·" + tag;
                        break;
                    } else {
                        type = tag;
                    }

                }
            }
            tvBookType.setText(type);
        }

        int defId = R.drawable.cover_default_2;
        // The default cover shows at once. The remote cover replaces it when it loads, with the
        // second argument true only when the bitmap did not come back directly. A load error puts
        // the default back.
        ivCover.setImageBitmap(VolleyLoader.getInstance().get(context, defId), false);
        String pic = section.book.pic;
        if (!StringUtils.isNullString(pic)) {
            ZyImageLoader.getInstance().get(pic,
                    new ZyImageLoaderListener() {
                        @Override
                        public void onResponse(Bitmap pBmp, String url, boolean directly) {
                            if (pBmp != null && !pBmp.isRecycled()) {
                                ivCover.setImageBitmap(pBmp, !directly);
                            }
                        }

                        @Override
                        public void onError(Exception ex, String url, Drawable pErrorDrawable) {
                            int num = R.drawable.cover_default_2;
                            Bitmap bmp = VolleyLoader.getInstance().get(context, num);
                            ivCover.setImageBitmap(bmp, false);
                        }
                    }, 0, 0, Bitmap.Config.ARGB_8888);
        }
        // Centered, transparent and not closed by an outside touch. The key listener returns
        // false, so key events are not consumed here.
        popupDialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setTransparent(true)
                .setCanceledOnTouchOutside(false)
                .setRootView(container).setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dialogInterface, int i, KeyEvent keyEvent) {
                        return false;
                    }
                }).create();
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface methodCallback) {
            }
        });
        popupDialog.show();
        // 记录弹窗展示时间
        long now = System.currentTimeMillis();
        // This stamp makes isShownToday true for the rest of the day, which makes
        // buildRecommendTag return null.
        SPHelper.getInstance().setLong("sp_key_show_pop_rec_book", now);
        AnalyticsTracker.trackBookShow(String.valueOf(section.book.id), section.book.name, section.book.author, "书架今日推荐弹窗");
    }

    /**
     * Counts calendar days, so the same day gives 1 and a read that began yesterday gives 2. It
     * subtracts the two day starts, divides by 86,400,000 ms and adds 1. No history, or an
     * mStartReadTime that is not a number, gives -1.
     */
    private int getDaysSinceRead(ReadHistoryInfo latestReadHistory) {
        if (latestReadHistory == null) {
            return -1;
        }
        try {
            long dayCurr = DATE.getDayBegin(System.currentTimeMillis());
            long dayRead = DATE.getDayBegin(Long.parseLong(latestReadHistory.mStartReadTime));
            return (int) ((dayCurr - dayRead) / 86400000L) + 1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 距最近一次开始阅读的天数是否属于推荐天数
     */
    private boolean isInRecommendDays(ReadHistoryInfo latestReadHistory) {
        // -1 never matches an entry, so missing or unreadable history never counts as a recommend
        // day.
        int days = getDaysSinceRead(latestReadHistory);
        for (int recommendDay : recommendTypes) {
            if (days == recommendDay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when offline, on first start, or when the dialog was already shown today, and
     * returns "guess" without history. Otherwise it builds a comma-separated list and strips the
     * trailing comma. Example: a read that began two days earlier gives day count 3, which adds
     * "bookshelf,"; "false-true" status then adds "guess,", for a result of "bookshelf,guess". In
     * "false-false" status the chapter query starts with the tag built so far and sends its own
     * fetch later.
     */
    private String buildRecommendTag(View itemView, ReadHistoryInfo latestReadHistory, int tabIndex) {
        StringBuffer tag = new StringBuffer();
        if (NetworkUtil.isOffline()) {
            return null;
        }
        if (APP.isFirstStart) {
            return null;
        }
        if (isShownToday()) {
            return null;
        }
        if (latestReadHistory == null) {
            return "guess";
        }
        // 间隔读书时间为2、3、6、7、13、14时返回bookshelf
        if (isInRecommendDays(latestReadHistory)) {
            tag.append("bookshelf,");
        }
        if (latestReadHistory.isFalseTrueStatus()) {
            tag.append("guess,");
        } else if (latestReadHistory.isFalseFalseStatus()) {
            queryBookChapterCounts(itemView, latestReadHistory, tabIndex, tag.length() > 0 ? tag.substring(0, tag.length() - 1) : "");
        }
        return tag.length() > 0 ? tag.substring(0, tag.length() - 1) : "";
    }


    /**
     * Tab 0 maps to "bookshelf" and tab 1 to "freq"; every other index gives null.
     */
    private String getTypeName(int tabIndex) {
        return (tabIndex == 0) ? "bookshelf" : (tabIndex == 1 ? "freq" : null);
    }

    /**
     * Storing the task in pendingRunnable lets onTabSelected remove it; the type 3 tip it shows is
     * also the type onTabSelected dismisses.
     */
    private Runnable buildShelfRunnable(final ReadHistoryInfo itemInfo, final View itemView, final String pageName) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                recommendManager.showHistoryTip(itemView, 3,
                        itemInfo, pageName);
            }
        };

        return pendingRunnable;
    }


    /**
     * Stored the same way as the history tip, so a tab switch cancels the delayed guess tip as
     * well.
     */
    private Runnable postRecommendTask(final MainTabTipManager.GuessSection data, final View itemView, final String pageName) {

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                recommendManager.showTip(itemView, 4,
                        data, pageName);
            }
        };
        return pendingRunnable;
    }

    /**
     * Asks the server for this book's chapter count and compares it with mLastestCid. When
     * chapterCnt <= current + 1, for example 120 against 119, "guess" is added to the tag, or
     * becomes the whole tag when the tag is empty. Otherwise the tag is sent unchanged, even when
     * it is "". Only the first reader entry with a matching bookId triggers a fetch. With no match
     * or a non-zero code, nothing is fetched, and parse errors are logged.
     */
    public void queryBookChapterCounts(final View anchor, final ReadHistoryInfo itemInfo, final int tabIndex, final String tag) {
        final int bookId = itemInfo.mBookId;
        final int curr_chapter = itemInfo.mLastestCid;
        recommendManager.sendChapterUpdate("bookIds=" + bookId, new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest req, int event, Object data) {
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    return;
                }
                String response = (String) data;
                try {
                    JSONObject json = new JSONObject(response);
                    int nCode = json.optInt("code", -1);
                    if (nCode == 0) {

                        JSONObject body = json.optJSONObject("body");
                        JSONArray readerArray = body.getJSONArray("reader");
                        int readerLen = (readerArray == null ? 0 : readerArray.length());
                        for (int i = 0; i < readerLen; i++) {
                            JSONObject readerItem = (JSONObject) readerArray.get(i);
                            if (readerItem.has("bookId") && readerItem.has("chapterCnt")) {
                                int chapter_cnt = readerItem.getInt("chapterCnt");
                                int server_book_id = readerItem.getInt("bookId");
                                if (bookId == server_book_id) {
                                    if (chapter_cnt <= curr_chapter + 1) {
                                        String commodTag = "guess";
                                        if (!TextUtils.isEmpty(tag)) {
                                            commodTag = tag + ",guess";
                                        }
                                        fetchRecommendBooks(anchor, itemInfo, tabIndex, commodTag);
                                    } else {
                                        fetchRecommendBooks(anchor, itemInfo, tabIndex, tag);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
    }

}
