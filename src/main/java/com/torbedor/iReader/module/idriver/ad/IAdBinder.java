package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.torbedor.iReader.bookshelf.ui.polyeye.IPolyEyeListener;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

/**
 * 广告
 */
public interface IAdBinder extends IBinder {

    /**
     * Returns the manager for ad position pos, and getSplashView directs callers here instead.
     * Through AdProxy this is null when no binder is set, so callers must check the result.
     */
    IAdPosManager getAdPosManager(Activity activity, String pos, Bundle data, Handler handler);

    /**
     * 获得广告位
     * @param pos
     * @param activity
     * @return
     * 已更换为{@link #getAdView(String, Activity, Handler)}
     */
    @Deprecated
    IAdView getAdView(String pos, Activity activity);

    /**
     * 获得广告位
     * @param pos
     * @param activity
     * @return
     */
    IAdView getAdView(String pos, Activity activity, Handler handler);

    /**
     * 生命周期通知
     * @param msgWhat
     */
    void onEventMsg(int msgWhat, String msg);

    void loadAdStrategy(String location, String source);

    @Deprecated
    String[] getAdSource(String posId);

    /**
     * Through AdProxy this is false when no binder is set, so no ad is shown in that case.
     */
    boolean isShowAd(Bundle bundle);

    void doCommand(Activity activity, WebView view, String orderId);

    /**
     * 引擎banner默认启动参数
     * @return
     */
    @VersionCode(7170000)
    Bundle getExitWindowParams();

    /**
     * 将HTML5中的字符串转换为安卓中的resId
     * @param opt 操作（#nsstring 为定制图，固定)
     * @param resId 传入资源ID
     * @param type 解析HTML5的type为string
     * @return
     */
    @VersionCode(7170000)
    int getAdResId(String opt, String resId, String type);

    /**
     * 获取Dialog 样式
     * @param style 见ButtonStyle
     * @param title
     * @return
     */
    @VersionCode(7170000)
    String getRewardViewButtonHtml(int style, String title, int width, String hexColor, boolean needCoin, boolean isVideo, int leftResId, int centerResId, int rightResId);

    /**
     * 是否已经过了插页激励视频的时间间隔
     * @return
     */
    @VersionCode(7170000)
    boolean isRewardTimeValid();

    /**
     * 是否有章节末激励视频
     * @return
     */
    @VersionCode(7170000)
    boolean hasChapterEndRewardVideo();

    /**
     * 将章节末的激励视频请求间隔起作用
     * @param cntMinus1
     */
    @VersionCode(7170000)
    void updateShowRewardVideoInterval(int cntMinus1);

    /**
     * 当前场景有广告，是否开启热启不显示广告
     * @return
     */
    boolean isReadPrefaceHotBootOpen();

    /**
     * 获得当前正在加载的广告源
     * @return
     */
    @VersionCode(7170000)
    String getPlayAdSource(String posId);

    /**
     * The spelling onDestory is part of the contract. AdProxy overrides it by this exact name, so
     * a rename must change both.
     */
    void onDestory();

    /**
     * 获取插屏开屏
     *
     * @return
     * @deprecated use {@link #getAdPosManager(Activity, String, Bundle, Handler)}
     */
    @Deprecated
    ISplashView getSplashView(Context context, Handler handler);


    @VersionCode(7200000)
    Bundle getPopExitWindowParams();

    /**
     * 上报激励视频监控数据
     *
     * @param type 监控类型 监控类型 start 开始事件（开始时间与加载时间可以由此事件中获得）;click 点击事件;over 广告及激励完成;error 异常
     * 点击时必传
     * @param posId 广告位Id
     * @param playId 激励id
     *
     */
    @VersionCode(7310000)
    void reportRewardVideoMonitor(String type, String posId, String playId, String from, long playTime);

    /**
     * Listeners are keyed by posId, and unRegisterPolyEyeTwoLevelListener takes only posId. Pair
     * each registration with a removal for the same id.
     */
    @VersionCode(7280000)
    void registerPolyEyeTwoLevelListener(String posId, IPolyEyeListener listener);

    @VersionCode(7280000)
    void unRegisterPolyEyeTwoLevelListener(String posId);
}
