/*
 * Drives the "mine" tab: it follows the fragment's lifecycle, keeps the header, night mode and
 * message red point in step with account and config state, and opens the tab's sub-pages, many of
 * them behind a login check. onCreate must run first, because it stores the activity and builds
 * the two fetchers and the listeners that the refresh and open methods use. refreshUserInfo is the
 * main path: on the UI thread it clears or redraws the header, then starts both fetchers, whose
 * listeners post their results back to the view. readingStats keeps the last fetched response and
 * feeds the VIP, recharge, gift and personal-page links. handleMessage answers two message codes
 * itself and passes every code to the parent except a handled 910030 or a 910030 that arrives
 * while detached.
 */
package app.maintab.recommend;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.avatar.AvatarFrameManager;
import app.avatar.ExpiringValue;
import app.plugin.PageRouter;
import zalverel.minedata.MineDataResponse;
import zalverel.account.LoginBundleListener;
import zalverel.account.LoginHelper;
import zalverel.account.UserInfoFetcher;
import zalverel.mine.MineDataFetcher;
import zalverel.mine.MineUrls;
import zalverel.push.MsgCenterManager;
import zalverel.settings.SettingNavigator;

import java.util.Map;

/**
 * 我的Presenter，实现我的的业务逻辑
 */

public class MinePresenter extends FragmentPresenter<MineFragment> {

    public static final String TAG = "MinePresenter";

    /**
     * Set in onCreate; every page opener passes it on, so calling an opener before onCreate hands
     * them null.
     */
    public Activity activity;

    /**
     * Created lazily by applyNightMode on first use and reused after that.
     */
    public ConfigChanger nightModeChanger;

    /**
     * Starts as an empty response so readers have an object before the first fetch;
     * readingTimeCallback.onSuccess replaces it wholesale.
     */
    public MineDataResponse readingStats = new MineDataResponse();

    public UserInfoFetcher taskManager;

    public MineDataFetcher readingTimeLoader;

    /**
     * Name last shown in the header, compared in refreshUserInfo to spot an account switch;
     * starting empty means the first logged-in refresh with a non-empty name also counts as a
     * change.
     */
    public String userName = "";

    /**
     * If non-empty when the message center opens, it is saved under "me_red_point" and reset to
     * null, so each value is stored once.
     */
    public String redPoint;

    public MinePresenter(MineFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle arg) {
        activity = getView().getActivity();
        readingTimeLoader = new MineDataFetcher(readingTimeCallback);
        taskManager = new UserInfoFetcher();
        taskManager.setCallback(loadListener);
        // Paired with the removal in onDestroy; the avatar listener below is likewise cleared
        // there.
        Account.getInstance().addAccountChangeCallback(accountCallback);
        AvatarFrameManager.getInstance().setRequestListener(new MineRely.IRequestListener() {
            @Override
            public void onLoadComplete() {
                mView.postRefreshUser();
            }
        });
    }
    @Override
    public void onResume() {
        // Header first, then night mode and red point, then message count and task upload requests
        // to the singletons.
        refreshUserInfo();
        refreshNightMode();
        refreshTaskBadge();
        MsgCenterManager.getInstance().fetchDefaultMsgNum();
        TaskMgr.getInstance().uploadTasks();
    }
    @Override
    public void onDestroy() {
		// Cleared before super.onDestroy so the singleton no longer keeps a listener that posts to
		// mView.
		AvatarFrameManager.getInstance().setRequestListener(null);
        Account.getInstance().removeAccountChangeCallback(accountCallback);
        super.onDestroy();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshUserInfo();
    }
    /**
     * 打开设置页
     */
    public void openSettingsPage() {
        BEvent.event("mu05");
        SettingNavigator.openMySetting(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
    /**
     * 切换夜间模式
     */
    public void toggleNightMode() {
        // Flips the stored flag: if night mode is currently off, isNightMode becomes true.
        boolean isNightMode = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        applyNightMode(isNightMode);
        getView().setNightMode(isNightMode, true);
        BEvent.event("msg_night");
    }

    /**
     * 切换夜间模式通知通知阅读器生效
     *
     * @param isNightMode 是否是夜间模式
     */
    public void applyNightMode(boolean isNightMode) {
        if (nightModeChanger == null) {
            nightModeChanger = new ConfigChanger();
        }
        nightModeChanger.enableNightMode(isNightMode, false);
        // Tells the view's handler about the change with code 910029 and the new state as a
        // Boolean.
        Message message = getView().getHandler().obtainMessage();
        message.what = 910029;
        message.obj = isNightMode;
        getView().getHandler().sendMessage(message);
        ArrayMap<String, String> paramsBE = new ArrayMap<>();
        // "tg" is "0" when switching to night and "1" when switching to day.
        paramsBE.put("tg", isNightMode ? "0" : "1");
        BEvent.event("msg_night", paramsBE);
        Map<String, String> params = new ArrayMap<>();
        params.put("bar", "my");
        params.put("page_type", "mine");
        params.put("cli_res_type", "switch_day_and_night");
        // The mode is read back from the read config after the change was applied, not taken from
        // the argument.
        params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        BEvent.clickEvent(params, true, null);
    }

    public void refreshNightMode() {
        if (isViewAttached()) {
            getView().setNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight, false);
        }
    }

    public LoginBundleListener loadListener = new LoginBundleListener() {
        @Override
        public void onStart() {

        }
        @Override
        public void onResult(boolean isSuccess, Bundle bundle) {
            // Only success redraws the header; failures and onStart do nothing.
            if (isSuccess) {
                // Posted to the UI thread, and attachment is checked again there because the
                // fragment may detach before the runnable runs.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().resetHeadView();
                    }
                });
            }
        }
    };
    public void refreshTaskBadge() {
        if (isViewAttached()) {
            // The red point simply mirrors whether the message center reports unread messages.
            getView().setMsgRedPoint(MsgCenterManager.getInstance().hasUnreadMsg());
        }
    }
    /**
     * 登录后打开云页面
     */
    public void openCloudPage() {
        // Runs at once when logged in; otherwise the runnable is handed to
        // LoginHelper.requireLogin.
        runWhenLoggedIn(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pos", "1");
                BEvent.event("sd04", map);
                PageRouter.openUrl(activity, PageRouter.buildPageUrl("CloudFragment"), null);
            }
        });

    }
    public void refreshUserInfo() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                // A logged-out user gets a cleared header and no fetches are started.
                if (!Account.getInstance().isLogin()) {
                    getView().clearUserInfo();
                    return;
                }
                // When another account is now logged in, the names differ, so the old header is
                // reset before it is redrawn with the new name.
                if (!userName.equals(Account.getInstance().getUserName())) {
                    getView().resetLoggedOut();
                }
                userName = Account.getInstance().getUserName();
                getView().resetHeadView();
                // Whole-number division by 60, so a value of 150 shows as 2.
                getView().setHeadValue(Util.getTodayReadingTime() / 60);
                // Results arrive later through loadListener and readingTimeCallback.
                taskManager.fetch();
                readingTimeLoader.fetch();
            }
        });
    }

    public void openVip() {
        // The VIP link comes from the last fetched response, with unsigned app params and tracking
        // params appended; no login check is made.
        PageRouter.openUrl(activity, Util.pinUrlParam(URL.appendURLParamNoSign(readingStats.vip.getUrl()),
                "pk=CLI_my_vip&pca=mine"), null);
    }

    /**
     * 打开消息中心
     */
    public void openMessageCenter() {
        runWhenLoggedIn(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because it may run only after a login finishes, when
                // the view may be gone.
                if (!isViewAttached()) {
                    return;
                }
                Message message = getView().getHandler().obtainMessage();
                message.what = 910031;
                getView().getHandler().sendMessage(message);
                // The stored total is zeroed after the 910031 message is sent; handleMessage below
                // answers that code by refreshing the red point.
                MsgCenterManager.getInstance().setTotalMsgNum(0);
                BEvent.event("msg_center");
                PageRouter.openUrl(mView.getActivity(), PageRouter.buildPageUrl("MessageFragment"), null);
                if(!TextUtils.isEmpty(redPoint)){
                    SPHelper.getInstance().setString("me_red_point",redPoint);
                    redPoint = null;
                }
            }
        });
    }

    /**
     * 打开偏好调查
     */
    public void openPreferPage() {
        PageRouter.openUrl(activity, Util.pinUrlParam(MineUrls.PREFER_URL, "pk=CLI_prefer_set&pca=mine"), null);
    }

    /**
     * 打开我的留言
     */
    public void openFeedback() {
        ArrayMap<String, String> param = new ArrayMap<>();
        param.put("set", "2");
        BEvent.event("mu0801", param);
        String url = Util.pinUrlParam(URL.URL_HELPER_CENTER, "pk=CLI_myFeedback&pca=mine");
        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("url", url);
        intent.putExtra("hideRightIcon", true);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public MineDataFetcher.Callback2 readingTimeCallback = new MineDataFetcher.Callback2() {
        @Override
        public void onSuccess(MineDataResponse dd) {
            // Stored on the callback's thread before posting; the UI runnable reads the field, so
            // it shows the latest response.
            readingStats = dd;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().showRewardInfo(readingStats);
                }
            });
        }

        @Override
        public void onError(final Exception e) {
            // Unlike onSuccess this is not posted to the UI thread, so the toasts are shown from
            // the calling thread.
            if (!isViewAttached()) {
                return;
            }
            if (e instanceof JSONCodeException) {
                // Code 50000 logs the account out with a toast; any other JSON code shows its own
                // message, a network error shows a network toast, and other exceptions are
                // ignored.
                if (((JSONCodeException) e).mCode == 50000) {
                    Account.getInstance().logout();
                    APP.showToast("账号已下线，请重新登录");
                } else {
                    APP.showToast(e.getMessage());
                }
            } else if (e instanceof NetworkErrorException) {
                APP.showToast("您的网络状态不好");
            }
        }
    };

    /**
     * Shared login gate: logged-in users run the task directly, others go through
     * LoginHelper.requireLogin with the task.
     */
    private void runWhenLoggedIn(Runnable task) {
        if (Account.getInstance().isLogin()) {
            task.run();
        } else {
            LoginHelper.requireLogin(activity, task);
        }
    }

    public IAccountChangeCallback accountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String url, String method) {
            // Returns false every time and does nothing before an account change.
            return false;
        }
        @Override
        public boolean onAfterAccountChange(String url, String method) {
            // After any account change the header is refreshed; the result is false on every path.
            if(!isViewAttached()){
                return false;
            }
            refreshUserInfo();
            return false;
        }
    };

    /**
     * Appends unsigned app params to the URL and opens it behind the login gate.
     */
    private void openUrl(final String url) {
        runWhenLoggedIn(new Runnable() {
            @Override
            public void run() {
                PageRouter.openUrl(activity, URL.appendURLParamNoSign(url), null);
            }
        });
    }

    /**
     * 打开用户登陆界面
     */
    public void openLogin() {
        LoginHelper.startLoginNoCallback(activity);
    }

    /**
     * 点击头像打开个人主页
     */
    public void openPersonalPage() {
        runWhenLoggedIn(new Runnable() {
            @Override
            public void run() {
                BEvent.event("homepage");
                Bundle bundle = new Bundle();
                // May be null, in which case an empty frame label is passed.
                ExpiringValue ch = AvatarFrameManager.getInstance().loadFrameInfo();
                bundle.putString("userName",Account.getInstance().getUserName());
                bundle.putString("userIcon",Account.getInstance().getUserIcon());
                bundle.putString("avatarFrame",ch == null ? "" : ch.label);
                // Reading times come from the last readingStats; before any fetch succeeds they
                // come from the default response.
                bundle.putLong("todayTime",readingStats.readingTime.todayTime);
                bundle.putLong("totalTime",readingStats.readingTime.totalTime);
                PageRouter.openUrl(mView.getActivity(), "plugin://pluginwebdiff_bookdetail/PersonalFragment", bundle);
            }
        });
    }

    public void openMyProperty() {
        // Goes through openUrl, so unlike openVip and openRecharge this page needs login.
        openUrl(Util.pinUrlParam(MineUrls.ASSETS_URL, "pk=CLI_MyProperty&pca=mine"));
    }
    /**
     * 打开充值页
     */
    public void openRecharge() {
        PageRouter.openUrl(activity, Util.pinUrlParam(URL.appendURLParamNoSign(readingStats.recharge.getUrl()),
                "pk=CLI_recharge&pca=mine"), null);
    }
    /**
     * 打开帮助中心
     */
    public void openHelp(){
        PageRouter.openUrl(activity, MineUrls.POINTS_TO_GRADING_URL, null);
    }

    /**
     * 打开阅读满意度调查
     */
    public void openSatisfaction(){
        PageRouter.openUrl(activity, URL.appendURLParamNoSign(URL.URL_SATISFATION), null);
    }

    /**
     * 打开我的赠品
     */
    public void openMyGift(){
        // Gift URL from the last response, with tracking params, opened behind the login gate.
        openUrl(Util.pinUrlParam(readingStats.gift.getUrl(),"pk=CLI_my_gift&pca=mine"));
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        switch (msg.what) {
            // Refreshes the red point but leaves isHandled false, so this code also reaches the
            // parent.
            case 910031:
                refreshTaskBadge();
                break;
            case 910030:
                // Returns false while detached, skipping the parent handler.
                if (!isViewAttached()) {
                    return false;
                }
                // Scrolls to the top and refreshes the header before logging the click, then marks
                // the message handled.
                getView().scrollToTop();
                refreshUserInfo();

                //点击埋点
                Map<String, String> params = new ArrayMap<>();
                params.put("page_type", "tab_bar");
                params.put("cli_res_type", "fn_tab");
                params.put("cli_res_id", "3");
                params.put("act_type", "top");
                BEvent.clickEvent(params, true, null);
                isHandled = true;
                break;
            default:
                break;
        }
        // Only a handled 910030 returns here; every other code falls through to the parent.
        if (isHandled) {
            return isHandled;
        }
        return super.handleMessage(msg);
    }
}
