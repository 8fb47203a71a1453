// Stand-in for the Sina Weibo SDK 4.x auth API (com.sina.weibo.sdk.auth), which no public registry serves
// (Maven Central has only the 11.x SDK, without SsoHandler): Weibo is never installed here, so
// authorize ends in onFailure and no token is given.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    public static final String MSG_NOT_INSTALLED = "Weibo is not installed";

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        if (listener != null) {
            listener.onFailure(new WbConnectErrorMessage(MSG_NOT_INSTALLED));
        }
    }

    /**
     * No Weibo activity was started, so there is no result to hand on.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
