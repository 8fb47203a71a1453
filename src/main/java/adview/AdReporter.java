/*
 * Sends ad event reports for one ad slot and holds the callback used to signal ad events. A
 * subclass supplies the Context and its own reportWithParams. reportShow, reportClick and
 * reportComplete each take a URL from the slot's AdAction, add device parameters to it and hand it
 * to AdService through startService. reportEvent writes a dated entry to an AdLogger instead.
 * getAdId and getAdSource read the slot without throwing when parts of it are missing.
 */
package adview;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.ad.AdService;

import app.device.DeviceUtils;
import app.device.HashUtils;
import app.device.UrlUtils;
import zalverel.ad3.AdAction;
import zalverel.ad3.AdLogger;
import zalverel.ad3.AdResource;

import java.util.Date;
import java.util.Map;

/**
 * 广告行为基类
 */

public abstract class AdReporter {
    /**
     * 广告位
     */
    public AdResource adSlot;

    public AdReporter(AdResource adSlot) {
        this.adSlot = adSlot;
    }

    public AdEventListener callback;

    /**
     * Builds the query parameters added to every report URL: OS, a millisecond timestamp, the
     * URL-encoded user agent and an IP key. IMEI, MAC and Android ID are added, upper-cased, only
     * when HashUtils.hash returns non-empty text for them.
     */
    private ArrayMap<String, String> buildReportParams() {
        Context context = getContext();
        ArrayMap<String, String> queryMap = new ArrayMap<>();

        String deviceImei = HashUtils.hash(DeviceUtils.getImei(context));
        String deviceMac = HashUtils.hash(DeviceUtils.getMacAddress(context));
        String androidId = HashUtils.hash(DeviceUtils.getAndroidId(context));
        String userAgent = DeviceUtils.urlEncode(DeviceUtils.getUserAgent(context));

        queryMap.put("OS", "Android");
        queryMap.put("TS", String.valueOf(System.currentTimeMillis()));
        queryMap.put("UA", userAgent);
        queryMap.put("IP", "");

        if (!TextUtils.isEmpty(deviceImei)) {
            queryMap.put("IMEI", deviceImei.toUpperCase());
        }
        if (!TextUtils.isEmpty(deviceMac)) {
            queryMap.put("MAC", deviceMac.toUpperCase());
        }
        if (!TextUtils.isEmpty(androidId)) {
            queryMap.put("ANDROIDID", androidId.toUpperCase());
        }

        return queryMap;
    }

    /**
     * Delivery is left to AdService. The URL travels in an Intent with a fixed report action and
     * max_retry set to 1. startService does not wait, so this method returns before the request is
     * sent.
     */
    private void sendReport(String url) {
        // 这里需要剔除明文的imei，ip，mac
        url = UrlUtils.appendParams(url, buildReportParams());

        Context context = getContext();
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.report.log");
        intent.putExtra("max_retry", 1);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    /**
     * 上报广告展示
     */
    public void reportShow() {
        // Each report method does nothing when the slot's action has no URL for that event.
        AdAction action = adSlot.getAction().getAdAction();
        if (action.hasShowReportUrl()) {
            sendReport(action.getShowReportUrl());
        }
    }

    /**
     * 上报点击行为
     */
    public void reportClick() {
        AdAction action = adSlot.getAction().getAdAction();
        if (action.hasClickReportUrl()) {
            sendReport(action.getClickReportUrl());
        }
    }

    public void setCallback(AdEventListener callback) {
        this.callback = callback;
    }

    /**
     * 上报完成事件
     */
    public void reportComplete() {
        AdAction action = adSlot.getAction().getAdAction();
        if (action.hasInstallReportUrl()) {
            sendReport(action.getInstallReportUrl());
        }
    }

    /**
     * 根据type上报对应事件
     *
     * @param type 事件类型
     * @param map 上报参数
     */
    public abstract void reportWithParams(int type, Map<String, String> map);

    public abstract Context getContext();

    /**
     * 用于广告日志上传
     */
    public void reportEvent(AdLogger logger, String type) {
        // Logs nothing when the logger, the slot or the type is missing. The time comes from
        // DeviceUtils, not from the System clock that buildReportParams uses.
        if (logger == null || adSlot == null || TextUtils.isEmpty(type)) {
            return;
        }

        long now = DeviceUtils.currentTimeMillis();
        logger.log(new Date(now), adSlot.getAdInfo().getId(), type);
    }

    /**
     * This getter and getAdSource both return null, rather than throwing, when the slot or its
     * info or action is absent.
     */
    public String getAdId() {
        String adId = null;
        if (adSlot != null && adSlot.getAdInfo() != null) {
            adId = adSlot.getAdInfo().getId();
        }

        return adId;
    }

    public String getAdSource() {
        String adSource = null;
        if (adSlot != null && adSlot.getAction() != null) {
            adSource = adSlot.getAction().getSource();
        }
        return adSource;
    }
}
