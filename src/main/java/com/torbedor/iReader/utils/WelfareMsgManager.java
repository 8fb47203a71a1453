package com.torbedor.iReader.utils;

import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.vellelor.iReaderFree.AppBuildConfig;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONObject;

/**
 * Messages of the welfare (rewards) tab: fetched from the welfare server when the app starts and
 * when a push says there is news, kept in preferences until shown, and reported read. A new
 * message is announced with the in-app broadcast "receive_welfare_new_msg".
 */
public class WelfareMsgManager {

    public static final String ACTION_NEW_MSG = "receive_welfare_new_msg";
    private static final String KEY_MSG = "welfare_msg";

    /**
     * push_type of the fetch: at start, after a push.
     */
    private static final int FETCH_BOOT = 0;
    private static final int FETCH_NEW_MSG = 1;
    private static final int REPORT_READ = 2;

    public static class WelfareMsgBean {
        public String id;
        public String msg;
        /**
         * Shown as a red point only, without the bubble text.
         */
        public boolean isRedPoint;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("msg", msg);
                json.put("is_red_point", isRedPoint);
            } catch (Exception e) {
                LOG.e(e);
            }
            return json;
        }

        public static WelfareMsgBean fromJson(JSONObject json) {
            if (json == null || TextUtils.isEmpty(json.optString("id"))) {
                return null;
            }
            WelfareMsgBean bean = new WelfareMsgBean();
            bean.id = json.optString("id");
            bean.msg = json.optString("msg");
            bean.isRedPoint = json.optBoolean("is_red_point", false);
            return bean;
        }
    }

    /**
     * The message waiting to be shown, or null.
     */
    public static WelfareMsgBean getWelfareMsgFromSp() {
        String saved = SPHelper.getInstance().getString(KEY_MSG, "");
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        try {
            return WelfareMsgBean.fromJson(new JSONObject(saved));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static void clearWelfareMsg() {
        SPHelper.getInstance().remove(KEY_MSG);
    }

    public static void fetchWelfareMsgWhenBoot() {
        fetch(FETCH_BOOT);
    }

    public static void fetchWelfareMsgWhenNewMsg() {
        fetch(FETCH_NEW_MSG);
    }

    private static void fetch(int pushType) {
        HttpChannel channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, Object data) {
                if (event != PluginRely.HTTP_EVENT_ON_FINISH_STRING || data == null) {
                    return;
                }
                try {
                    String text = data instanceof byte[] ? new String((byte[]) data, "UTF-8") : data.toString();
                    JSONObject json = new JSONObject(text);
                    if (json.optInt("code", -1) != 0) {
                        return;
                    }
                    WelfareMsgBean bean = WelfareMsgBean.fromJson(json.optJSONObject("body"));
                    if (bean == null) {
                        return;
                    }
                    SPHelper.getInstance().setString(KEY_MSG, bean.toJson().toString());
                    LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(new Intent(ACTION_NEW_MSG));
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
        channel.getAsync(URL.appendURLParam(URL.URL_BASE_PHP + AppBuildConfig.pushReceivePath + pushType));
    }

    /**
     * Tells the welfare server the message was seen.
     */
    public static void reportHasReadMsg(WelfareMsgBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.id)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.getAsync(URL.appendURLParam(URL.URL_BASE_PHP + AppBuildConfig.pushReceivePath + REPORT_READ + "&id="
                + bean.id));
    }
}
