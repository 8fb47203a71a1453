package com.torbedor.iReader.globalDialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;

/**
 * The ad module's answer to a float-ad request of GlobalDialogMgr. When it hands back an ad view
 * (first extra object), the view is shown in the page's float (in place of an operational float
 * picture) and the request's callback hears param_result true; otherwise it hears false, so the
 * caller shows the operational float instead. The manager's request flag is cleared either way.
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
                boolean shown = ad instanceof View && showAd((View) ad);
                LOG.I("GlobalDialogMgr:" + mLocation, shown ? "展示浮窗广告" : "没有浮窗广告");
                if (mCallback != null) {
                    Bundle result = new Bundle();
                    result.putBoolean("param_result", shown);
                    mCallback.onReply(result);
                }
            }
        });
    }

    private boolean showAd(View adView) {
        BaseFragment fragment = mFragment;
        if (fragment == null || fragment.getActivity() == null || fragment.isFinishing()
                || !(fragment.getView() instanceof ViewGroup)) {
            return false;
        }
        if (fragment.mFloatView == null) {
            fragment.mFloatView = (FloatViewGroup) LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.float_group_layout, null, false);
            fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
            ((ViewGroup) fragment.getView()).addView(fragment.mFloatView);
            fragment.mFloatView.setFragment(fragment);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(300);
            fragment.mFloatView.startAnimation(alphaAnimation);
        }
        fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
        ImageView picture = (ImageView) fragment.mFloatView.findViewById(R.id.float_pic);
        FrameLayout container = (FrameLayout) fragment.mFloatView.findViewById(R.id.custom_container);
        if (container == null) {
            return false;
        }
        if (picture != null) {
            picture.setVisibility(View.GONE);
        }
        Object old = fragment.mFloatView.getTag();
        if (old instanceof IAdView && old != adView) {
            ((IAdView) old).onDestroy();
        }
        container.removeAllViews();
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
        fragment.mFloatView.setTag(adView);
        return true;
    }
}
