// Stand-in for the Umeng one-key login SDK (com.umeng.umverify), which no public registry serves:
// one-key login is never available here, so getLoginToken reports a failure to the token
// listener and no token is given; no login page is shown.
package com.umeng.umverify;

import android.content.Context;

import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.umeng.umverify.view.UMAuthRegisterViewConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class UMVerifyHelper {

    public static final String CODE_NOT_AVAILABLE = "-1";
    public static final String MSG_NOT_AVAILABLE = "one-key login is not available";

    private static UMVerifyHelper instance;

    private UMTokenResultListener authListener;
    private UMAuthUIControlClickListener uiClickListener;
    private UMAuthUIConfig authUIConfig;
    private final Map<String, UMAuthRegisterViewConfig> registerViews = new LinkedHashMap<>();

    private UMVerifyHelper(UMTokenResultListener listener) {
        authListener = listener;
    }

    public static synchronized UMVerifyHelper getInstance(Context context, UMTokenResultListener listener) {
        if (instance == null) {
            instance = new UMVerifyHelper(listener);
        } else {
            instance.authListener = listener;
        }
        return instance;
    }

    public void setAuthSDKInfo(String info) {
    }

    public void setAuthListener(UMTokenResultListener listener) {
        authListener = listener;
    }

    public void setUIClickListener(UMAuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setLoggerEnable(boolean enable) {
    }

    public void setAuthUIConfig(UMAuthUIConfig config) {
        authUIConfig = config;
    }

    public void addAuthRegistViewConfig(String name, UMAuthRegisterViewConfig config) {
        registerViews.put(name, config);
    }

    public void removeAuthRegisterViewConfig() {
        registerViews.clear();
    }

    /**
     * No layout registrations are kept, so there is nothing to remove.
     */
    public void removeAuthRegisterXmlConfig() {
    }

    public void getLoginToken(Context context, int timeout) {
        if (authListener == null) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", CODE_NOT_AVAILABLE);
            result.put("msg", MSG_NOT_AVAILABLE);
        } catch (JSONException e) {
            // put with a non-null key and a string value does not throw
        }
        authListener.onTokenFailed(result.toString());
    }

    /**
     * No login page is shown, so there is nothing to close.
     */
    public void quitLoginPage() {
    }

    /**
     * No login page is shown, so there is no loading indicator to hide.
     */
    public void hideLoginLoading() {
    }

    /**
     * No verification has run, so there is no id.
     */
    public String getVerifyId(Context context) {
        return null;
    }
}
