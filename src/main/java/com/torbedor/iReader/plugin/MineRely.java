package com.torbedor.iReader.plugin;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;

import org.json.JSONObject;

import analytics.AnalyticsTracker;

/**
 * What the "mine" pages use of the program: account changes and event tracking.
 */
public class MineRely {

    /**
     * Told when a request of the mine page has finished.
     */
    public interface IRequestListener {
        void onLoadComplete();
    }

    public static void addGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().addAccountChangeListener(callback);
    }

    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback callback) {
        Account.getInstance().removeAccountChangeListener(callback);
    }

    public static void sensorsTrack(String event, JSONObject properties) {
        AnalyticsTracker.track(event, properties);
    }
}
