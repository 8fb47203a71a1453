/*
 * Handles actions requested by web pages with JSON payloads. It launches an external listening app
 * or loads that app's download URL, sends SMS for registration and phone binding, saves account
 * JSON, clears third-party auth, opens LoginActivity screens, and runs "weibo"/"qq" third-party
 * login. Screens are launched with request code 28672 and the same bottom slide transition,
 * passing "LauncherBy", optionally "LauncherFor", and the raw JSON under "data". The SMS actions
 * show a progress dialog whose cancel resets SmsSendHelper, and they report outcomes as APP
 * message codes. AuthResultAction turns a successful third-party authorization into the navigation
 * described by the originating JSON.
 */
package app.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.core.SmsSendHelper;
import app.util2.PackageUtils;
import app.util2.StringUtils;
import zalverel.account.AuthListener;
import zalverel.account.AuthorHelper;
import zalverel.account.LoginBundleListener;
import zalverel.account.ThirdPartyLoginTask;
import zalverel.account.UserInfoFetcher;
import zalverel.auth.AuthManager;
import zalverel.cloudnav.OnlineNavigator;

import org.json.JSONObject;

public class JsBridgeActions
{
    /**
     * Shared callback that approves every account change, both before and after it happens.
     * thirdPartyLogin hands it to each ThirdPartyLoginTask through getAccountCallback. The field
     * is public and non-final, so reassigning it changes what later login tasks receive.
     */
    public static IAccountChangeCallback accountCallback;

    static
    {
        accountCallback = new IAccountChangeCallback()
        {

            @Override
            public boolean onBeforeAccountChange(String nextName, String currentName)
            {
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String nextName, String currentName)
            {
                return true;
            }
        };
    }

    public static IAccountChangeCallback getAccountCallback()
    {
        return accountCallback;
    }

    /**
     * All four keys are required. Any missing key throws, and the catch shows a failure toast. A
     * "go_listening" event is recorded before branching, with tg set to "1" when the package is
     * installed at minVersion or newer and "0" otherwise. An installed app is launched directly
     * with the "data" payload; otherwise downloadUrl is loaded in the page.
     */
    public static final void startListening(final Activity activity, final WebView webview, JSONObject json)
    {
        try
        {
            int minVersion = json.getInt("minVersion");
            final String packageName = json.getString("packageName");
            final String downloadUrl = json.getString("downloadUrl");
            final String data = json.getString("data");

            boolean isTkInstalled = PackageUtils.isVersionAtLeast(activity, packageName, minVersion);
            ArrayMap<String, String> param = new ArrayMap<String, String>();
            param.put("tg", isTkInstalled ? "1" : "0");
            BEvent.event("go_listening", param);

            if (isTkInstalled)
            {
                PackageUtils.launchAppWithParam(activity, packageName, data);
            } else
            {
                // WebView must be driven from the UI thread, so loadUrl is posted through
                // runOnUiThread, while launchAppWithParam is called directly.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        webview.loadUrl(downloadUrl);
                    }
                });
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            APP.showToast("启动听书失败");
        }
    }

    /**
     * Sends the "Command" text as an SMS to "TailNo" and registers a callback string built as
     * CheckUrl + "|" + RedirectUrl. For example, CheckUrl "a" and RedirectUrl "b" give "a|b".
     * Returns true once the send and the dialog are set up without an exception; true means the
     * request started, not that registration succeeded.
     */
    public boolean autoRegister(JSONObject json)
    {
        boolean isSuccess = false;
        try
        {
            String sentToNumber = json.getString("TailNo");
            String smsContent = json.getString("Command");
            String notifyPath = json.getString("RedirectUrl");
            String CallbackUrl = json.getString("CheckUrl");
            SmsSendHelper.sendSmsWithCallback(sentToNumber, smsContent, new SmsSendHelper.SmsCallback()
            {
                @Override
                public void onResult(int status, Object obj)
                {
                    // Status 1 forwards the result object as message 16. Any other status sends
                    // the empty message 19.
                    if (status == 1)
                    {
                        APP.sendMessage(16, obj);
                    } else
                    {
                        APP.sendEmptyMessage(19);
                    }
                }
            }, CallbackUrl + "|" + notifyPath, null);
            APP.showProgressDialog(APP.getString(R.string.app_auto_register), new APP.OnProgressCancelListener()
            {
                @Override
                public void onCancel(Object obj)
                {
                    SmsSendHelper.reset();
                }
            }, null);
            isSuccess = true;
        } catch (Exception e)
        {
        }
        return isSuccess;
    }

    /**
     * Saves the whole JSON object, serialized, as the user info with the false flag. A null object
     * is skipped. An empty object serializes to "{}", not "", so it is still saved.
     */
    public void saveAccount(JSONObject json)
    {
        String user = "";
        if (json != null && !json.toString().equals(""))
        {
            user = json.toString();
        }
        if (!StringUtils.isNullString(user))
        {
            Account.getInstance().saveUserInfo(user, false);
        }
    }

    /**
     * Clears stored authorization only for the "platform" named in the JSON. A missing key passes
     * "", and any exception is ignored.
     */
    public void shareToPlatform(JSONObject json)
    {
        try
        {
            String type = json.optString("platform", "");
            AuthManager.clearAuth(APP.getAppContext(), type);
        } catch (Exception e)
        {
        }

    }

    /**
     * isChangePhone chooses between the CHANGE_PHONE and BIND_PHONE purposes. The "data" extra is
     * added only when jsonData is non-null.
     */
    public void startBindPhone(Activity activity, JSONObject jsonData, boolean isChangePhone)
    {
        LauncherByType launcherType = LauncherByType.JSBindPhone;
        LauncherForType launcherFor = isChangePhone ? LauncherForType.CHANGE_PHONE : LauncherForType.BIND_PHONE;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LauncherBy", launcherType);
        intent.putExtra("LauncherFor", launcherFor);
        if (jsonData != null)
        {
            intent.putExtra("data", jsonData.toString());
        }
        activity.startActivityForResult(intent, 28672);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Requires an existing account that is also logged in; otherwise only a please-login toast
     * appears. The user info is fetched first so the login screen can be prefilled with
     * "LoginPhoneNum". The progress dialog shown in onStart is hidden as the first step of
     * onResult, whichever way the fetch ends.
     */
    public void changePassword(final Activity activity, final JSONObject jsonData)
    {
        if (Account.getInstance().hasAccount() && Account.getInstance().isLogin())
        {
            UserInfoFetcher fetcher = new UserInfoFetcher();
            fetcher.setCallback(new LoginBundleListener()
            {
                @Override
                public void onStart()
                {
                    APP.showProgressDialog(APP.getString(R.string.progressing));
                }

                @Override
                public void onResult(boolean success, Bundle data)
                {
                    APP.hideProgressDialog();

                    if (success)
                    {
                        LauncherByType launcherType = LauncherByType.JSChangePwd;
                        LauncherForType launcherFor = LauncherForType.CHANGE_PWD;
                        String phone = data.getString("phone");

                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("LauncherBy", launcherType);
                        intent.putExtra("LauncherFor", launcherFor);
                        if (jsonData != null)
                        {
                            intent.putExtra("data", jsonData.toString());
                        }
                        if (!TextUtils.isEmpty(phone))
                        {
                            intent.putExtra("LoginPhoneNum", phone);
                        }
                        activity.startActivityForResult(intent, 28672);
                        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
                    } else
                    {
                        // A server "errmsg" is shown when present; otherwise the generic
                        // network-error toast is shown.
                        String msg = data.getString("errmsg");
                        if (TextUtils.isEmpty(msg))
                        {
                            APP.showToast(R.string.tip_net_error);
                        } else
                        {
                            APP.showToast(msg);
                        }
                    }
                }
            });
            fetcher.fetch();
        } else
        {
            APP.showToast(R.string.please_login);
        }

    }

    /**
     * Works like autoRegister, but registers only "ResultUrl" as the callback and also passes a
     * Runnable that hides the dialog where autoRegister passes null. The result callback hides the
     * dialog too. Status 1 forwards the object as message 13, and any other status shows a
     * bind-failure toast. Returns true once sending has started; a failure is logged and returns
     * false.
     */
    public boolean bindPhone(JSONObject json)
    {
        boolean isSuccess = false;
        try
        {
            String sentToNumber = json.getString("TailNo");
            String smsContent = json.getString("Command");
            String CallbackUrl = json.getString("ResultUrl");
            SmsSendHelper.sendSmsWithCallback(sentToNumber, smsContent, new SmsSendHelper.SmsCallback()
            {
                @Override
                public void onResult(int status, Object obj)
                {
                    APP.hideProgressDialog();
                    if (status == 1)
                    {
                        APP.sendMessage(13, obj);
                    } else
                    {
                        APP.showToast(R.string.app_bind_phone_num_error);
                    }
                }
            }, CallbackUrl, new Runnable()
            {
                @Override
                public void run()
                {
                    APP.hideProgressDialog();
                }
            });
            APP.showProgressDialog(APP.getString(R.string.app_bind_phone_num), new APP.OnProgressCancelListener()
            {
                @Override
                public void onCancel(Object obj)
                {
                    SmsSendHelper.reset();
                }
            }, null);
            isSuccess = true;
        } catch (Exception e)
        {
            LOG.E("json", "onBindPhone");
        }
        return isSuccess;
    }

    /**
     * "Type" is matched case-insensitively, and unrecognized types do nothing. The "weibo" and
     * "qq" types post a ThirdPartyLoginTask to the application handler, using an AuthResultAction
     * built from the same JSON and the shared account callback. The remaining type opens
     * LoginActivity instead, where "BySwitchUser" chooses JSSwitchUser or JSAuthor. The login
     * callback is cleared after that launch.
     */
    public void thirdPartyLogin(Activity activity, final JSONObject json)
    {
        String type = json.optString("Type", "");
        if (type.equalsIgnoreCase("weibo"))
        {
            IreaderApplication.getInstance().getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    ThirdPartyLoginTask loginTask = new ThirdPartyLoginTask();
                    loginTask.setListener(new AuthResultAction(json.toString()));
                    loginTask.setAccountChangeCallback(getAccountCallback());
                    new AuthorHelper(loginTask).authorize(APP.getAppContext(), "weibo");
                }
            });

        } else if (type.equalsIgnoreCase("qq"))
        {
            IreaderApplication.getInstance().getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    ThirdPartyLoginTask loginTask = new ThirdPartyLoginTask();
                    loginTask.setListener(new AuthResultAction(json.toString()));
                    loginTask.setAccountChangeCallback(getAccountCallback());
                    new AuthorHelper(loginTask).authorize(APP.getAppContext(), "qq");
                }
            });
        } else if (type.equalsIgnoreCase("ireader"))
        {
            boolean switchUser = false;
            switchUser = json != null ? json.optBoolean("BySwitchUser") : false;
            LauncherByType launcherType = switchUser ? LauncherByType.JSSwitchUser : LauncherByType.JSAuthor;
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("data", json.toString());
            intent.putExtra("LauncherBy", launcherType);
            activity.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
            Account.getInstance().setLoginCallback(null);
        }
    }

    /**
     * Holds the navigation request taken from the login JSON: "ActionType", "Url" and "NavIndex",
     * with defaults "", "" and "0". If the data does not parse, all three fields stay null.
     */
    public static class AuthResultAction implements AuthListener
    {
        public String actionType;
        public String url;
        public String navIndex;

        public AuthResultAction(String data)
        {
            try
            {
                JSONObject json = new JSONObject(data);
                actionType = json.optString("ActionType", "");
                url = json.optString("Url", "");
                navIndex = json.optString("NavIndex", "0");
            } catch (Exception e)
            {
            }
        }

        @Override
        public void onAuthFinish()
        {
        }

        @Override
        public void onAuthStart()
        {
        }

        /**
         * A failed result does nothing. On success a toast appears, and the follow-up runs on the
         * current handler; without a handler it stops there. Navigation happens only when
         * ActionType equals "goUrl", ignoring case, and Url is non-empty. The current activity is
         * finished unless it is the bookshelf. Then NavIndex "-1" opens the URL as a web page with
         * download. Otherwise, if the current activity is the bookshelf, no page is opened; in the
         * remaining case the URL opens as an online page with an empty right-side string.
         */
        @Override
        public void onAuthResult(boolean success, int resultCode)
        {
            if (success)
            {
                APP.showToast(APP.getString(R.string.authorize_sucess));
                Handler mHandler = APP.getCurrHandler();
                if (mHandler == null)
                {
                    return;
                }
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // act is captured before finish() so that later navigation starts from
                            // this same activity. The bookshelf checks, by contrast, re-read the
                            // current activity each time.
                            final Activity act = APP.getCurrActivity();
                            if (getActionType(AuthResultAction.this).equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(getUrl(AuthResultAction.this)))
                            {
                                if (!(APP.getCurrActivity() instanceof ActivityBookShelf))
                                {
                                    APP.getCurrActivity().finish();
                                }

                                if (getNavIndex(AuthResultAction.this).equalsIgnoreCase("-1"))
                                {
                                    if (act != null)
                                    {
                                        OnlineNavigator.openWebPageWithDownload(act, getUrl(AuthResultAction.this), false);
                                    }
                                } else if (APP.getCurrActivity() instanceof ActivityBookShelf)
                                {
                                    ActivityBookShelf bookShelf = (ActivityBookShelf) APP.getCurrActivity();
                                } else
                                {
                                    OnlineNavigator.openOnlineUrlWithRightStr(act, getUrl(AuthResultAction.this), "");
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /**
         * The posted runnable uses these static accessors to read this instance's fields.
         */
        public static String getActionType(AuthResultAction authResultAction)
        {
            return authResultAction.actionType;
        }

        public static String getUrl(AuthResultAction authResultAction)
        {
            return authResultAction.url;
        }

        public static String getNavIndex(AuthResultAction authResultAction)
        {
            return authResultAction.navIndex;
        }
    }
}
