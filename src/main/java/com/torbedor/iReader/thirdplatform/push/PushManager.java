package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;

import zalverel.push.MultiPushAgent;

/**
 * Keeps the tokens of the phone makers' push channels and registers a new token with the push
 * server for the current user.
 */
public class PushManager {

    private static final String KEY_TOKEN = "push_vendor_token_";

    private static volatile PushManager sInstance;

    public static PushManager getInstance() {
        if (sInstance == null) {
            synchronized (PushManager.class) {
                if (sInstance == null) {
                    sInstance = new PushManager();
                }
            }
        }
        return sInstance;
    }

    public String getToken(String channel) {
        return SPHelper.getInstance().getString(KEY_TOKEN + channel, "");
    }

    /**
     * Stores the token; a changed one is registered for the signed-in user name.
     */
    public void updateToken(PushToken pushToken) {
        if (pushToken == null || TextUtils.isEmpty(pushToken.token)) {
            return;
        }
        String old = getToken(pushToken.channel);
        SPHelper.getInstance().setString(KEY_TOKEN + pushToken.channel, pushToken.token);
        String userName = Account.getInstance().getUserName();
        if (pushToken.token.equals(old) || TextUtils.isEmpty(userName)) {
            return;
        }
        LOG.I("PushManager", "register token of " + pushToken.channel);
        zalverel.push.PushManager.getInstance().sendPushRegistration(pushToken.channel, pushToken.token,
                MultiPushAgent.getInstance().getChannelId(), userName);
    }
}
