// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which no public registry serves:
// QQ is never installed here, so login and every share end in onError and nothing is sent.
// A token set by the caller is kept and read back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    public static final int ERROR_NOT_INSTALLED = -1;
    public static final String MSG_NOT_INSTALLED = "QQ is not installed";

    private final QQToken qqToken = new QQToken();
    private String openId;
    private long expiresIn;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        reportNotInstalled(listener);
        return ERROR_NOT_INSTALLED;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportNotInstalled(listener);
    }

    /**
     * No QQ activity was started, so there is never a result to hand on.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * expiresIn is in seconds from now; getExpiresIn returns the time it ends, in milliseconds.
     */
    public void setAccessToken(String token, String expiresIn) {
        qqToken.setAccessToken(token);
        this.expiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    private static void reportNotInstalled(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, MSG_NOT_INSTALLED, null));
        }
    }
}
