/*
 * Binds a third-party account when a web page asks for it, then reports the result back to that
 * page by running JavaScript in its WebView. startBind stores the WebView, the callback name and
 * the platform in public fields that the later callbacks read. It then takes one of two paths. The
 * first is a ThirdPartyLoginTask authorized through AuthorHelper, whose results arrive in
 * bindCallback and accountChangeCallback. The second is AuthManager.startAuth, whose results
 * arrive in bindListener. Each report to the page posts a Runnable to the application handler, and
 * that Runnable calls loadUrl.
 */
package zalverel.account2;

import android.webkit.WebView;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import zalverel.account.AuthListener;
import zalverel.account.AuthorHelper;
import zalverel.account.ThirdPartyLoginTask;
import zalverel.auth.AuthCallback;
import zalverel.auth.AuthInfo;
import zalverel.auth.AuthManager;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBindHandler {
    public WebView webView;
    public String jsCallback;
    public String platform;

    /**
     * The fields are set before the quick-click check. A repeat tap that is then rejected still
     * replaces the WebView and callback name that any earlier pending request will report to.
     */
    public void startBind(WebView webView, String platform, String jsCallback, boolean useAuthManager, String cid, boolean mergeAccount) {
        this.webView = webView;
        this.jsCallback = jsCallback;
        this.platform = platform;

        // When this returns early, no request starts and the page gets no result.
        if (Util.inQuickClick(200L)) {
            return;
        }

        if (!useAuthManager) {
            bindRequest = new ThirdPartyLoginTask();
            bindRequest.setListener(bindCallback);
            bindRequest.setAccountChangeCallback(accountChangeCallback);
            // Merge checking is always on for this path. mergeAccount only decides the
            // setNewAccount value.
            bindRequest.setMergeCheckEnabled(true);
            bindRequest.setNewAccount(mergeAccount);
            AuthorHelper helper = new AuthorHelper(bindRequest);
            helper.authorize(APP.getAppContext(), platform);
        } else {
            // Uses the current Activity as context, or the application context when none is
            // current.
            AuthManager.startAuth(null == APP.getCurrActivity() ? APP.getAppContext() : APP.getCurrActivity(), platform, bindListener, cid);
        }
    }

    /**
     * Always takes the ThirdPartyLoginTask path, passing an empty cid.
     */
    public void bind(WebView webView, String platform, String jsCallback, boolean mergeAccount) {
        startBind(webView, platform, jsCallback, false, "", mergeAccount);
    }

    /**
     * A new task is made by each startBind call that does not use AuthManager.
     */
    public ThirdPartyLoginTask bindRequest;
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String previousAccount, String newAccount) {
            // Shows a toast only when both account strings are non-empty and differ. The toast
            // says this platform is already bound to another account.
            if (!StringUtils.isNullString(previousAccount) && !StringUtils.isNullString(newAccount)) {
                if (!previousAccount.equals(newAccount)) {
                    String platformName = getPlatformName();
                    // Platforms with no display name give an empty string, so no toast is shown
                    // for them.
                    if (!StringUtils.isNullString(platformName)) {
                        String errMsg = "该" + platformName + "已绑定其他账号";
                        PluginRely.showToast(errMsg);
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String previousAccount, String newAccount) {
            return false;
        }
    };
    public AuthListener bindCallback = new AuthListener() {
        @Override
        public void onAuthFinish() {
        }

        @Override
        public void onAuthStart() {
        }

        @Override
        public void onAuthResult(boolean ok, int errorCode) {
            // Code 30000 shows the same platform-named toast as onBeforeAccountChange. It returns
            // without calling the page.
            if (errorCode == 30000) {
                String platformName = getPlatformName();
                if (!StringUtils.isNullString(platformName)) {
                    String errMsg = "该" + platformName + "已绑定其他账号";
                    PluginRely.showToast(errMsg);
                }
                return;
            }
            // Code 20508 shows a generic bound-elsewhere toast through APP instead of PluginRely.
            // It also skips the page callback.
            if (errorCode == 20508) {
                String errMsg = "已被其他账号绑定";
                APP.showToast(errMsg);
                return;
            }
            // Only a success reaches the page. A failure with any other code calls nothing.
            if (ok && null != webView && !StringUtils.isNullString(jsCallback)) {
                // The call is posted to the application handler rather than made on the thread
                // that delivers the result. It takes no arguments: a jsCallback of onBound runs
                // javascript:onBound().
                IreaderApplication.getInstance().getHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + jsCallback + "()");
                            }
                        }
                );
            }
        }
    };
    public AuthCallback bindListener = new AuthCallback() {
        @Override
        public void onAuthResult(String cid, int result, final AuthInfo info, String msg) {
            // Result 1 reports success with the uid. Results 2 and 3 report failure with an empty
            // code. Any other result sends nothing to the page.
            switch (result) {
                case 1:
                    // info is read only in this case, so it must be non-null when the result is 1.
                    sendResultToWeb(true, info.uid);
                    break;
                case 2:
                case 3:
                    sendResultToWeb(false, "");
                    break;
            }
        }
    };

    /**
     * Maps qq, weixin and weibo to display names. Any other value, or an empty platform, gives an
     * empty string, and the callers then skip their toast.
     */
    private String getPlatformName() {
        if (!StringUtils.isNullString(platform)) {
            switch (platform) {
                case "qq":
                    return "QQ";
                case "weixin":
                    return "微信";
                case "weibo":
                    return "微博";
            }
        }
        return "";
    }

    /**
     * Calls jsCallback(success, json), where json holds the code. For example, a weixin success
     * with uid 42 runs javascript:cb(true,{"code":"42","appId":...}).
     */
    private void sendResultToWeb(boolean success, String code) {
        // With no WebView or no callback name, the result is dropped without notice.
        if (webView != null && !StringUtils.isNullString(jsCallback)) {
            IreaderApplication.getInstance().getHandler().post(
                    new Runnable() {

                        @Override
                        public void run() {
                            String jsonStr;
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", code);
                                // Only weixin adds appId, which is read from AuthManager when the
                                // Runnable runs.
                                if ("weixin".equals(platform)) {
                                    jsonObject.put("appId", AuthManager.getAppId(APP.getAppContext(), platform));
                                }
                                jsonStr = jsonObject.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // On a JSONException the payload is empty, yet the script still
                                // runs with nothing after the comma, as in cb(true,).
                                jsonStr = "";
                            }
                            webView.loadUrl("javascript:" + jsCallback + "(" + success + "," + jsonStr + ")");
                        }
                    }
            );
        }
    }
}
