/*
 * Keeps the "活动" entry of the personal center page in step with server config. fetch requests the
 * discover list, parse keeps only the item titled "活动" and stores its version, description and URL
 * in SPHelperTemp, then sends message 910031 so the page refreshes. getActivityBundle reads those
 * stored values back for the UI. The three SPHelperTemp keys and the static fetching flag are the
 * shared state. getActivityBundle returns null until a parse has stored a version other than -1.
 */
package zalverel.mine;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.discover.DiscoverItems;
import zalverel.discover.DiscoverUrls;

/**
 * 当个人中心页活动见效时,用来通知界面的相关处理方法
 */
public class MineActivityHelper {

    public static final String KEY_VERSION = "mineActVersion";
    public static final String KEY_DESC = "mineActDesc";
    public static final String KEY_URL = "mineActUrl";
    public static final String KEY_RED_POINT_CONFIG = "sp_key_act_menu_red_point_config";
    /**
     * Static flag read by fetch to drop a call while it is set; setFetching is its only writer,
     * and the HTTP callback clears it on error or finish.
     */
    public static boolean fetching;

    /**
     * 版本号小于拉取下来的版本号即有new文案
     */
    public static boolean shouldShowNew(LineItemData data) {
        // -1 means no version has been stored yet. For example, stored 3 and server 5 gives true,
        // server 3 gives false, and server 0 gives true whatever is stored.
        int mineActVersion = SPHelperTemp.getInstance().getInt(KEY_VERSION, -1);
        // Callers must ensure data.focus is non-null; parseActivities checks this before calling.
        return data.focus.version == 0 || mineActVersion == -1 || data.focus.version > mineActVersion;
    }

    /**
     * 清除new文案
     */
    public static void clearDesc() {
        SPHelperTemp.getInstance().setString(KEY_DESC, "");
    }

    /**
     * 我的活动查看红点ui接口
     */
    public static boolean isRedPointConfigOn() {
        return SPHelperTemp.getInstance().getBoolean(KEY_RED_POINT_CONFIG, false);
    }

    /**
     * 刷新活动入口：直接通知刷新数据，包括red point与new desc
     */
    public static void notifyUpdate() {
        APP.sendMessage(910031, null);
    }

    /**
     * 刷新活动入口: 清除new文案后直接通知刷新数据
     */
    public static void resetActivity() {
        clearDesc();
        APP.sendMessage(910031, null);
    }

    /**
     * 查询各种状态的活动入口
     * props 'hasNew', bool用来控制"new"图片显示与否
     * props 'url', string用来配置按钮跳转地址
     * props 'desc', string用来控制文案
     */
    public static Bundle getActivityBundle() {
        int mineActVersion = SPHelperTemp.getInstance().getInt(KEY_VERSION, -1);
        String mineActDesc = SPHelperTemp.getInstance().getString(KEY_DESC, "");
        String url = SPHelperTemp.getInstance().getString(KEY_URL, "");
        if (mineActVersion == -1) {//默认值为-1,说明没有重新拉取过数据
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("desc", mineActDesc);
        // hasNew depends only on whether the stored description is non-empty, so clearDesc alone
        // hides the "new" mark even when a version is stored.
        bundle.putBoolean("hasNew", !TextUtils.isEmpty(mineActDesc));
        return bundle;
    }

    /**
     * Returns the value it was given, so a call can set the flag and be tested in one expression.
     */
    public static boolean setFetching(boolean fetching1) {
        fetching = fetching1;
        return fetching1;
    }

    /**
     * 活动数据url地址
     */
    public static String buildUrl() {
        // The discover URL with "&type=2" appended, then passed through URL.appendURLParamNoSign.
        return URL.appendURLParamNoSign(DiscoverUrls.DISCOVER_URL + "&type=2");
    }

    /**
     * 解析"活动"入口的动态更新配置项
     */
    public static boolean parse(String result, boolean fromCache) {
        return parseActivities(result, fromCache);
    }

    /**
     * 解析数组，只取"活动"入口的动态更新配置项
     */
    public static boolean parseActivities(String json, boolean isCache) {
        DiscoverItems discoverItems;
        try {
            discoverItems = new DiscoverItems(json);
            // An empty list resets the version to -1, so getActivityBundle returns null until a
            // later parse stores a version again.
            if (discoverItems.items.size() == 0) {
                //没有配置项时清除活动入口数据
                SPHelperTemp.getInstance().setInt(KEY_VERSION, -1);
                SPHelperTemp.getInstance().setString(KEY_URL, "");
                SPHelperTemp.getInstance().setString(KEY_DESC, "");//清除new描述，本次更新无描述
                notifyUpdate();//配置有更新，需要刷新页面
                return true;
            }
            LineItemData data;
            for (int index = 0; index < discoverItems.items.size(); index++) {
                data = discoverItems.items.get(index);
                //只有"活动"入口有动态配置功能
                if (data != null && !TextUtils.isEmpty(data.title) && data.title.equals("活动") && data.focus != null) {
                    if (shouldShowNew(data)) {
                        //有新版本
                        if (!TextUtils.isEmpty(data.focus.desc)) {
                            //有文案
                            SPHelperTemp.getInstance().setString(KEY_DESC, data.focus.desc);
                        } else {
                            //无文案
                            SPHelperTemp.getInstance().setString(KEY_DESC, "");//清除new描述，本次更新无描述
                        }
                        notifyUpdate();//配置有更新，需要刷新页面
                    } else if (!TextUtils.isEmpty(SPHelperTemp.getInstance().getString(KEY_DESC, ""))) {
                        //无新版本
                        if (!TextUtils.isEmpty(data.focus.desc)) {
                            //有文案
                            SPHelperTemp.getInstance().setString(KEY_DESC, data.focus.desc);
                        }
                    }
                    // The version is stored whether or not it was new, so the next parse of the
                    // same version makes shouldShowNew return false, unless the version is 0.
                    SPHelperTemp.getInstance().setInt(KEY_VERSION, data.focus.version);
                    // An item without a URL leaves the previously stored URL in place.
                    if (!TextUtils.isEmpty(data.url)) {
                        SPHelperTemp.getInstance().setString(KEY_URL, data.url);
                    }
                }
            }
            return true;
        } catch (JSONCodeException e) {
            LOG.E("log", e.getMessage());
            // A toast is shown only for network results; cached input fails silently apart from
            // the log.
            if (!isCache) {
                APP.showToast(e.getMessage());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // Reached only when parsing threw; the stored values stay as they were before the failing
        // step.
        return false;
    }


    /**
     * 网络更新活动入口配置数据
     */
    public static void fetch(final PluginRely.IPluginHttpListener listener, final Object... args) {
        // While the flag is set the call does nothing, and the listener is not told.
        if (fetching) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {

            @Override
            public void onHttpEvent(HttpRequest request, int nEvent, Object Param) {
                switch (nEvent) {
                    case PluginRely.HTTP_EVENT_ON_ERROR://网络错误
                        setFetching(false);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING://收到数据
                        setFetching(false);
                        String content = (String) Param;
                        // The result counts as network data (fromCache false), so
                        // JSONCodeException messages are shown as a toast.
                        parse(content, false);
                        break;
                }
                // Every event, including ones the switch ignores, is passed to the listener
                // together with the caller's args.
                if (listener != null) {
                    listener.onHttpEvent(nEvent, Param, args);
                }
            }
        });
        channel.fetchString(buildUrl(), 2, 1);
    }
}
