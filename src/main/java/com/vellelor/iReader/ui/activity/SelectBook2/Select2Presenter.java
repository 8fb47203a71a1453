/*
 * Passes the fragment's preference choice on in two independent ways: a Handler message for in-app
 * receivers and a signed GET request that stores the flag on the server. Neither step waits for
 * the other, and neither reports back to the fragment.
 */
package com.vellelor.iReader.ui.activity.SelectBook2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import urlparam.UrlParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class Select2Presenter extends FragmentPresenter<Select2Fragment> {
    public Select2Presenter(Select2Fragment view) {
        super(view);
    }

    /**
     * The query holds the user name, the sign fields from PluginRely, then flag, and it is
     * appended after URL_SET_PREFERENCE. The listener ignores every event, so the reply and any
     * failure are dropped.
     */
    public void requestSetPreference(String flag) {
        Map<String, String> get_param = new HashMap<String, String>();
        get_param.put("", PluginRely.getUserName());
        PluginRely.addSignParam(get_param);
        get_param.put("flag", flag + "");
        String url = UrlParamEncoder.encode(get_param, "");
        url = URL.URL_SET_PREFERENCE + url;
        url = PluginRely.appendURLParam(url);
        PluginRely.IPluginHttpListener callBack = new PluginRely.IPluginHttpListener() {
            @Override public void onHttpEvent(int msg, Object event, Object... Params) {
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), callBack, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends only while the view is attached. It uses the fragment's handler, falls back to the
     * app-wide one, and sends nothing if both are null. obj holds which boxed as an Integer, for
     * example -2 for skip.
     */
    public void notifyPreferenceComplete(int which) {
        LOG.E("common_reyun_Select","选男女结束了");
        if (isViewAttached()) {
            LOG.E("common_reyun_Select","getHandler to sendMessage");
            Handler handler = mView.getHandler();
            if (handler == null) {
                handler = APP.getCurrHandler();
            }
            if (handler != null) {
                Message msg = Message.obtain();
                msg.what = 920020;
                msg.obj = which;
                LOG.E("common_reyun_Select","sendMessage MSG_NEW_USER_PREFERENCE_COMPLETE");
                handler.sendMessage(msg);
            }
        }
    }
}
