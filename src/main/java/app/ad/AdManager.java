/*
 * Keeps one shared ad controller whose work is done by starting AdService with Intents. It builds
 * signed request bodies for schedule updates and log reports, loads a cached schedule from a file,
 * starts one download per scheduled item and looks up resources by id. The params map is shared
 * state: callers fill it through setAppId and addParams, and buildUpdateBody adds its own entries
 * to it. Nothing is sent until setSigner has been called and the relevant parameters are
 * non-empty. startDownloads and getAdResource do nothing useful until loadSchedule has succeeded.
 */
package app.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.ad.AdService;

import app.device.AdConstants;
import app.device.AdStorage;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.Logger;

import zalverel.ad3.AdItem;
import zalverel.ad3.AdLogger;
import zalverel.ad3.AdResource;
import zalverel.ad3.AdSchedule;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AdManager {

    public static final String SUPPORT_POSITION_KEY = "support_position";
    public static final String SUPPORT_PLATFORM_KEY = "support_platform";
    public static final String SUPPORT_AD_TYPE_KEY  = "support_ad_type";
    public static final String APP_ID_KEY           = "app_id";


    public static AdManager instance;
    /**
     * Null until setSigner is called. While it is null, both body builders return null and
     * updateSchedule and reportLog send nothing.
     */
    public        Signer    signer;


    public AdLogger adLogger  = null;
    /**
     * Assigned only by loadSchedule. While it is null, startDownloads returns at once and
     * getAdResource returns null.
     */
    public AdSchedule schedule = null;


    /**
     * Request parameters for schedule updates. Entries added by buildUpdateBody stay in this map
     * after the call and are overwritten by the next call.
     */
    public ArrayMap<String, String> params = new ArrayMap<>();

    public AdManager() {
        // The ad directory is created before the logger, so the directory exists when the logger
        // is set up.
        ensureDirectory();
        adLogger = AdLogger.create(AdStorage.getContext());
    }

    public static AdManager getInstance() {
        // The class lock ensures that concurrent first calls create only one instance. The return
        // is outside the lock, so later calls read the already-set field.
        synchronized (AdManager.class) {
            if (instance == null) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    /**
     * Returns null when there is no signer, when params is null or empty, or when any step throws;
     * the exception is swallowed. Otherwise the body is the UTF-8 text
     * "data=<json>&sign_type=RSA&sign=<signature>", where the JSON holds every non-null entry plus
     * action and timestamp. For example, params {pos=1} with action 2 yields JSON containing pos
     * "1", action "2" and the current millisecond time.
     */
    private byte[] buildLogBody(int action, Map<String, String> params) {
        if (signer != null && params != null && !params.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                Set<Map.Entry<String, String>> sets = params.entrySet();
                for (Map.Entry<String, String> entry : sets) {
                    if (entry != null) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
                // These keys are put after the caller's entries, so a caller value under "action"
                // or "timestamp" is replaced.
                json.put("action", String.valueOf(action));
                json.put("timestamp", String.valueOf(System.currentTimeMillis()));
                String seq = json.toString();
                StringBuilder sb = new StringBuilder();
                sb.append("data").append("=").append(DeviceUtils.urlEncode(seq)).append("&");
                sb.append("sign_type").append("=").append("RSA").append("&");
                // The signature is made over the raw JSON text, the same text that is URL-encoded
                // as data.
                sb.append("sign").append("=").append(DeviceUtils.urlEncode(signer.sign(seq)));
                try {
                    return sb.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Creates the ad directory and any missing parents. An empty or null path is skipped, and the
     * result of mkdirs is not checked.
     */
    private void ensureDirectory() {
        String dir = AdStorage.getAdDirectory();
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
        }
    }

    /**
     * Needs a signer and a non-empty params map, which usually means setAppId or addParams has
     * already been called. The support lists are joined with commas; for example, platforms {1, 3}
     * become "1,3". Returns null if any step throws.
     */
    private byte[] buildUpdateBody() {
        if (signer != null && !params.isEmpty()) {
            try {
                params.put(SUPPORT_PLATFORM_KEY, DeviceUtils.joinInts(AdConstants.supportPlatforms, ','));
                params.put(SUPPORT_AD_TYPE_KEY, DeviceUtils.joinInts(AdConstants.supportAdTypes, ','));
                params.put(SUPPORT_POSITION_KEY, DeviceUtils.joinStrings(AdConstants.supportPositions, ','));
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                // The sorted parameter string is signed before the new sign entry is put, so that
                // signature is not part of its own input.
                String seq = DeviceUtils.buildSortedParams(params);
                params.put("sign", signer.sign(seq));
                // The body sent is the whole map, sign included, as a query string.
                seq = DeviceUtils.mapToQueryString(params);
                Logger.debug("http", "send:" + seq);
                return seq.getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void refreshSchedule() {
        // Does nothing when adLogger is null.
        if (adLogger != null) {
            // Uses the stored application context rather than a caller-supplied one.
            adLogger.update(AdStorage.getContext());
        }
    }


    public void setSigner(Signer signer) {
        this.signer = signer;
    }

    /**
     * Starts AdService once for each non-null schedule item, passing that item's resource type and
     * URL. The downloads are started as service requests and are not awaited.
     */
    public void startDownloads(Context context) {
        if (schedule == null || context == null) {
            return;
        }
        List<AdItem> items = schedule.getItems();
        for (int i = 0; i < items.size(); i++) {
            AdItem item = items.get(i);
            if (item != null) {
                Intent intent = new Intent(context, AdService.class);
                intent.setAction("com.torbedor.ad.download.resource");
                intent.putExtra("type", item.getResource().getType());
                intent.putExtra("url", item.getResource().getUrl());
                context.startService(intent);
            }
        }
    }

    /**
     * 设置拉取广告时广告位置
     */
    public void setSupportPositions(String[] positions) {
        if (positions != null) {
            // The array is stored by reference in a static field, so later changes to it, and this
            // call itself, affect every later update body. A null argument keeps the previous
            // list.
            AdConstants.supportPositions = positions;
        }
    }

    /**
     * 统计上报
     *
     * @param action  广告行为
     */
    public void reportLog(Context context, int action, Map<String, String> params) {
        byte[] body = buildLogBody(action, params);
        // A null body means there was no signer, the parameters were empty, or an error occurred;
        // the report is then dropped without notice.
        if (body == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.report.log");
        intent.putExtra("data", body);
        // The log endpoint is fixed here and is not changed by useTestServer.
        intent.putExtra("url", "http://log.ad.example/ad-agent/slog");
        context.startService(intent);
    }

    /**
     * 从本地加载ADSchedule
     *
     * @return boolean
     */
    public boolean loadSchedule(Context context) {
        // Returns false for a missing file, empty content or a failed parse. In the first two
        // cases the current schedule is left unchanged.
        File cacheFile = DeviceUtils.getScheduleFile(context);
        if (cacheFile == null) {
            return false;
        }
        String content = FileUtils.readFile(cacheFile);
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        Logger.info("AD", "AdSchedule:" + content);
        // The previous schedule is replaced even when parsing returns null, which leaves no
        // schedule loaded.
        schedule = AdSchedule.parse(content);
        Logger.info("AD", "load AdSchedule:" + (schedule != null));
        return schedule != null;
    }

    public void setAppId(String appId) {
        // A null appId is still stored under app_id, and that entry alone makes params non-empty.
        params.put(APP_ID_KEY, appId);
    }

    public void addParams(Map<String, String> params) {
        // Keys that are already present are overwritten by the incoming values.
        this.params.putAll(params);
    }

    /**
     * 设置拉取广告时支持请求的渠道列表
     */
    public void setSupportPlatforms(int[] platforms) {
        if (platforms != null) {
            AdConstants.supportPlatforms = platforms;
        }
    }

    /**
     * 更新广告缓存
     */
    public void updateSchedule(Context context) {
        // Returns before the body is built, so a null context leaves params untouched.
        if (context == null) {
            return;
        }
        byte[] body = buildUpdateBody();
        if (body == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.update.adschedule");
        // The URL is read at send time, so useTestServer only affects updates sent after it is
        // called.
        intent.putExtra("url", AdConstants.scheduleUrl);
        intent.putExtra("data", body);
        context.startService(intent);
    }

    /**
     * 拉取指定id的广告
     */
    public AdResource getAdResource(String id) {
        // A null or empty id returns null without searching the schedule.
        if (schedule == null || TextUtils.isEmpty(id)) {
            return null;
        }
        return schedule.findResource(id);
    }

    /**
     * 设置拉取广告时支持的类型
     */
    public void setSupportAdTypes(int[] adTypes) {
        if (adTypes != null) {
            AdConstants.supportAdTypes = adTypes;
        }
    }

    public void useTestServer() {
        // Changes the static schedule URL for every later updateSchedule call, in this and any
        // other instance.
        AdConstants.scheduleUrl = "http://mtest.ad.example/api/internal.do";
    }

    public AdLogger getTaskScheduler() {
        return adLogger;
    }
}
