/*
 * Runs one third-party login flow (Alipay, QQ, WeChat or Weibo), chosen by the "AuthorType" intent
 * extra, and ends itself once the outcome is known. Most outcomes end in `finish()` followed by an
 * `AuthManager` success, error or cancel notification keyed by `authType`. QQ and Weibo return
 * through `onActivityResult`, which hands the data to their SDK listeners; both of those save the
 * credentials with `AuthStorage` before reporting. Alipay runs its blocking call on
 * `TaskExecutor`, while the WeChat branch sends its request and finishes without notifying
 * `AuthManager` from here.
 */
package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.vellelor.cata.bkyd.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import zalverel.alipay.AlipayResult;
import zalverel.delayedrun.DelayedRunnableManager;
import zalverel.task.TaskExecutor;
import zalverel.auth.AuthInfo;
import zalverel.auth.AuthStorage;
import zalverel.auth.WeChatHelper;
import zalverel.auth.AuthManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZYAuthorActivity extends Activity
{
    /**
     * Read from the "AuthorType" extra; it selects the branch in `startAuthorization` and is the
     * key passed to every `AuthManager` notification.
     */
    public String authType;
    /**
     * Read from the "authInfo" extra and used only by the Alipay branch, which passes it to
     * `AuthTask.authV2`; if it is empty, that branch ends with a parameter error.
     */
    public String authInfo;

    /**
     * Created in `onCreate` only after `authType` is known to be non-empty; `authQq` and
     * `onActivityResult` both hand this same instance to the Tencent SDK.
     */
    public IUiListener qqListener;
    public WeiboAuthListener weiboListener = new WeiboAuthListener();
    /**
     * Set only by `authorizeWeibo`, and cleared by `finish` and after the first forwarded result,
     * so a non-null value means a Weibo authorization is still waiting.
     */
    public SsoHandler ssoHandler;

    /**
     * Holds the activity through a `WeakReference`, and each callback returns silently once the
     * activity has been collected, so nothing is reported for a vanished screen.
     */
    public static class QqAuthListener implements com.tencent.tauth.IUiListener
    {
        public WeakReference<ZYAuthorActivity> activityRef;
        /**
         * Captured at construction and used as the `AuthStorage` key, instead of reading the
         * activity's field at callback time.
         */
        public String authTypeName;

        public QqAuthListener(ZYAuthorActivity activity, String authType)
        {
            activityRef = new WeakReference<>(activity);
            authTypeName = authType;
        }

        @Nullable
        private ZYAuthorActivity getActivity()
        {
            if (null == activityRef || null == activityRef.get())
            {
                return null;
            }
            return activityRef.get();
        }

        /**
         * Treats any "ret" other than "0" as a failure by throwing a `JSONException` that carries
         * "msg"; a missing field lands in the same catch. For example, ret "1" with msg "x" ends
         * in `reportFailure(activity, "x")`.
         */
        @Override
        public void onComplete(Object o)
        {
            ZYAuthorActivity activity = getActivity();
            if (activity == null)
            {
                return;
            }
            JSONObject jsonResponse = (JSONObject) o;
            try
            {
                if (!"0".equals(jsonResponse.getString("ret")))
                {
                    throw new JSONException(jsonResponse.optString("msg", ""));
                }

                String openId    = jsonResponse.getString("openid");
                String token     = jsonResponse.getString("access_token");
                String expiresIn = jsonResponse.getString("expires_in");

                // The token and open id are pushed into a fresh `Tencent` instance and then read
                // back, so the saved `AuthInfo` holds the SDK's own values, including its computed
                // expiry.
                Tencent mTencent = Tencent.createInstance(
                        AuthManager.getAppId(activity.getApplicationContext(), "qq"),
                        activity.getApplicationContext());
                mTencent.setAccessToken(token, String.valueOf(expiresIn));
                mTencent.setOpenId(openId);

                AuthInfo authInfo = new AuthInfo("qq");
                authInfo.uid = mTencent.getOpenId();
                authInfo.accessToken = mTencent.getQQToken().getAccessToken();
                authInfo.expiresIn = mTencent.getExpiresIn();

                // Saving happens before `deliverResult`, because `deliverResult` finishes the
                // activity and notifies listeners, which may expect the stored login to exist
                // already.
                AuthStorage.saveAuth(activity.getApplicationContext(), authTypeName, authInfo);
                deliverResult(activity, authInfo);
            }
            catch(JSONException e)
            {
                reportFailure(activity, e.getMessage());
            }
        }

        @Override
        public void onError(UiError uiError)
        {
            ZYAuthorActivity activity = getActivity();
            if (activity == null)
            {
                return;
            }
            // A null `UiError` is reported with a null message.
            reportFailure(activity, uiError == null ? null : uiError.errorMessage);
        }

        @Override
        public void onCancel()
        {
            ZYAuthorActivity activity = getActivity();
            if (activity == null)
            {
                return;
            }
            cancelAuth(activity);
        }
    };

    /**
     * Starts the Tencent login UI with the listed scopes; the outcome arrives later through
     * `onActivityResult`, not through this method.
     */
    private void authQq()
    {
        Tencent mTencent = Tencent.createInstance(
                AuthManager.getAppId(getApplicationContext(), "qq"),
                getApplicationContext());
        if (mTencent != null)
        {
            mTencent.login(this, "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends"
                    + ",add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info"
                    + ",get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo", qqListener);
        }
    }

    /**
     * A non-static inner class, so each callback acts directly on the owning activity.
     */
    public class WeiboAuthListener implements WbAuthListener
    {

        @Override
        public void onSuccess(final Oauth2AccessToken token)
        {
            // Saving and finishing are posted to the UI thread, so `finish` and the notification
            // run there whichever thread the SDK calls back on.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AuthInfo info = new AuthInfo("weibo");
                    info.uid = token.getUid();
                    info.accessToken = token.getToken();
                    info.expiresIn = token.getExpiresTime();
                    AuthStorage.saveAuth(ZYAuthorActivity.this.getApplicationContext(),
                            getAuthType(ZYAuthorActivity.this),
                            info);
                    deliverResult(ZYAuthorActivity.this, info);
                }
            });
        }

        @Override
        public void cancel()
        {
            cancelAuth(ZYAuthorActivity.this);
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage)
        {
            reportFailure(ZYAuthorActivity.this, wbConnectErrorMessage.getErrorMessage());
        }
    }

    /**
     * Logs the app id for the current type, then binds an `SsoHandler` to this activity; the
     * handler's result comes back through `onActivityResult`. Any `Throwable` from `authorize` is
     * only logged.
     */
    private void authorizeWeibo()
    {
        LOG.I("Author", "Author Key:" + AuthManager.getAppId(getApplicationContext(), authType));
        ssoHandler = new SsoHandler(this);
        try
        {
            ssoHandler.authorize(weiboListener);
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    private void authAlipay()
    {
        if (TextUtils.isEmpty(authInfo))
        {
            finishWithParamError();
            return;
        }

        // `authV2` is called inside this `Runnable`, which `TaskExecutor` runs, so the blocking
        // call stays off the thread that called `authAlipay`.
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                AuthTask authTask = new AuthTask(ZYAuthorActivity.this);
                Map<String, String> result = authTask.authV2(getAuthInfo(ZYAuthorActivity.this), true);
                AlipayResult authResult = new AlipayResult(result, true);
                // resultStatus 为9000且resultCode为200则代表授权成功
                if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200"))
                {
                    // The Alipay auth code is stored in `accessToken`; `expiresIn` is left unset
                    // and, unlike QQ and Weibo, nothing is written to `AuthStorage`.
                    AuthInfo succInfo = new AuthInfo("alipay");
                    succInfo.uid = authResult.getUserId();
                    succInfo.accessToken = authResult.getAuthCode();
                    deliverResult(ZYAuthorActivity.this, succInfo);
                }
                else
                {
                    // Every non-success status is reported with an empty message.
                    reportFailure(ZYAuthorActivity.this, "");
                }
            }
        };
        // 异步执行,同步化登录操作.
        TaskExecutor.execute(task);
    }

    private void authWeixin()
    {
        String wxAppId   = AuthManager.getAppId(getApplicationContext(), "weixin");
        IWXAPI tmpApi    = WXAPIFactory.createWXAPI(getApplicationContext(), wxAppId);
        Context tmpCtx   = this;
        // Both checks must pass; otherwise the flow ends with an empty error message and a toast.
        boolean bSupport = WeChatHelper.isWechatInstalled(tmpCtx, tmpApi)
                && WeChatHelper.supportsMidApi(tmpCtx, tmpApi);
        if (!bSupport)
        {
            finishWithMessage("");
            APP.showToast(R.string.weixin_not_install_or_support);
            return;
        }
        
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_message,snsapi_userinfo,snsapi_friend";
        // A fixed `state` string accompanies the request.
        req.state = "ZY_iReader";

        // 把req发送出去
        tmpApi.sendReq(req);
        // Finishes straight after sending, without any success, error or cancel notification from
        // this activity.
        finish();
    }

    /**
     * Each `finishWith…` method finishes first and then notifies `AuthManager` with `authType`;
     * `finish` also clears `ssoHandler`, so later results are not forwarded to Weibo.
     */
    private void finishWithResult(AuthInfo succInfo)
    {
        finish();
        AuthManager.notifySuccess(authType, succInfo);
    }

    /**
     * These static helpers take the activity explicitly, which is how the listener classes reach
     * its finishing methods and fields.
     */
    public static void reportFailure(ZYAuthorActivity who, String desc)
    {
        who.finishWithMessage(desc);
    }

    private void finishWithMessage(String msg)
    {
        finish();
        AuthManager.notifyError(authType, msg);
    }

    private void finishWithCancel()
    {
        finish();
        AuthManager.notifyCancel(authType);
    }

    private void finishWithParamError()
    {
        finish();
        AuthManager.notifyError(authType, "Params is Error!");
    }

    public static String getAuthType(ZYAuthorActivity who)
    {
        return who.authType;
    }

    public static  String getAuthInfo(ZYAuthorActivity who)
    {
        return who.authInfo;
    }

    public static void deliverResult(ZYAuthorActivity who, AuthInfo succInfo)
    {
        who.finishWithResult(succInfo);
    }

    public static void cancelAuth(ZYAuthorActivity who)
    {
        who.finishWithCancel();
    }

    /**
     * Dispatch compares exact, case-sensitive strings; any other value, such as "QQ", ends with a
     * parameter error.
     */
    private void startAuthorization()
    {
        if (TextUtils.isEmpty(authType))
        {
            finishWithParamError();
            return;
        }
        if (authType.equals("alipay"))
        {
            authAlipay();
        }
        else if (authType.equals("qq"))
        {
            authQq();
        }
        else if (authType.equals("weixin"))
        {
            authWeixin();
        }
        else if (authType.equals("weibo"))
        {
            // 触发新浪sdk的提前初始化
            DelayedRunnableManager.getInstance().runGroup("group_id_weibo_sdk_init");
            // The SDK-init group is run before the `SsoHandler` is created in `authorizeWeibo`.
            authorizeWeibo();
        }
        else
        {
            finishWithParamError();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Clearing `ssoHandler` after `super.finish()` stops `onActivityResult` from forwarding a late
     * result to Weibo.
     */
    @Override
    public void finish()
    {
        super.finish();
        ssoHandler = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The QQ and Weibo checks are independent rather than else-if, so one result may reach
        // both when `ssoHandler` is still set.
        super.onActivityResult(requestCode, resultCode, data);
        // QQ 登录的请求码
        if (requestCode == 11101)
        {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        if (null != ssoHandler) // 为空说明未走微博授权分支
        {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            // Cleared so a second result is never forwarded to the same handler.
            ssoHandler = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A null intent or missing extras leave `authType` null, which ends in a parameter error
        // below.
        Intent intent = getIntent();
        if (null != intent)
        {
            authType = intent.getStringExtra("AuthorType");
            authInfo = intent.getStringExtra("authInfo");
        }

        if (TextUtils.isEmpty(authType))
        {
            finishWithParamError();
            return;
        }

        // The listener must exist before `startAuthorization`, since `authQq` passes it to
        // `login`.
        qqListener = new QqAuthListener(this, authType);
        startAuthorization();
    }

}
