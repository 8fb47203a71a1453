/*
 * Keeps an estimate of server time, fetches a server timestamp over HTTP for a DrmCallback, and
 * persists DRM core bytes in shared preferences. Server time is anchored once by syncServerTime
 * and then advanced by the monotonic elapsed-realtime clock. requestTimeStamp sends an unsigned
 * request to a host-mapped URL and reports either the parsed timeStamp through onComplete or the
 * failure through onError.
 */
package com.torbedor.iReader.core.drm;

import android.os.SystemClock;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.crypto.DnsManager;
import zalverel.drm.DrmCallback;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONObject;

public class DRMHelper {

    public HttpChannel httpChannel;
    public DrmCallback listener;

    public static final String keyPrefix = "DRM_CORE_PREFIX_";

    /**
     * serverTime and elapsedBase are set together, once; a serverTime of zero means no sync has
     * happened yet.
     */
    public static long serverTime;
    public static long elapsedBase;


    public static long getServerTime (){
        long result;
        if (serverTime == 0) {
            result = Util.getServerTime();
        } else {
            // Example: if synced as 1,000,000 when elapsedRealtime read 5,000, a call at 8,000
            // returns 1,003,000. Changes to the device's wall clock do not affect the result.
            result = serverTime + (SystemClock.elapsedRealtime() - elapsedBase);
        }

        return result;
    }

    public static void syncServerTime (long newServerTime){
        // Only the first call takes effect; later values are ignored while serverTime is non-zero.
        if (serverTime == 0) {
            serverTime = newServerTime;
            elapsedBase = SystemClock.elapsedRealtime();
            Util.setServerTime(newServerTime);
        }
    }

    /**
     * 设置listener.
     */
    public void setListener(DrmCallback listener) {
        this.listener = listener;
    }

    /**
     * 请求时间戳.
     */
    public void requestTimeStamp() {
        LOG.time("DRMHelper getTimeStamp 1");
        // With no network, the listener gets onError(null) and no request is made.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (listener != null) {
                listener.onError(null);
            }
            return;
        }

        LOG.time("DRMHelper getTimeStamp 2");
        httpChannel = new HttpChannel();

        LOG.time("DRMHelper getTimeStamp 2.1");
        httpChannel.setHttpEventCallback(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest request, int event, Object object) {
                switch (event) {
                    case 5:
                        // Event 5 carries the response text. If the timeStamp is missing or empty,
                        // that text is reported as an error, the same as for event 0; other events
                        // are ignored.
                        String timeStamp = extractTimeStamp(object != null ? (String) object : null);
                        if (!TextUtils.isEmpty(timeStamp) && listener != null) {
                            listener.onComplete(timeStamp);
                        } else if (listener != null) {
                            listener.onError(object != null ? (String) object : null);
                        }
                        break;
                    case 0:
                        if (listener != null) {
                            listener.onError(object != null ? (String) object : null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        LOG.time("DRMHelper getTimeStamp 2.2");
        /** 1、无需签名.*/
        String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);

        LOG.time("DRMHelper getTimeStamp 2.3");

        // The URL's host goes through DnsManager's mapping before the request is sent.
        url = DnsManager.getInstance().mapHostUrl(url);

        LOG.time("DRMHelper getTimeStamp 2.4");

        httpChannel.requestUrl(url);

        LOG.time("DRMHelper getTimeStamp 3");
    }

    private String extractTimeStamp(String json) {
        // Returns the body's timeStamp only when the top-level code is 0; any parsing exception is
        // caught and yields null.
        String result = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.getInt("code");
            if (code == 0) {
                JSONObject body = jsonObj.getJSONObject("body");
                result = body.getString("timeStamp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Keep
    public static void setDrmCore(String key, byte[] drmCore) {
        key = keyPrefix + key;
        // The bytes are stored as Base64 text so they fit a string preference under the same
        // prefixed key that getDrmCore reads.
        SPHelper.getInstance().setString(key, new String(Base64.encode(drmCore, Base64.DEFAULT)));
    }

    @Keep
    public static boolean getDrmCore(String key, byte[] buffer) {
        if (TextUtils.isEmpty(key) || buffer == null) {
            return false;
        }
        key = keyPrefix + key;

        String drmCore = SPHelper.getInstance().getString(key, null);
        if (drmCore == null) {
            return false;
        }
        byte[] drmData = Base64.decode(drmCore, Base64.DEFAULT);
        // The caller's buffer must match the stored length exactly. On a match the bytes are
        // copied in and true is returned; otherwise the buffer is left untouched.
        if (drmData.length != buffer.length) {
            return false;
        }
        System.arraycopy(drmData, 0, buffer, 0, buffer.length);

        return true;
    }
}
