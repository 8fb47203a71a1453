/*
 * Requests reward-video preloads through the AdProxy returned by ProxyFactory, encoding each
 * request as a Bundle built with RewardVideoKeys. Both methods set the reward-video action code,
 * the placement position and preLoadKey true, and the code-ID variant also adds codeIdKey. Replies
 * are only logged, and nothing happens when no proxy is available.
 */
package app.adsdk;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

public class RewardVideoPreloader {

    public static RewardVideoPreloader instance;

    /**
     * Lazily creates the single instance with double-checked locking on the class; the outer check
     * skips the lock once instance is set.
     */
    public static RewardVideoPreloader getInstance() {
        if (instance == null) {
            synchronized (RewardVideoPreloader.class) {
                if (instance == null) {
                    instance = new RewardVideoPreloader();
                }
            }
        }
        return instance;
    }

    /**
     * 有codeId 的预加载
     */
    public void preloadRewardVideoWithCode(String position, String codeId) {
        LOG.D("GZGZ", "performPreLoadRewardVideo " + position);
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        // A null proxy means the request is dropped with no callback and no error.
        if (adProxy != null) {
            Bundle data = new Bundle();
            data.putInt(RewardVideoKeys.actionKey, RewardVideoKeys.actionCode);
            data.putString(RewardVideoKeys.positionKey, position);
            data.putBoolean(RewardVideoKeys.preLoadKey, true);
            data.putString(RewardVideoKeys.codeIdKey, codeId);
            adProxy.transact(data, new Callback() {
                @Override
                public void onReply(Bundle data, Object... args) {
                    // The reply Bundle is only logged; the preload result is not passed back to
                    // the caller.
                    LOG.D("GZGZ", "onReply " + data.toString());
                }
            });
        }
    }

    /**
     * 正常预加载
     */
    public void preloadRewardVideo(String position) {
        LOG.D("GZGZ", "performPreLoadRewardVideo " + position);
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            Bundle data = new Bundle();
            data.putInt(RewardVideoKeys.actionKey, RewardVideoKeys.actionCode);
            data.putString(RewardVideoKeys.positionKey, position);
            data.putBoolean(RewardVideoKeys.preLoadKey, true);
            adProxy.transact(data, new Callback() {
                @Override
                public void onReply(Bundle data, Object... args) {
                    LOG.D("GZGZ", "onReply " + data.toString());
                }
            });
        }
    }
}
