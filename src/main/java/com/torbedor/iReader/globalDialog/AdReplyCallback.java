package com.torbedor.iReader.globalDialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * The ad module's answer to a float-ad request of GlobalDialogMgr. When it hands back an ad view
 * (first extra object), GlobalDialogMgr.showAdFloat shows it in the page's float (in place of an
 * operational float picture) and the request's callback hears param_result true; otherwise it
 * hears false, so the caller shows the operational float instead. The manager's request flag is
 * cleared either way.
 */
public class AdReplyCallback implements Callback {

    private final GlobalDialogMgr mManager;
    private final String mLocation;
    private final Callback mCallback;
    private final BaseFragment mFragment;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public AdReplyCallback(GlobalDialogMgr manager, String location, Callback callback, BaseFragment fragment) {
        mManager = manager;
        mLocation = location;
        mCallback = callback;
        mFragment = fragment;
    }

    @Override
    public void onReply(Bundle bundle, Object... args) {
        final Object ad = args != null && args.length > 0 ? args[0] : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mManager.requesting = false;
                boolean shown = mFragment != null && ad instanceof View && ad instanceof IAdView
                        && mManager.showAdFloat(mFragment, (IAdView) ad);
                LOG.I("GlobalDialogMgr:" + mLocation, shown ? "展示浮窗广告" : "没有浮窗广告");
                if (mCallback != null) {
                    Bundle result = new Bundle();
                    result.putBoolean("param_result", shown);
                    mCallback.onReply(result);
                }
            }
        });
    }
}
