/*
 * Static entry point for an in-process broadcast bus: every register, unregister and send call
 * forwards to one shared ActionObservable held in a static field, so all callers in the process
 * see the same set of receivers. The string constants are intent actions. A receiver gets an
 * intent only when its IntentFilter lists that exact action string, so the mixed upper and lower
 * case values must be used exactly as written.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

public class ActionManager {
    public static final String ACTION_WIFI_CLIENT_EXIT   = "ACTION_WIFI_CLIENT_EXIT";

    public static final String ACTION_DEL_IDEA           = "action_delete_idea";
    public static final String ACTION_PLUGIN_DOWNLOAD    = "action_plugin_download";
    public static final String ACTION_PLUGIN_INFO        = "action_plugin_info";
    public static final String ACTION_PLUGIN_INSTALL     = "action_plugin_install";
    public static final String ACTION_BATCH_DOWNLOAD_CHECK   = "action_batch_download_check";
    public static final String ACTION_BATCH_DOWNLOAD_ASSET   = "action_batch_download_query_asset";
    public static final String ACTION_BATCH_DOWNLOAD_ADD_BOOKSHELFT   = "action_batch_download_add_bookshelf";

    public static final String ACTION_CARTOON_CHECK = "action_cartoon_check";
    public static final String ACTION_CLOSE                 = "ACTION_CLOSE";
    public static final String ACTION_REWARD_VIDEO_COMPLETE = "ACTION_REWARD_VIDEO_COMPLETE";
    public static final String ACTION_WIFI_SERVER_EXIT = "ACTION_WIFI_SERVER_EXIT";
    public static final String ACTION_WIFI_SENDING_DUMPEPUB = "ACTION_WIFI_SENDING_DUMPEPUB";

    public static final String ACTION_WIFI_SENDING = "ACTION_WIFI_SENDING";

    public static final String ACTION_WIFI_SENDING_DATACHANGED = "ACTION_WIFI_SENDING_DATACHANGED";
    public static final String ACTION_WIFI_SENDING_PROGRESS = "ACTION_WIFI_SENDING_PROGRESS";
    public static final String ACTION_WIFI_SENDING_STATUS = "ACTION_WIFI_SENDING_STATUS";

    public static final String ACTION_WIFI_SENDING_LAST_FAIL = "ACTION_WIFI_SENDING_LAST_FAIL";
    public static final String ACTION_CLICK_PAUSE = "ACTION_CLICK_PAUSE";
    /**
     * 接收文件
     */
    public static final String ACTION_WIFI_RECEIVE_FILELIST   = "ACTION_WIFI_RECEIVE_FILELIST";
    public static final String ACTION_WIFI_RECEIVE_FILE   = "ACTION_WIFI_RECEIVE_FILE";
    public static final String ACTION_INIT_AD = "ACTION_INIT_AD";

    public static final String ACTION_SHOW_JS_PUSH_DIALOG = "ACTION_SHOW_JS_PUSH_DIALOG";

    /**
     * Single instance shared by the whole process; the static methods read this field on each
     * call, so assigning a new observable here would cut off every receiver registered through the
     * old one.
     */
    public static ActionObservable observable = new ActionObservable();

    /* 注册 一个 broadcast action */
    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver receiver, IntentFilter filter) {
        // Throws if either argument is null or the receiver is already registered. The receiver is
        // held only weakly, so the caller must keep its own reference to it.
        observable.registerBroadcastReceiver(receiver, filter);
    }

    /* 反注册所有的 broadcast action */
    public static void unregisterAll() {
        // Drops every receiver in the process, including ones registered by other components,
        // because the registry is shared.
        observable.unregisterAll();
    }

    /* 取消注册 针对指定 broadcast action 次数可能多次 */
    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver receiver) {
        observable.unregisterBroadcastReceiver(receiver);
    }

    /* 发送 */
    public static void sendBroadcast(Intent intent) {
        // Delivery happens synchronously on the calling thread, so every matching receiver has run
        // before this returns.
        observable.sendBroadcast(intent);
    }

    /* 发送有序广播 */
    public static boolean sendOrderedBroadcast(Intent intent) {
        // Returns true when some receiver called abortBroadcastImp and so stopped delivery to the
        // ones ranked after it.
        return observable.sendOrderedBroadcast(intent);
    }

}
