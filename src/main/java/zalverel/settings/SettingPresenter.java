/*
 * Handles the actions of a settings fragment. Most open and toggle methods launch an activity,
 * plugin page or cover fragment from the view's activity and then record a click event with page
 * type "setting". Logout goes through a confirmation dialog whose listener stops downloads, logs
 * out the account and notifies the fragment, shelf sync, digest manager and an optional
 * LogoutCallback. Cache clearing runs one CacheClearTask at a time, and handleMessage turns
 * message 900 into a toast and frees the slot for a new task. fetchSettingStatus and
 * updateRecommendStatus call the recommend-setting endpoint with signed parameters and report
 * through a Callback2.
 */
package zalverel.settings;

import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.setting.ui.ActivityMessageNotification;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.setting.ui.ActivitySettingBackup;
import com.torbedor.iReader.setting.ui.FragmentSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.fragment.AutoPaymentFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.bookshelf.links.BookshelfSyncManager;
import app.hotfix.SoftUpdateManager;
import app.plugin.PageRouter;
import action.BookDigestManager;
import analytics.AnalyticsTracker;
import zalverel.account.BaseLoginTask;
import zalverel.account.LoginHelper;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.net2.Callback2;

import logout.LogoutCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPresenter extends FragmentPresenter<FragmentSetting> {

    /**
     * Ends with "?", so callers append the encoded query string directly.
     */
    public static final String RECOMMEND_SETTING_URL = PluginRely.URL_BASE_PHP + "/zybk/api/recommend/setting?";

    public SettingPresenter(FragmentSetting mView) {
        super(mView);
        this.mView = mView;
    }

    /**
     * Static accessor that lets anonymous listeners inside this class reach mView through
     * SettingPresenter.this.
     */
    public static BaseView getViewOf(SettingPresenter presenter) {
        return presenter.mView;
    }

    /**
     * Opens the page without recording a click, as openAgreement and openMessageNotification also
     * do.
     */
    public void openPrivacyPolicy() {
        OnlineNavigator.openUrl(URL.URL_PRIVACY);
    }

    public void checkUpdate() {
        SoftUpdateManager.checkForUpdate();
        trackClick("update");
    }

    public void openAccountSafety() {
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingAccountSafety.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        trackClick("safety");
    }

    public void openFont() {
        Plugin.startFont(getView().getActivity(), null, 0);
        trackClick("font");
    }

    public void openPlugin() {
        Plugin.startPlugin(getView().getActivity(), null);
        trackClick("plug_in");
    }

    /**
     * Null means nobody is told; it is called only after a confirmed logout.
     */
    public LogoutCallback logoutCallback;

    /** Told when a logout confirmed on this screen has been done. */
    public void setLogoutListener(LogoutCallback listener) {
        logoutCallback = listener;
    }

    /**
     * Registers the dialog listener on the activity, then posts message 3105 carrying the two
     * strings in obj and the button array in arg1; the listener is set first so it is in place
     * when the dialog's buttons are used.
     */
    public void confirmLogout() {
        BEvent.event("exit_login");
        //注销
        IDefaultFooterListener logoutListener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int btn, Object objMsg) {
                // 11 is the confirm button of the dialog
                boolean confirm = (btn == 11);
                // Any other button leaves the account untouched; on confirm, downloads are stopped
                // before the account logs out.
                if (confirm) {
                    BatchDownloaderManager.instance().stopAllDownloads();
                    Account.getInstance().logout();
                    ((FragmentSetting) SettingPresenter.getViewOf(SettingPresenter.this)).onLogout();
                    BookshelfSyncManager.getInstance().onLogout();
                    BookDigestManager.getInstance().onLogout();
                    AnalyticsTracker.trackButtonClick("登录页", "logOut", "");
                    if (logoutCallback != null) {
                        logoutCallback.onSuccess("exit_login");
                    }
                }
            }
        };
        ((ActivityBase) getView().getActivity()).setDialogEventListener(logoutListener, null);
        Message msg = new Message();
        String[] message = new String[2];
        message[0] = APP.getString(R.string.logout_account);
        message[1] = APP.getString(R.string.logout_account_tip);
        msg.what = 3105;
        msg.arg1 = R.array.alert_btn_login_out;
        msg.arg2 = 0;
        msg.obj = message;
        APP.getCurrHandler().sendMessage(msg);
        trackClick("logoff");
    }

    public void openPreference() {
        // Returns without recording a click when the view or its activity is gone.
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        String url = PageRouter.buildPluginUrl("pluginwebdiff_bookstore3") + "/ModifyReadPreferenceFragment";
        BaseFragment fragment = PageRouter.createPluginFragment(url, null);
        // If the plugin fragment cannot be created nothing opens, but the click is still recorded.
        if (fragment != null) {
            ((ActivityBase) getView().getActivity()).getCoverFragmentManager().startFragment(fragment);
        }
        trackClick("preference");
    }

    public void openBackup() {
        // Marks the cloud-sync guide as seen, writing the preference only when it is not yet set.
        if (!SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false)) {
            SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE", true);
        }
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingBackup.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        trackClick("backup");
    }

    public void openAbout() {
        APP.startActivity(new Intent(getView().getActivity(), ActivityAbout.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        trackClick("about");
    }

    public void openAutoRecharge() {
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        // When not logged in this only starts login; unlike editUserData, nothing is queued to
        // open the fragment afterwards.
        if (!PluginRely.isLoginSuccess()) {
            LoginHelper.startLogin(getView().getActivity());
        } else {
            AutoPaymentFragment fragment = new AutoPaymentFragment();
            ((ActivityBase) getView().getActivity()).getCoverFragmentManager().startFragment(fragment);
        }
        // Builds the event inline with the same fields trackClick would set.
        EventMapData map = new EventMapData();
        map.page_type = "setting";
        map.cli_res_type = "auto_recharge";
        Util.clickEvent(map);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean processed = false;
        switch (msg.what) {
            // cache cleaning finished
            case 900:
                // Clearing the field lets the next clearCache call start a new task.
                cacheTask = null;
                APP.sendEmptyMessage(4);
                APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));
                processed = true;
                break;
            case 1111113:
                SoftUpdateManager.showUpdateDialogForActivity(getView().getActivity());
                processed = true;
                break;
            default:
                break;
        }
        // Because of short-circuiting, super.handleMessage runs only for messages not consumed
        // here.
        return processed || super.handleMessage(msg);
    }

    /**
     * Non-null while a clear is running, so clearCache does not start a second task.
     */
    public CacheClearTask cacheTask;

    public void clearCache() {
        if (cacheTask == null) {
            // The task is given the view's message handler, and handleMessage treats message 900
            // as completion; repeated taps before then only record clicks.
            cacheTask = new CacheClearTask(getView().getMessageHandler(), PATH.getCacheDir());
            cacheTask.start();
        }
        trackClick("clear_cache");
    }

    public void openTheme() {
        Plugin.startSkin(getView().getActivity(), null, 2);
        trackClick("theme");
    }

    /**
     * cb.onSuccess receives body.status, or "" if that key is missing, only when the response is a
     * string that parses with code 0 and has a body. Message -1, an error, a non-string result,
     * bad JSON, a non-zero code or a missing body all give onFail(""), and other message types are
     * ignored.
     */
    public void fetchSettingStatus(Callback2 cb) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int msgType, Object recObj, Object... obj) {
                switch (msgType) {
                    case -1:
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (cb != null) {
                            cb.onFail("");
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (recObj != null && recObj instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) recObj);
                                int code = json.optInt("code");
                                if (code == 0) {
                                    JSONObject body = json.optJSONObject("body");
                                    if (body != null) {
                                        String status = body.optString("status");
                                        if (cb != null) {
                                            cb.onSuccess(status);
                                            // Returning here keeps the shared onFail call below
                                            // from also firing.
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (cb != null) {
                            cb.onFail("");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2", Device.P2);
        // usr and p2 are put into the map before signParams is called on it; updateRecommendStatus
        // repeats these steps.
        BaseLoginTask.signParams(params);
        PluginRely.getUrlString(false, RECOMMEND_SETTING_URL + Util.getUrledParamStr(params), listener, null);
    }

    private void trackClick(String resId) {
        EventMapData evt = new EventMapData();
        evt.page_type = "setting";
        evt.cli_res_type = resId;
        Util.clickEvent(evt);
    }

    /**
     * Like trackClick, but adds an ext map with a single "type" entry, which setNightMode fills
     * with "open" or "close".
     */
    private void trackClickWithExt(String resId, String extValue) {
        EventMapData evt = new EventMapData();
        evt.page_type = "setting";
        evt.cli_res_type = resId;
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", extValue);
        evt.ext = ext;
        Util.clickEvent(evt);
    }

    public void editUserData() {
        Runnable edit = new Runnable() {
            @Override
            public void run() {
                // The view is checked again inside the runnable because, after a login, it may run
                // long after this method returned.
                if (getView() == null || getView().getActivity() == null) {
                    return;
                }
                String url = Util.pinUrlParam(URL.URL_USER_INFO, "");
                PageRouter.openUrl(getView().getActivity(), url, null);
            }
        };
        // When already logged in the edit page opens at once; otherwise loginAndRun is given the
        // same runnable to run.
        if (PluginRely.isLoginSuccess()) {
            edit.run();
        } else {
            LoginHelper.loginAndRun(getView().getActivity(), edit, 0);
        }
        trackClick("data_edit");
    }

    /**
     * Sends status "open" or "closed"; success means only that the response parsed with code 0,
     * and onSuccess gets "".
     */
    public void updateRecommendStatus(boolean open, Callback2 cb) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int msgType, Object recObj, Object... obj) {
                switch (msgType) {
                    case -1:
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        if (cb != null) {
                            cb.onFail("");
                        }
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        if (recObj != null && recObj instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) recObj);
                                int code = json.optInt("code");
                                if (code == 0) {
                                    if (cb != null) {
                                        cb.onSuccess("");
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (cb != null) {
                            cb.onFail("");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("p2", Device.P2);
        BaseLoginTask.signParams(params);
        // act and status are added only after signParams has been called with the map.
        params.put("act", "update");
        params.put("status", open ? "open" : "closed");
        PluginRely.getUrlString(false, RECOMMEND_SETTING_URL + Util.getUrledParamStr(params), listener, null);
    }

    public void openReadSettings() {
        SettingNavigator.openReaderSetting(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        trackClick("read_set");
    }

    public void openAgreement() {
        OnlineNavigator.openUrl(URL.URL_AGREEMENT);
    }

    /**
     * Created lazily on first use and then reused for later night-mode changes.
     */
    public ConfigChanger configChanger;

    public void setNightMode(boolean on) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(on, false);
        trackClickWithExt("night_mode", on ? "open" : "close");
    }

    public void showNotebookError() {
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        // The listener ignores every button, so the dialog performs no action beyond showing its
        // fixed title and message.
        APP.showDialog("阅阅庄园入口已经关闭",
                "想继续游戏可以将开关打开噢",
                R.array.open_notebook_error_i_know,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object objMsg) {
                    }
                }
                , null);
    }

    public void openMessageNotification() {
        APP.startActivity(new Intent(getView().getActivity(), ActivityMessageNotification.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }
}
