package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

/**
 * The business module: third-party exposure and click reports, the web pages it watches and the
 * widget it puts into the reader.
 */
public interface IBusinessBinder extends IBinder {

    void init(Context context, String clientId);

    void stop(String clientId);

    /**
     * True when the module handled url itself.
     */
    boolean processUrl(String url);

    void onPageFinish(String url);

    boolean onJSAction(JavascriptAction action, String url, String stat_code);

    void onClick(String clientId);

    void onExpose(String clientId);

    void onExpose(String clientId, View view);

    void onJSExpose(String id, View view);

    void onJSVideoExpose(String id, View view);

    void onVideoExpose(String id, View view, int visiblePercents);

    IReadWidget getReadWidget(Activity activity, ViewGroup parent);

    void onFragmentPause(BaseFragment fragment);

    void onFragmentResume(BaseFragment fragment);

    void onFragmentDestroy(BaseFragment fragment);

    void onFragmentRefresh(BaseFragment fragment, String reason);

    void terminateSDK();

    void setWebViewContainer(View view, Bundle arguments);

    void setLogState(boolean log);

    void miaozhenJsExpose(JSONObject jsonObject);
}
