/*
 * Forwards business-module calls to mBinder, which is inherited from Proxy. These cover page
 * loads, JavaScript actions, exposure and click reports, fragment lifecycle and SDK shutdown. When
 * no binder is present, calls are skipped or return null or false. Every method except init and
 * getModuleId first runs the DelayedRunnableManager group "group_id_before_using_businessproxy"
 * before its null check, so that group runs even when the binder is missing. onClick and the
 * two-argument onExpose also require SdkInitializer to report that it is initialized.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import zalverel.sdk.SdkInitializer;
import zalverel.delayedrun.DelayedRunnableManager;

import org.json.JSONObject;

/**
 * Keeps no fields of its own; every call reads the inherited mBinder at the moment it runs.
 */
public class BusinessProxy extends Proxy<IBusinessBinder> implements IBusinessBinder {

    /**
     * Unlike the other forwarding methods, init does not trigger the delayed group, so the binder
     * is initialized without that group being run first.
     */
    public void init(Context context, String clientId) {
        if (mBinder != null) {
            mBinder.init(context, clientId);
        }
    }

    public void stop(String clientId) {
        // The group runs before the null check, so calling stop triggers it even when there is no
        // binder to stop.
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.stop(clientId);
        }
    }

    public boolean processUrl(String url) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            return mBinder.processUrl(url);
        }
        // False when unbound, so the caller cannot tell a missing module from a binder that itself
        // returned false.
        return false;
    }

    /**
     * 页面加载完成
     */
    public void onPageFinish(String url ) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
             mBinder.onPageFinish(url );
        }
    }

    public boolean onJSAction(JavascriptAction action, String url, String stat_code) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            // Passes action, url and stat_code unchanged; with no binder the JavaScript action
            // gets false.
            return mBinder.onJSAction(action, url, stat_code);
        }
        return false;
    }

    @Override
    public void onClick(String clientId) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        // Forwards only when a binder exists and SdkInitializer reports ready; otherwise the click
        // is dropped with no error, though the group has already run.
        if (mBinder != null && SdkInitializer.isInitialized()) {
            mBinder.onClick(clientId);
        }
    }

    @Override
    public void onExpose(String clientId) {
        // This single-argument onExpose has no SdkInitializer check, so it forwards whenever a
        // binder exists, unlike the overload that takes a View.
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onExpose(clientId);
        }
    }


    @Override
    public void onJSExpose(String id, View view) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
             mBinder.onJSExpose(id, view);
        }
    }

    @Override
    public void onJSVideoExpose(String id, View view) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onJSVideoExpose(id, view);
        }
    }

    @Override
    public void onVideoExpose(String id, View view, int visiblePercents) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        // visiblePercents is passed through unchecked; any range rule is left to the binder.
        if (mBinder != null) {
            mBinder.onVideoExpose(id, view, visiblePercents);
        }
    }

    @Override
    public void onExpose(String clientId, final View view) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        // Same gate as onClick: before SDK initialization the view exposure is dropped, not stored
        // for later.
        if (mBinder != null && SdkInitializer.isInitialized()) {
            mBinder.onExpose(clientId,view);
        }
    }

    @Override
    public IReadWidget getReadWidget(Activity activity, ViewGroup parent) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            // Returns null with no binder, so callers must handle a missing reading widget before
            // adding it to parent.
            return mBinder.getReadWidget(activity, parent);
        }
        return null;
    }

    @Override
    public void onFragmentPause(BaseFragment fragment) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onFragmentPause(fragment);
        }
    }

    @Override
    public void onFragmentResume(BaseFragment fragment) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onFragmentResume(fragment);
        }
    }

    @Override
    public void onFragmentDestroy(BaseFragment fragment) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onFragmentDestroy(fragment);
        }
    }

    @Override
    public void onFragmentRefresh(BaseFragment fragment, String reason) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.onFragmentRefresh(fragment, reason);
        }
    }

    @Override
    public void terminateSDK() {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        // Shutdown still triggers the group first, then forwards only if a binder exists.
        if (mBinder != null) {
            mBinder.terminateSDK();
        }
    }
    @Override
    public void setWebViewContainer(View view, Bundle arguments) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.setWebViewContainer(view, arguments);
        }
    }

    @Override
    public void setLogState(boolean log) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.setLogState(log);
        }
    }

    @Override
    public void miaozhenJsExpose(JSONObject jsonObject) {
        DelayedRunnableManager.getInstance().runGroup("group_id_before_using_businessproxy");
        if (mBinder != null) {
            mBinder.miaozhenJsExpose(jsonObject);
        }
    }

    @Override
    public String getModuleId() {
        // Fixed key for the business module, distinct from the ad proxy's key.
        return "pluginwebdiff_business";
    }
}
