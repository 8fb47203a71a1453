/*
 * Forwards every IAdBinder ad call to the binder held in mBinder, which is inherited from Proxy,
 * so callers can use the ad module through one object whether or not it is loaded. Each method
 * except getModuleId first checks mBinder. When it is null, methods with a result return a neutral
 * default (null, false or 0) and void methods do nothing. getModuleId names the module this proxy
 * stands for. isReadPrefaceHotBootOpen is the one method that also swallows any Throwable from the
 * binder.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.torbedor.iReader.bookshelf.ui.polyeye.IPolyEyeListener;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdPosManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.reject.VersionCode;

/**
 * Reads mBinder afresh in each call, so a result depends on whether a binder is present at call
 * time, not when the proxy was built.
 */
public class AdProxy extends Proxy<IAdBinder> implements IAdBinder {

    @Override
    public IAdPosManager getAdPosManager(Activity activity, String pos, Bundle data, Handler handler) {
        // Returns null rather than throwing when no ad module is bound, so callers of
        // getAdPosManager must handle a missing manager.
        if (mBinder != null) {
          return   mBinder.getAdPosManager(activity,pos,data,handler);
        }
        return null;
    }

    @Override
    public IAdView getAdView(String pos, Activity activity) {
        if (mBinder != null) {
            return mBinder.getAdView(pos, activity);
        }
        return null;
    }

    @Override
    public void onEventMsg(int msgWhat, String msg) {
        if (mBinder != null) {
            mBinder.onEventMsg(msgWhat, msg);
        }
    }

    @Override
    public void loadAdStrategy(String location, String source) {
        if (mBinder != null) {
            mBinder.loadAdStrategy(location, source);
        }
    }

    @Override
    public String[] getAdSource(String posId) {
        if (mBinder != null) {
            return mBinder.getAdSource(posId);
        }
        return null;
    }

    @Override
    public boolean isShowAd(Bundle bundle) {
        // When unbound this reports false, so with no ad module the caller is told not to show an
        // ad.
        if (mBinder != null) {
            return mBinder.isShowAd(bundle);
        }
        return false;
    }

    @Override
    public void doCommand(Activity activity, WebView view, String orderId) {
        if (mBinder != null) {
            mBinder.doCommand(activity, view, orderId);
        }
    }

    @Override
    public Bundle getExitWindowParams() {
        if (mBinder != null) {
            return mBinder.getExitWindowParams();
        }
        return null;
    }

    @Override
    @VersionCode(7170000)
    public int getAdResId(String opt, String resId, String type) {
        if (mBinder != null) {
            return mBinder.getAdResId(opt, resId, type);
        }
        // 0 is the fallback resource ID when no binder exists; it is returned as is, so callers
        // must check for it before treating it as a real resource.
        return 0;
    }

    @Override
    @VersionCode(7170000)
    public String getRewardViewButtonHtml(int buttonType, String title, int style, String hexColor,
                                          boolean needCoin,
                                          boolean isVideo, int leftResId, int centerResId, int rightResId) {
        if (mBinder != null) {
            // Arguments go through by position: the third int, named style here, fills the slot
            // the interface calls width, and buttonType fills the interface's style.
            return mBinder.getRewardViewButtonHtml(buttonType, title, style, hexColor, needCoin, isVideo, leftResId,
                    centerResId, rightResId);
        }
        return null;
    }

    @Override
    public boolean isRewardTimeValid() {
        if (mBinder != null) {
            return mBinder.isRewardTimeValid();
        }
        return false;
    }


    @Override
    public boolean hasChapterEndRewardVideo() {
        if (mBinder != null) {
            return mBinder.hasChapterEndRewardVideo();
        }
        return false;
    }

    @Override
    @VersionCode(7170000)
    public void updateShowRewardVideoInterval(int cntMinus1) {
        if (mBinder != null) {
            mBinder.updateShowRewardVideoInterval(cntMinus1);
        }
    }

    @Override
    public boolean isReadPrefaceHotBootOpen() {
        // Wraps the forward in a catch of Throwable, the only method here that does, so an error
        // thrown inside the ad module is swallowed instead of reaching the caller.
        try {
            if (mBinder != null) {
                return mBinder.isReadPrefaceHotBootOpen();
            }
        } catch (Throwable e) {

        }
        // Reached both when mBinder is null and after a swallowed Throwable, so the two outcomes
        // look the same to the caller.
        return false;
    }

    @Override
    @VersionCode(7170000)
    public String getPlayAdSource(String posId) {
        if (mBinder != null) {
            return mBinder.getPlayAdSource(posId);
        }
        return null;
    }

    @Override
    public void onDestory() {
        if (mBinder != null) {
            mBinder.onDestory();
        }
    }


    @Override
    public ISplashView getSplashView(Context context, Handler eventHandler) {
        if (mBinder != null) {
            return mBinder.getSplashView(context, eventHandler);
        }
        return null;
    }

    @Override
    public Bundle getPopExitWindowParams() {
        if (mBinder != null) {
            return mBinder.getPopExitWindowParams();
        }
        return null;
    }

    @Override
    public void reportRewardVideoMonitor(String type, String posId, String playId, String from, long playTime) {
        if (mBinder != null) {
            mBinder.reportRewardVideoMonitor(type, posId, playId,from, playTime);
        }
    }

    @Override
    public IAdView getAdView(String posId, Activity activity, Handler handler) {
          if (mBinder != null) {
            return mBinder.getAdView(posId,activity,handler);
        }
        return null;
    }

    @Override
    public void registerPolyEyeTwoLevelListener (String posId, IPolyEyeListener listener) {
        if (mBinder != null) {
            mBinder.registerPolyEyeTwoLevelListener(posId, listener);
        }
    }

    @Override
    public void unRegisterPolyEyeTwoLevelListener (String posId) {
        if (mBinder != null) {
            mBinder.unRegisterPolyEyeTwoLevelListener(posId);
        }
    }

    /**
     * Fixed key for the ad module; BusinessProxy returns a different key for its own module.
     */
    @Override
    public String getModuleId() {
        return "pluginwebdiff_ad";
    }
}
