/*
 * Turns a received login intent into a LoginCallback call: the loginSuccess extra is passed on as
 * the result, and the needFinishAnimation extra picks onFinish over onResult.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

    public static final String KEY_LOGIN_SUCCESS = "loginSuccess";
    public static final String KEY_LOGIN_FINISH = "MSG_NOTIFIY_LOGIN_FINISH";
    public static final String KEY_CHANGE_PWD_SUCCESS = "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS";
    public static final String KEY_NEED_FINISH_ANIMATION = "needFinishAnimation";
    public LoginCallback listener;

    public LoginBroadReceiver(LoginCallback callback) {
        listener = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback set, the intent is dropped.
        if (listener != null) {
            // A missing extra reads as false, so an intent carrying neither key reports a failed
            // result through onResult.
            boolean success = intent.getBooleanExtra(KEY_LOGIN_SUCCESS, false);
            if (intent.getBooleanExtra(KEY_NEED_FINISH_ANIMATION, false)) {
                listener.onFinish(success);
            } else
                listener.onResult(success);
        }
    }

    public interface LoginCallback {
        void onResult(boolean isSuccess);

        void onFinish(boolean isSuccess);
    }

}
