/*
 * Shows server-configured pop-up dialogs and floating picture windows ("floats") on app pages, and
 * puts ad floats ahead of the operations floats. fetchDialogData downloads the configuration.
 * parseDialogResponse turns it into popList and floatList, caches the raw text on disk, preloads
 * each picture and syncs server time; when the request or the parse fails, the cached file is
 * parsed instead. checkToShowFloat first asks AdProxy for an ad float through requestFloatAd, and
 * only when no ad is reported does it pick a bean with findFloatBean and draw it into the
 * fragment's mFloatView through showFloat. The shared pageTarget and pageKey fields hold the page
 * from the latest check call, and the location strings and report parameters are built from them.
 * checkToShowDialog hands the pop-up decision to BreakPayDialog, while showDialog and
 * findDialogBean hold the deprecated pop-list path.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.globalDialog.bean.GlobalDialogBean;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.net.HttpChannel;

import app.plugin.PageRouter;
import zalverel.dialog.PopupManager;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.push2.BreakPayDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached as one shared instance through getInstance. The lists, the current dialog, the request
 * flag and the page fields live on that instance, so callers must use getInstance to see the lists
 * that fetchDialogData filled.
 */
public class GlobalDialogMgr {
    /**
     * Put under KEY_DEEP_LINK_ACTION in the bundle sent to AdProxy when a static float is clicked.
     */
    public static final int ACTION_VALUE_DEEP_LINK = 200;
    /**
     * Report commands go under KEY_TRANSACT_COMMAND, and the URL to report goes under
     * KEY_COMMAND_REPORT_URL.
     */
    public static final String COMMAND_REPORT_CLICK = "command_report_click";
    public static final String COMMAND_REPORT_EXPOSE = "command_report_expose";
    public static final String TAG = "GlobalDialogMgr";
    /**
     * Key names that buildLocation uses to form strings such as "target=shelf&key=a".
     */
    public static final String KEY_TARGET = "target";
    public static final String KEY = "key";
    /**
     * File name appended to PATH.getCacheDir(). saveDialogCache and loadCachedDialog both reach
     * the file through getDialogCachePath.
     */
    public static final String FILE_JSON_DIALOG = "global_dialog.json";
    /**
     * Stored as "<id>_<day>" by the showDialog listeners; findDialogBean splits it on "_". Only
     * the last shown pop is remembered.
     */
    public static final String SP_SHOW_DATE = "dialog_show_date";
    /**
     * Holds a single int, so closing a second float replaces the first id and the first float can
     * appear again; -1 is read when nothing has been stored.
     */
    public static final String SP_DELETED_FLOAT_ID = "deleted_float_id";
    public static final String KEY_COMMAND_REPORT_URL = "command_report_url";
    public static final String EXTRA_DEEP_LINK = "deepLink";
    public static final String EXTRA_OPEN_URL = "openUrl";
    public static final String KEY_DEEP_LINK_ACTION = "deep_link_action";
    public static final String KEY_TRANSACT_COMMAND = "transact_command";
    /**
     * Overwritten by every checkToShowDialog and checkToShowFloat call. Code that runs later, such
     * as image callbacks and click listeners that read these fields, sees the page from the latest
     * call.
     */
    public String pageTarget;
    public String pageKey;

    /**
     * Both lists stay null until a parse meets a non-empty array. CopyOnWriteArrayList lets the
     * find methods iterate a snapshot while a parse clears and refills the list.
     */
    public CopyOnWriteArrayList<GlobalDialogBean> popList;
    public CopyOnWriteArrayList<GlobalDialogBean> floatList;

    /**
     * The pop dialog built by showDialog. Its dismiss listener sets the field back to null.
     */
    public ZYDialog dialog;

    /**
     * Guards requestFloatAd against overlapping ad requests. It is volatile so that a value
     * written on one thread is seen on the others.
     */
    public volatile boolean requesting;

    public GlobalDialogMgr() {

    }

    /**
     * Returns the first float bean whose time window holds the current time, whose id is not the
     * stored deleted id, and whose comma-separated pageLocation has an entry contained in
     * location. For example, location "target=shelf&key=a" matches pageLocation "store,shelf"
     * through "shelf". Returns null for an empty location or when floatList is still null.
     */
    private GlobalDialogBean findFloatBean(String location, boolean report) {
        if (TextUtils.isEmpty(location) || floatList == null) {
            return null;
        }
        int id = SPHelperTemp.getInstance().getInt(SP_DELETED_FLOAT_ID, -1);
        // Server-or-phone time comes in milliseconds and is divided by 1000 so it can be compared
        // with the bean times in seconds. Both bounds are inclusive.
        long currentTime = Util.getServerTimeOrPhoneTime() / 1000;
        for (GlobalDialogBean bean : floatList) {
            if (currentTime >= bean.startTime && currentTime <= bean.endTime) {
                if (bean.id == id) {
                    continue;
                }
                // The match is a substring test, so the entry "shelf" also matches
                // "target=shelfX". An empty entry, as produced by "a,,b", matches every location.
                final List<String> pageLocationList = Arrays.asList(bean.pageLocation.split(","));
                for (int i = 0; i < pageLocationList.size(); i++) {
                    if (location.contains(pageLocationList.get(i))) {
                        // Exposure is reported only for the first match, because the method
                        // returns right after it. A single call therefore reports at most one bean
                        // and one page_key.
                        if (report) {
                            if (!TextUtils.isEmpty(bean.miaozhenExposeUrl)) {
                                BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
                                businessProxy.onExpose(bean.miaozhenExposeUrl);
                                LOG.E("gdt", "浮窗秒针显示曝光");
                            }
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "float_window");
                            // page_key is the matched pageLocation entry, not the whole location
                            // string.
                            params.put("page_key", pageLocationList.get(i));
                            params.put("cli_res_type", "expose");
                            params.put("cli_res_id", bean.actId);
                            params.put("block_type", "float_window");
                            params.put("block_name", "浮窗");
                            params.put("block_id", String.valueOf(bean.id));
                            BEvent.showEvent(params, true, null);
                        }
                        return bean;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles three cases. While a request is in flight it returns without calling the callback.
     * When the fragment's float already carries an IAdView tag, it replies param_result true so
     * the caller keeps the ad. Otherwise it asks AdProxy with command_get_float_ad, keyed by
     * location.
     */
    private void requestFloatAd(final BaseFragment fragment, final String location, final Callback callback) {
        LOG.I("GlobalDialogMgr:" + location, "检查是否需要展示浮窗广告");
        // No reply is sent in this case, so checkToShowFloat shows no operations float for this
        // call either.
        if (requesting) {
            LOG.I("GlobalDialogMgr:" + location, "当前正在请求广告，不重复请求");
            return;
        }
        if (fragment != null && fragment.mFloatView != null && fragment.mFloatView.getTag() instanceof IAdView) {
            LOG.I("GlobalDialogMgr:" + location, "当前有广告浮窗正在显示，不重复请求");
            if (callback != null) {
                Bundle b = new Bundle();
                b.putBoolean("param_result", true);
                callback.onReply(b);
            }
            return;
        }

        // Set before transact so that a call made while the transact is running is turned away.
        requesting = true;
        final AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            Bundle b = new Bundle();
            b.putString(KEY_TRANSACT_COMMAND, "command_get_float_ad");
            b.putString(KEY, location);
            // The reply goes to AdReplyCallback, which is handed this manager, the location, the
            // caller's callback and the fragment.
            proxy.transact(b, new AdReplyCallback(this, location, callback, fragment));
        } else {
            // With no proxy the flag is cleared at once, and the reply of false lets the caller
            // fall back to the operations float.
            requesting = false;
            LOG.I("GlobalDialogMgr:" + location, "没有广告");
            if (callback != null) {
                Bundle b = new Bundle();
                b.putBoolean("param_result", false);
                callback.onReply(b);
            }
        }
    }

    /**
     * Only a response with code 0 and a non-null body is used. ignoreTime true marks cached input.
     * It skips re-saving the cache, the server time sync and the fallback to the cache on failure.
     * Because of that, loadCachedDialog calling back into this method cannot loop. The lists are
     * replaced only when body contains a "list" object; without one, the beans already held stay.
     */
    private void parseDialogResponse(String response, boolean ignoreTime) {
        try {
            JSONObject responseJson = new JSONObject(response);
            int returnCode = responseJson.optInt("code");
            if (returnCode == 0) {
                JSONObject body = responseJson.optJSONObject("body");
                if (body != null) {
                    if (!ignoreTime) {
                        // The body is saved before "list" is read, so a live code-0 response is
                        // cached even when it has no list.
                        saveDialogCache(response);
                    }
                    JSONObject list = body.optJSONObject("list");
                    if (list != null) {
                        // When "list" is present but both arrays are missing or empty, the lists
                        // end up empty rather than keeping old beans.
                        if (popList != null) {
                            popList.clear();
                        }
                        if (floatList != null) {
                            floatList.clear();
                        }
                        JSONArray pops = list.optJSONArray("pop");
                        JSONArray floats = list.optJSONArray("float");
                        int length;
                        if (pops != null && pops.length() > 0) {
                            length = pops.length();
                            // Arrays are walked from the last element to the first and appended,
                            // so the lists hold beans in reverse server order and the first-match
                            // lookups favour the last server entry. Earlier contents are cleared
                            // above, so every parse, cached or live, replaces the beans already
                            // held.
                            for (int i = length - 1; i >= 0; i--) {
                                // An element that is not a JSON object throws here. The catch
                                // below then ends the parse with the lists only partly filled.
                                JSONObject jsPop = (JSONObject) pops.get(i);
                                if (popList == null) {
                                    popList = new CopyOnWriteArrayList<>();
                                }
                                // fastjson maps the JSON fields onto GlobalDialogBean. A null
                                // result is skipped, so it is neither preloaded nor listed.
                                GlobalDialogBean pop = JSON.parseObject(jsPop.toString(), GlobalDialogBean.class);
                                if (pop != null) {
                                    // Starts the picture download while parsing, so the image file
                                    // is usually cached before showDialog or showFloat needs it.
                                    preloadPopImage(pop.picUrl);
                                    popList.add(pop);
                                }
                            }
                        }
                        if (floats != null && floats.length() > 0) {
                            length = floats.length();
                            for (int i = length - 1; i >= 0; i--) {
                                JSONObject jsFloat = (JSONObject) floats.get(i);
                                if (floatList == null) {
                                    floatList = new CopyOnWriteArrayList<>();
                                }
                                GlobalDialogBean f = JSON.parseObject(jsFloat.toString(), GlobalDialogBean.class);
                                if (f != null) {
                                    preloadFloatImage(f.picUrl);
                                    floatList.add(f);
                                }
                            }
                        }
                    }
                    if (!ignoreTime) {
                        //  时间戳同步
                        long time = body.optLong("time");
                        // The server sends seconds and syncServerTime receives milliseconds; a
                        // missing or zero time leaves the clock alone. The long literal keeps the
                        // multiplication from overflowing int.
                        if (time > 0) {
                            DRMHelper.syncServerTime(time * 1000L);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // For live data, any failure, such as malformed JSON, falls back to the cached file. A
            // failure while parsing cached data is only logged.
            LOG.e(e);
            if (!ignoreTime) {
                loadCachedDialog();
            }
        }
    }

    /**
     * Deletes, then writes the whole raw response. The cache therefore holds the text of the
     * latest live code-0 response with a body, which loadCachedDialog parses again.
     */
    private void saveDialogCache(String response) {
        final String cacheFile = getDialogCachePath();
        FILE.delete(cacheFile);
        FILE.writeFile(response.getBytes(), cacheFile);
    }

    /**
     * Pop-list version of findFloatBean with two more filters: isNetworkMatch, and the last-shown
     * record in SP_SHOW_DATE. With showType 1, the recorded id is skipped only on the recorded
     * day. With any other showType, the recorded id is skipped on every day.
     */
    @Deprecated
    private GlobalDialogBean findDialogBean(String location) {
        if (TextUtils.isEmpty(location) || popList == null || popList.size() == 0) {
            return null;
        }
        int shownId = -1;
        String shownDay = null;
        String previousId = SPHelperTemp.getInstance().getString(SP_SHOW_DATE, "");
        // The stored value has to be "<int>_<day>", the form the showDialog listeners write;
        // parts[1] needs the "_".
        if (!TextUtils.isEmpty(previousId)) {
            final String[] parts = previousId.split("_");
            shownId = Integer.parseInt(parts[0]);
            shownDay = parts[1];
        }
        long currentTime = Util.getServerTimeOrPhoneTime() / 1000;
        for (GlobalDialogBean bean : popList) {
            if (currentTime >= bean.startTime && currentTime <= bean.endTime && isNetworkMatch(bean)) {
                try {
                    // showType 1: may be shown again on another day
                    if (bean.showType == 1) {
                        // getDateYMD receives milliseconds here. The showDialog listeners pass
                        // milliseconds straight from getServerTimeOrPhoneTime, so both sides
                        // compare the same day string.
                        String today = DATE.getDateYMD(currentTime * 1000);
                        if (bean.id == shownId && today.equals(shownDay)) {
                            continue;
                        }
                    } else if (bean.id == shownId) {
                        continue;
                    }
                    final List<String> pageLocationList = Arrays.asList(bean.pageLocation.split(","));
                    for (int i = 0; i < pageLocationList.size(); i++) {
                        if (location.contains(pageLocationList.get(i))) {
                            return bean;
                        }
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * Built from the shared page fields, so it gives the page of the latest check call, not the
     * page a dialog was created for.
     */
    private String currentLocation() {
        return buildLocation(pageTarget, pageKey);
    }

    /**
     * Inflates dialog_global with a transparent background, centred. The picture and the close
     * button share one click listener, so the listener has to dispatch on the view id.
     */
    private ZYDialog createDialog(Context context, View.OnClickListener onClick, DialogInterface.OnDismissListener onDismiss) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_global, null);
        ImageView ivDialog = (ImageView) view.findViewById(R.id.iv_dialog);
        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(onClick);
        ivDialog.setOnClickListener(onClick);
        ZYDialog.setTagOnZYClick(ivDialog);
        ZYDialog.setTagOnZYClick(ivClose);

        return ZYDialog.newDialog(context).setBackgroundResource(R.color.transparent).
                setGravity(Gravity.CENTER).setRootView(view).setOnDismissListener(onDismiss).create();
    }

    /**
     * internetType 2 matches only when getNetType returns 3. Type 3 matches any value other than
     * -1 and 3. Every other type always matches.
     */
    private boolean isNetworkMatch(GlobalDialogBean bean) {
        switch (bean.internetType) {
            case 2:
                return DeviceInfor.getNetType(APP.getAppContext()) == 3;

            case 3:
                // getNetType is read twice here, so the two tests use separate readings.
                return DeviceInfor.getNetType(APP.getAppContext()) != -1 &&
                        DeviceInfor.getNetType(APP.getAppContext()) != 3;

            default:
                return true;

        }
    }

    /**
     * The single path for the cached configuration, used by save, load and the existence check.
     */
    private String getDialogCachePath() {
        return PATH.getCacheDir() + FILE_JSON_DIALOG;
    }

    /**
     * The file name is the hashCode of picUrl under the plugin cache directory, the same key that
     * showDialog and showFloat use. A preloaded picture is therefore found by FILE.isExist. The
     * load is posted to the app handler; on success APP gets message 920013, and errors are
     * ignored.
     */
    private void preloadPopImage(final String picUrl) {
        final String cacheFile = PluginRely.getCacheDir() + picUrl.hashCode();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(picUrl, cacheFile, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            APP.sendEmptyMessage(920013);
                        }
                    }

                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

    /**
     * Same as preloadPopImage, but it runs through runOnUiThread and signals message 920010 when a
     * bitmap arrives.
     */
    private void preloadFloatImage(final String picUrl) {
        final String cacheFile = PluginRely.getCacheDir() + picUrl.hashCode();
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(picUrl, cacheFile, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            APP.sendEmptyMessage(920010);
                        }
                    }

                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

    public static final GlobalDialogMgr getInstance() {
        return SingletonHolder.get();
    }

    /**
     * dismiss triggers the dialog's dismiss listener, which records SP_SHOW_DATE and sets the
     * dialog field to null.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Example: target "shelf" and key "a" give "target=shelf&key=a". An empty or null key drops
     * the "&key=" part, and a null target gives "target=null".
     */
    private String buildLocation(String target, String key) {
        return KEY_TARGET + "=" + target + (TextUtils.isEmpty(key) ? "" : "&" + KEY + "=" + key);
    }

    /**
     * Checks whether the dialog currently showing still belongs to the given location;
     * otherwise dismisses it.
     *
     * @param location current page location
     * @return true if the showing dialog is still valid for the location
     */
    @Deprecated
    private boolean isDialogValidFor(String location) {
        // Without a showing dialog it returns false and changes nothing. In the dismiss branches
        // the listener is removed first, so those dismissals are not recorded in SP_SHOW_DATE as
        // shown.
        if (TextUtils.isEmpty(location) || dialog == null || !dialog.isShowing()) {
            return false;
        }
        GlobalDialogBean bean = findDialogBean(location);
        if (bean == null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            return false;
        }
        // The root view tag holds the location that showDialog stored when it created the dialog,
        // so a page change dismisses the old dialog.
        if (dialog.getContentView() != null &&
                !location.equals(dialog.getRootView().getTag())) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            return false;
        }
        return true;
    }

    @Deprecated
    private void showDialog(final Activity activity, final GlobalDialogBean bean) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String location = currentLocation();
                if (PopupManager.getInstance().hasPending() || bean == null ||
                        activity.isFinishing()) {
                    // Called only for its side effect of dismissing a dialog that no longer fits
                    // the page; the result is ignored.
                    isDialogValidFor(location);
                    return;
                }

                if (isDialogValidFor(location)) {
                    return;
                }
                dialog = createDialog(activity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.iv_dialog) {
                            if (bean == null || TextUtils.isEmpty(bean.jumpUrl)) {
                                return;
                            }
                            // The show record is written before the dismiss and the page jump. The
                            // listener at 455 writes the same value again on dismiss.
                            SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                            dismissDialog();
                            PageRouter.openUrl(APP.getCurrActivity(), bean.jumpUrl, null);
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "freq");
                            params.put("page_key", pageKey);
                            params.put("cli_res_type", "window");
                            params.put("w_id", String.valueOf(bean.id));
                            params.put("activity_id", bean.actId);
                            BEvent.clickEvent(params, true, null);
                        } else if (v.getId() == R.id.iv_close) {
                            SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                            dismissDialog();
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "freq");
                            params.put("page_key", pageKey);
                            params.put("cli_res_type", "fn_close");
                            params.put("w_id", String.valueOf(bean.id));
                            params.put("activity_id", bean.actId);
                            BEvent.clickEvent(params, true, null);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SPHelperTemp.getInstance().setString(SP_SHOW_DATE, bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                        // The qualified name is needed because the listener's parameter is also
                        // called dialog and hides the field.
                        GlobalDialogMgr.this.dialog = null;
                    }
                });
                // Remember the location the dialog was created for
                dialog.getRootView().setTag(location);
                final String cacheFile = PluginRely.getCacheDir() + bean.picUrl.hashCode();
                if (FILE.isExist(cacheFile)) {
                    Bitmap cachedBp = BitmapFactory.decodeFile(cacheFile);
                    // Checks again that some pop bean fits the current location, because the page
                    // fields may have changed between the call and this UI-thread run.
                    if (cachedBp != null && !dialog.isShowing() && !TextUtils.isEmpty(bean.pageLocation)) {
                        if (findDialogBean(currentLocation()) != null && dialog.findViewById(R.id.iv_dialog) != null) {
                            ((ImageView) dialog.findViewById(R.id.iv_dialog)).setImageBitmap(cachedBp);
                            LOG.I("fetchDialogData", "getCurrentLocation() " + currentLocation() + " tag: " + dialog.getRootView().getTag());
                            dialog.show();
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "freq");
                            params.put("page_key", pageKey);
                            params.put("cli_res_type", "show");
                            params.put("w_id", String.valueOf(bean.id));
                            params.put("activity_id", bean.actId);
                            BEvent.showEvent(params, true, null);
                        }
                    }
                } else {
                    // No cached picture yet: the download starts, and a later showDialog call can
                    // show the dialog once the file exists.
                    preloadPopImage(bean.picUrl);
                }
            }
        });
    }

    /**
     * Does nothing when no cache file exists. Otherwise it parses the file with ignoreTime true,
     * so neither the cache nor the server time is touched.
     */
    private void loadCachedDialog() {
        String cachePath = getDialogCachePath();
        if (!FILE.isExist(cachePath)) {
            return;
        }
        parseDialogResponse(FILE.read(cachePath), true);
    }

    /**
     * A null bean removes any float view and returns false. A view already tagged with this very
     * bean object also returns false. Otherwise the picture loads asynchronously and true is
     * returned at once, before anything is drawn.
     */
    private boolean showFloat(final BaseFragment fragment, final String location, final GlobalDialogBean bean) {
        if (bean == null) {
            if (fragment.mFloatView != null
                    && fragment.mFloatView.getParent() != null) {
                ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                fragment.mFloatView = null;
            }
            return false;
        }

        // This is an identity test. Each parse creates new bean objects, so the same server entry
        // after a refresh counts as different and is drawn again.
        if (fragment.mFloatView != null && fragment.mFloatView.getTag() == bean) {
            return false;
        }

        VolleyLoader.getInstance().get(bean.picUrl, PluginRely.getCacheDir() + bean.picUrl.hashCode(), new ImageListener() {

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                try {
                    // By the time the image arrives the fragment may have been detached or be
                    // finishing, so drawing stops there.
                    if (response.getBitmap() == null || fragment.getActivity() == null
                            || fragment.isFinishing() || fragment.getView() == null) {
                        return;
                    }
                    // The view is created and faded in over 300 ms only once. Later beans reuse
                    // it, so the view stays in its place.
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
                    ImageView ivStaticFloat = (ImageView) fragment.mFloatView.findViewById(R.id.float_pic);
                    ImageView ivDeleteFloat = (ImageView) fragment.mFloatView.findViewById(R.id.float_delete);
                    FrameLayout container = (FrameLayout) fragment.mFloatView.findViewById(R.id.custom_container);
                    // Switches to static-picture mode and clears any ad view that showAdFloat left
                    // in the custom container.
                    ivStaticFloat.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    container.removeAllViews();

                    // The listeners read the bean back from these tags. The location tag records
                    // the page at draw time, and the close and click events use it.
                    ivDeleteFloat.setTag(bean);
                    ivStaticFloat.setTag(bean);
                    ivStaticFloat.setImageBitmap(response.getBitmap());
                    ivDeleteFloat.setTag(R.id.global_dialog_location_tag,
                            buildLocation(pageTarget, pageKey));
                    ivDeleteFloat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remember the closed float so it is not shown again
                            Object tag = v.getTag();
                            if (tag instanceof GlobalDialogBean) {
                                GlobalDialogBean d = (GlobalDialogBean) tag;
                                // This replaces any earlier deleted id. findFloatBean then skips
                                // this float until another float is closed.
                                SPHelperTemp.getInstance().setInt(SP_DELETED_FLOAT_ID, d.id);
                            }
                            // Fades out over 300 ms. The removal is posted so that it runs after
                            // the animation callback has returned, and the field is cleared there.
                            if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                                alphaAnimation.setDuration(300);
                                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (fragment.mFloatView != null) {
                                            fragment.mFloatView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                                        ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                                                    }
                                                    fragment.mFloatView = null;
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                fragment.mFloatView.startAnimation(alphaAnimation);
                            }

                            // One close event is sent for each pageLocation entry found in the
                            // stored location. For example, entries "shelf,key=a" against
                            // "target=shelf&key=a" send two events.
                            String loc = (String) v.getTag(R.id.global_dialog_location_tag);
                            if (!TextUtils.isEmpty(loc)) {
                                List<String> pageLocationList = Arrays.asList(bean.pageLocation.split(","));
                                for (int i = 0; i < pageLocationList.size(); i++) {
                                    if (loc.contains(pageLocationList.get(i))) {
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("page_type", "float_window");
                                        params.put("page_key", pageLocationList.get(i));
                                        params.put("cli_res_type", "close");
                                        params.put("cli_res_id", bean.actId);
                                        params.put("block_type", "float_window");
                                        params.put("block_name", "浮窗");
                                        params.put("block_id", String.valueOf(bean.id));
                                        BEvent.clickEvent(params, true, null);
                                    }
                                }
                            }
                        }
                    });
                    ivStaticFloat.setTag(R.id.global_dialog_location_tag,
                            buildLocation(pageTarget, pageKey));

                    // Exposure is reported only when the bean has a reportUrl and is not yet
                    // marked exposed for this fragment's simple class name. It is marked before
                    // the transact, so a redraw on the same fragment class does not report twice.
                    boolean needExpose = bean != null && !TextUtils.isEmpty(bean.reportUrl)
                            && !bean.isExposed(fragment.getClass().getSimpleName());

                    if (needExpose) {
                        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                        if (adProxy != null) {
                            bean.setExposed(fragment.getClass().getSimpleName());
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_TRANSACT_COMMAND, COMMAND_REPORT_EXPOSE);
                            bundle.putString(KEY_COMMAND_REPORT_URL, bean.reportUrl);
                            adProxy.transact(bundle, null);
                        }
                    }

                    // The click sends AdProxy a deep-link bundle carrying action 200 and the
                    // bean's fields, then a separate click report with clickUrl. Both need the
                    // proxy. The tracking calls below run for each matching entry whether or not a
                    // proxy exists.
                    ivStaticFloat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object t = v.getTag();
                            if (t instanceof GlobalDialogBean) {
                                GlobalDialogBean b = (GlobalDialogBean) t;
                                Bundle deepLink = new Bundle();
                                deepLink.putInt(KEY_DEEP_LINK_ACTION, ACTION_VALUE_DEEP_LINK);
                                deepLink.putString(EXTRA_DEEP_LINK, b.deepLink);
                                deepLink.putString(EXTRA_OPEN_URL, b.jumpUrl);
                                deepLink.putInt("id", b.id);
                                deepLink.putString("actId", b.actId);
                                deepLink.putInt("showType", b.showType);
                                deepLink.putInt("internetType", b.internetType);
                                deepLink.putLong("startTime", b.startTime);
                                deepLink.putLong("endTime", b.endTime);
                                deepLink.putString("reportUrl", b.reportUrl);
                                deepLink.putString("picUrl", b.picUrl);
                                deepLink.putString("pageLocation", b.pageLocation);
                                deepLink.putString("miaozhenClickUrl", b.miaozhenClickUrl);
                                deepLink.putString("miaozhenExposeUrl", b.miaozhenExposeUrl);
                                LOG.D("deeplink", "click deepLink --> " + b.deepLink);
                                LOG.D("deeplink", "click jumpUrl --> " + b.jumpUrl);
                                AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                                if (adProxy != null) {
                                    adProxy.transact(deepLink, new Callback() {
                                        @Override
                                        public void onReply(Bundle bundle, Object... obj) {
                                            if (bundle != null) {
                                                LOG.D("deeplink", "onReply --> " + bundle.toString());
                                            }
                                        }
                                    });

                                    // Report the click
                                    Bundle bundle = new Bundle();
                                    bundle.putString(KEY_TRANSACT_COMMAND, COMMAND_REPORT_CLICK);
                                    bundle.putString(KEY_COMMAND_REPORT_URL, b.clickUrl);
                                    adProxy.transact(bundle, null);
                                }
                            }
                            String loc = (String) v.getTag(R.id.global_dialog_location_tag);
                            if (!TextUtils.isEmpty(loc)) {
                                List<String> pageLocationList = Arrays.asList(bean.pageLocation.split(","));
                                for (int i = 0; i < pageLocationList.size(); i++) {
                                    if (loc.contains(pageLocationList.get(i))) {
                                        if (!TextUtils.isEmpty(bean.miaozhenClickUrl)) {
                                            BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
                                            businessProxy.onClick(bean.miaozhenClickUrl);
                                            LOG.E("gdt", "浮窗秒针点击曝光");
                                        }
                                        ArrayMap<String, String> params = new ArrayMap<>();
                                        params.put("page_type", "float_window");
                                        params.put("page_key", pageLocationList.get(i));
                                        params.put("cli_res_type", "float_window");
                                        params.put("cli_res_id", bean.actId);
                                        params.put("block_type", "float_window");
                                        params.put("block_name", "浮窗");
                                        params.put("block_id", String.valueOf(bean.id));
                                        BEvent.clickEvent(params, true, null);
                                    }
                                }
                            }
                        }
                    });
                    // Mark the float view with the bean it shows
                    fragment.mFloatView.setTag(bean);
                } catch (Throwable e) {
                    // A failure while building the view is only logged, so the float view may stay
                    // partly set up.
                    LOG.e(e);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
        // true means the load has started, not that the float is visible.
        return true;
    }

    /**
     * Puts the ad view into the float's custom container and tags the float with it, which is the
     * tag requestFloatAd checks. The float stays at alpha 0 until the ad answers load_ad. On
     * param_result true it fades in; otherwise it is removed. Returns false only when the fragment
     * has no activity or view, or is finishing.
     */
    boolean showAdFloat(final BaseFragment fragment, final IAdView adView) {
        if (fragment.getActivity() == null || fragment.isFinishing() || fragment.getView() == null) {
            return false;
        }

        if (fragment.mFloatView == null) {
            fragment.mFloatView = (FloatViewGroup) LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout.float_group_layout, null, false);
            fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
            ((ViewGroup) fragment.getView()).addView(fragment.mFloatView);
            fragment.mFloatView.setFragment(fragment);

        }
        fragment.mFloatView.setTag(adView);
        ImageView ivStaticFloat = (ImageView) fragment.mFloatView.findViewById(R.id.float_pic);
        ivStaticFloat.setVisibility(View.GONE);
        ImageView ivDeleteFloat = (ImageView) fragment.mFloatView.findViewById(R.id.float_delete);
        FrameLayout container = (FrameLayout) fragment.mFloatView.findViewById(R.id.custom_container);
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        // The cast requires that the IAdView also be a View.
        container.addView((View) adView);
        fragment.mFloatView.setAlpha(0);

        ivDeleteFloat.setTag(R.id.global_dialog_location_tag, buildLocation(pageTarget, pageKey));
        // Unlike the static float, closing an ad float records no deleted id and sends no event.
        ivDeleteFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    alphaAnimation.setDuration(300);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (fragment.mFloatView != null) {
                                fragment.mFloatView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                            ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                                        }
                                        fragment.mFloatView = null;
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    fragment.mFloatView.startAnimation(alphaAnimation);
                }
            }
        });

        Bundle param = new Bundle();
        // The literal is the same key as KEY_TRANSACT_COMMAND.
        param.putString("transact_command", "load_ad");
        adView.transact(param, new Callback() {
            @Override
            public void onReply(Bundle bundle, Object... objects) {
                // The view is checked again because a close or another draw may have cleared it
                // before the ad replied.
                if (fragment.mFloatView != null && bundle != null && bundle.getBoolean("param_result", false)) {
                    fragment.mFloatView.setVisibility(View.VISIBLE);
                    fragment.mFloatView.setAlpha(1f);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                    alphaAnimation.setDuration(300);
                    fragment.mFloatView.startAnimation(alphaAnimation);
                } else {
                    LOG.I(TAG, "浮窗广告图片加载失败，不展示");
                    if (fragment.mFloatView != null) {
                        fragment.mFloatView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                                    ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                                }
                                fragment.mFloatView = null;
                            }
                        });
                    }
                }
            }
        });
        return true;
    }

    /**
     * Stores the page, then posts the check to the app handler. BreakPayDialog is asked only when
     * no global dialog flag is set, the bookshelf shows no dialog and this manager's dialog is not
     * showing. Only target, not key, is passed on.
     */
    public void checkToShowDialog(final String target, final String key) {
        pageTarget = target;
        pageKey = key;
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!GlobalFieldRely.isShowingGlobalDialog
                        && !GlobalFieldRely.isShowingDialogOnBookshelf()
                        && (dialog == null || !dialog.isShowing())
                        && BreakPayDialog.isTargetPage(target)) {
                    BreakPayDialog.showDialogIfAllowed(target);
                }
            }
        });
    }

    /**
     * An ad float is preferred. The operations float is drawn only when the reply is missing or
     * reports false. The ad request is keyed by target alone, while the operations match uses the
     * full location built from target and key.
     */
    public void checkToShowFloat(final BaseFragment fragment, String target, String key, final boolean report) {
        pageTarget = target;
        pageKey = key;
        requestFloatAd(fragment, target, new Callback() {
            @Override
            public void onReply(Bundle bundle, Object... objects) {
                if (bundle == null || !bundle.getBoolean("param_result", false)) {
                    LOG.I("GlobalDialogMgr:" + target, "没有广告浮窗可展示，展示运营浮窗");
                    // The report flag controls whether findFloatBean sends the exposure events for
                    // the bean it picks.
                    showFloat(fragment, target, findFloatBean(buildLocation(target, key), report));
                }
            }
        });
    }

    /**
     * Requests the configuration URL with the common parameters appended. On error it loads the
     * cache and runs checkToShowDialog again for the last page; on a string result it parses the
     * live response, which also refreshes the cache.
     */
    public void fetchDialogData() {
        String url = URL.appendURLParam(new StringBuilder(URL.URL_GLOBAL_DIALOG).toString());

        HttpChannel ch = new HttpChannel();
        ch.setHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest event, int eventType, Object param) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        loadCachedDialog();
                        checkToShowDialog(pageTarget, pageKey);
                        break;
                    // The finished case has no break and falls into default, which only breaks.
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        LOG.I("fetchDialogData", param.toString());
                        parseDialogResponse(param.toString(), false);
                    default:
                        break;
                }
            }
        });
        LOG.I("fetchDialogData", url);
        ch.requestUrl(url);
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which is on the first get.
     * The JVM's class initialization makes that creation happen once, even across threads.
     */
    public static class SingletonHolder {
        public static final GlobalDialogMgr INSTANCE = new GlobalDialogMgr();

        public static GlobalDialogMgr get() {
            return INSTANCE;
        }
    }
}
