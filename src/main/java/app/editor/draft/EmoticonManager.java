/*
 * Keeps an in-memory list of emoticon packs in the static field packs, mirrors it in a local
 * database, and refreshes it from the server. updateEmotList loads the cached packs, sends the
 * largest updated_time to fetchPackList, and then calls updateOwn. fetchPackList deletes local
 * files whose icon or sticker URL changed, saves the new list, and downloads each pack zip that is
 * not already cached. pendingCount counts the open downloads so that a finishing download that
 * leaves it below one reports the batch. updateOwn asks the server which non-free packs are owned.
 * requestInFlight and assetRequestInFlight make overlapping calls return early, and results reach
 * one Listener held through a SoftReference.
 */
package app.editor.draft;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.emot.EmotInfoDao;
import zalverel.emot.EmotPackDao;
import zalverel.util.ZipUtil;
import app.util2.JsonUtils;
import app.util2.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmoticonManager {
    /**
     * Appended to the zip path while a download runs; the file is renamed without it only on event
     * code 7.
     */
    public static final String TEMP_SUFFIX          = ".tmp";
    public static boolean      requestInFlight;                          //是否在网络请求表情数据
    public static volatile List<EmotPackInfo>          packs;
    public static boolean      assetRequestInFlight;             //是否在请求表情资产
    /**
     * Number of pack downloads started but not yet finished in the current batch; fetchPackList
     * resets it to zero before each batch.
     */
    public static int                         pendingCount;
    /**
     * Held softly, so the listener can be collected; every notification first checks that get() is
     * non-null.
     */
    public static SoftReference<Listener>     listenerRef;
    /**
     * updateOwn sets this false when it starts an ownership check. It becomes true when no pack
     * needs checking or after finishAssetFetch receives a non-null list.
     */
    public static volatile boolean     ready;

    /**
     * Builds the version stamp from the cached packs: updated_time values 5, 12 and 9 send ts=12,
     * and no cached packs send ts=0. All the work is posted to the UI thread.
     */
    public static void updateEmotList() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packs == null) {
                    packs = loadPacks();
                }
                long cache_ts = 0;
                if (packs != null && packs.size() > 0) {
                    for (EmotPackInfo pack : packs) { //计算最大的 ts
                        if (pack.updated_time > cache_ts) {
                            cache_ts = pack.updated_time;
                        }
                    }
                }
                fetchPackList(cache_ts);
                // updateOwn does not wait for the fetch response; it uses whatever packs holds
                // when its posted task runs.
                updateOwn();
            }
        });
    }

    /**
     * Guarded by requestInFlight, which only notifyLoadFinished clears, so a second call before
     * the first reports is ignored.
     */
    public static void fetchPackList(long cache_ts) {
        if (requestInFlight) {
            return;
        }
        requestInFlight = true;
        String url = URL.URL_EDITOR_EMOT + "&ts=" + cache_ts;
        HttpChannel ch = new HttpChannel();
        ch.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest event, int code, Object obj) {
                switch (code) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        notifyLoadFinished(false);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            // The body is unwrapped before the "list" array is read. A missing key
                            // makes appArr null, so toString throws and the catch below reports
                            // failure.
                            obj = JsonUtils.extractBodyObject((String) obj);
                            JSONObject jsonObject = new JSONObject((String) obj);
                            JSONArray appArr = jsonObject.optJSONArray("list");
                            final List<EmotPackInfo> list = JSON.parseArray(appArr.toString(), EmotPackInfo.class);
                            //根据数据删除过期的源文件
                            pruneStaleFiles(list);
                            // Runs after pruneStaleFiles, so stale files are judged against the
                            // old packs cache before updateCachedPacks replaces it.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean itsOk = false;
                                    try {
                                        // A failure while saving is swallowed so the downloads
                                        // still start.
                                        updateCachedPacks((ArrayList<EmotPackInfo>) list);
                                    } catch (Exception e) {
                                    }
                                    // The counter is reset before downloadPacks raises it once per
                                    // started download. If every pack is skipped, the count stays
                                    // 0 and the load is reported here, as a success only when the
                                    // server list was non-empty.
                                    setPendingCount(0);
                                    downloadPacks(list);
                                    if (getPendingCount() <= 0) {
                                        if (list != null && list.size() > 0) {
                                            itsOk = true;
                                        }
                                        notifyLoadFinished(itsOk);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            notifyLoadFinished(false);
                        }
                        break;
                }
            }
        });
        ch.get(URL.appendURLParam(url));
    }

    public static void updateOwn() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ready = false;
                List<EmotPackInfo> list = null;
                if (packs != null && packs.size() > 0) {
                    for (EmotPackInfo pack : packs) {
                        if (pack.is_free == 0) {
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(pack);
                        }
                    }
                }
                if (list == null) {
                    ZyEditorHelper.updateAssetFinish();
                    ready = true;
                } else {
                    requestOwnership(list);
                }
            }
        });
    }

    /**
     * Appends the pack ids, joined by commas, to the asset URL; ids 3 and 8 give "3,8" once the
     * trailing comma is cut. The method returns when the list is empty or another asset request is
     * open. finishAssetFetch clears the flag on error, on success and on parse failure.
     */
    public static void requestOwnership(final List<EmotPackInfo> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if(assetRequestInFlight) {
            return;
        }
        assetRequestInFlight = true;
        StringBuilder ids = new StringBuilder();
        for (EmotPackInfo pack : list) {
            ids.append(pack.id).append(",");
        }
        String str_ids = ids.toString();
        // The empty-list check above guarantees at least one trailing comma to cut here.
        str_ids = str_ids.substring(0, str_ids.length() - 1);
        String url = URL.URL_EDITOR_EMOT_ASSET + str_ids;
        HttpChannel ch = new HttpChannel();
        ch.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest event, int code, Object obj) {
                switch (code) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        finishAssetFetch(null);
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        try {
                            obj = JsonUtils.extractBodyObject((String) obj);
                            JSONObject j_o = new JSONObject((String) obj);
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (EmotPackInfo pack : list) {
                                        // The response is keyed by pack id as a string; packs
                                        // missing from it keep their old own value and are not
                                        // written back.
                                        JSONObject o = j_o.optJSONObject(String.valueOf(pack.id));
                                        if (o != null) {
                                            pack.own = o.optInt("own");
                                            EmotPackDao.getInstance().update(pack);
                                        }
                                    }
                                    ZyEditorHelper.updateAssetFinish();
                                    //重新刷新下本地缓存
                                    packs = loadPacks();
                                    finishAssetFetch(list);
                                }
                            });
                        } catch (Exception e) {
                            finishAssetFetch(null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        ch.get(URL.appendURLParam(url));
    }

    /**
     * Sets own to 1 on the cached pack with this id, saves it, reloads the cache and tells the
     * listener. Negative ids and an unloaded cache are ignored. The for-each keeps walking the
     * list it started with, even after packs is reassigned.
     */
    public static void markOwned(int packId) {
        if (packId <= -1 || packs == null) {
            return;
        }
        for (EmotPackInfo pack : packs) {
            if (packId ==pack.id) {
                pack.own = 1;
                EmotPackDao.getInstance().update(pack);
                //重新刷新下本地缓存
                packs = loadPacksWithStickers();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onOwnershipChanged(packId);
                }
            }
        }
    }

    /**
     * Matches the server list against the cached packs by id. It deletes the local pack icon when
     * the icon URL differs, and each sticker image whose sticker_url differs. Packs or stickers
     * present on only one side cause no deletion.
     */
    public static void  pruneStaleFiles(List<EmotPackInfo> list) {
        if (list == null || list.size() <= 0 || packs == null || packs.size() <= 0) {
            return;
        }
        //先取出原来的 packs,因为 packs 有可能会被重新赋值
        List<EmotPackInfo> in_list = packs;
        for (EmotPackInfo pack : list) {
            for (EmotPackInfo in_pack : in_list) {
                //找到匹配的 emot_pack
                if (in_pack.id == pack.id) {
                    //表情包的封面存在更新
                    if (!in_pack.icon.equals(pack.icon)) {
                        FILE.deleteFileSafe(ZyEditorHelper.getPackIconPath(in_pack.id));
                    }
                    if (pack.sticker_info != null && pack.sticker_info.size() > 0
                        && in_pack.sticker_info != null && in_pack.sticker_info.size() > 0) {
                        for (EmotInfo info : pack.sticker_info) {
                            for (EmotInfo in_info : in_pack.sticker_info) {
                                if (info.id == in_info.id && !in_info.sticker_url.equals(info.sticker_url)) {
                                    FILE.deleteFileSafe(ZyEditorHelper.getEmotIconPath(in_info.id));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always clears assetRequestInFlight. The listener call and ready=true happen only for a
     * non-null list, so the error paths leave ready false, as updateOwn set it.
     */
    public static void finishAssetFetch(final List<EmotPackInfo> list) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAssetRequestInFlight(false);
                if (list != null) {
                    if (listenerRef != null && listenerRef.get() != null) {
                        listenerRef.get().onPacksFetched(list);
                    }
                    ready = true;
                }
            }
        });
    }


    /**
     * pendingCount rises synchronously for each started download, so the caller can read it as
     * soon as this returns.
     */
    public static void downloadPacks(List<EmotPackInfo> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        for (EmotPackInfo pack : list) {
            downloadPack(pack);
        }
    }

    /**
     * Packs with no pack_url, and packs equal to one already in the cache, are skipped without
     * touching pendingCount. The zip is written to its final path plus TEMP_SUFFIX. On event code
     * 7 it is renamed, unzipped into the emoticon directory and deleted. Both the error branch and
     * code 7 decrement the counter. A download that leaves the counter below 1 reports the batch,
     * and an unzip failure on that download reports failure.
     */
    public static void downloadPack(final EmotPackInfo pack) {
        if (pack != null && !StringUtils.isNullString(pack.pack_url)) {
            if (packs != null && packs.contains(pack)) {
                //包体一样, 不用下载, 采用缓存, 跳过
                return;
            }
            pendingCount = pendingCount + 1;
            HttpChannel ch = new HttpChannel();
            final String tmpPath = ZyEditorHelper.getPackIconZipPath(pack.id) + TEMP_SUFFIX;
            ch.setListener2(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest event, int code, Object obj) {
                    switch (code) {
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            decrementPending();
                            if (getPendingCount() < 1) {
                                notifyLoadFinished(false);
                            }
                            break;
                        case 7:
                            decrementPending();
                            try {
                                //去除 .tmp 后缀
                                String finishedFile = ZyEditorHelper.getPackIconZipPath(pack.id);
                                FILE.rename(tmpPath, finishedFile);
                                //解压资源文件
                                ZipUtil cc = new ZipUtil();
                                cc.unzip(finishedFile, PATH.getEmotDir(), true);
                                FILE.delete(finishedFile);
                                if (getPendingCount() < 1) {
                                    notifyLoadFinished(true);
                                }
                            } catch (Exception e) {
                                if (getPendingCount() < 1) {
                                    notifyLoadFinished(false);
                                }
                            }
                            break;
                    }
                }
            });
            ch.download(URL.appendURLParam(pack.pack_url), tmpPath);
        }
    }

    /**
     * Inserts the packs, then sets each sticker's pack_id to its pack's id before inserting all
     * stickers in one batch; loadPacksWithStickers regroups them by that pack_id.
     */
    public static void persistPacks(ArrayList<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            EmotPackDao pDao = EmotPackDao.getInstance();
            pDao.insert(list);
            ArrayList<EmotInfo> eList = new ArrayList<>();
            for (EmotPackInfo pack : list) {
                if (pack.sticker_info != null && pack.sticker_info.size() > 0) {
                    for (EmotInfo emotInfo : pack.sticker_info) {
                        emotInfo.pack_id = pack.id;
                    }
                    eList.addAll(pack.sticker_info);
                }
            }
            //装表情入库
            EmotInfoDao eDao = EmotInfoDao.getInstance();
            eDao.insert(eList);
        }
    }

    /**
     * Reads all packs and all stickers, then attaches each sticker to every pack whose id equals
     * its pack_id. Packs left without stickers are then removed, walking backwards so that
     * removals don't shift indices not yet visited. Returns null when the database has no packs,
     * and an empty list when packs exist but none has stickers.
     */
    public static ArrayList<EmotPackInfo> loadPacksWithStickers() {
        ArrayList<EmotPackInfo> result = null;
        EmotPackDao pDao = EmotPackDao.getInstance();
        result = pDao.getAllPacks();
        if (result != null && result.size() > 0) {
            EmotInfoDao eDao = EmotInfoDao.getInstance();
            ArrayList<EmotInfo> all = eDao.getAllEmots();
            if (all != null && all.size() > 0) {
                for (EmotInfo info : all) {
                    for (EmotPackInfo pack : result) {
                        if (info.pack_id == pack.id) {
                            if (pack.sticker_info == null) {
                                pack.sticker_info = new ArrayList<>();
                            }
                            pack.sticker_info.add(info);
                        }
                    }
                }
            }
            // 去掉没有表情的表情包
            for(int i = result.size() - 1 ;i >= 0 ;i--) {
                if(result.get(i).sticker_info == null || result.get(i).sticker_info.size() == 0) {
                    result.remove(i);
                }
            }
            return result;
        }
        return null;
    }

    public static ArrayList<EmotPackInfo> loadPacks() {
        return loadPacksWithStickers();
    }

    /**
     * Returns the count from before the decrement. The callers here ignore it and read
     * getPendingCount afterwards.
     */
    public static int decrementPending() {
        return pendingCount--;
    }

    public static void updateCachedPacks(ArrayList<EmotPackInfo> list) {
        if (list != null && list.size() > 0) {
            persistPacks(list);
            packs = loadPacksWithStickers();
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    public static int setPendingCount(int count) {
        pendingCount = count;
        return count;
    }

    public static boolean setAssetRequestInFlight(boolean inFlight) {
        assetRequestInFlight = inFlight;
        return assetRequestInFlight;
    }

    /**
     * Clears requestInFlight on the UI thread, which lets fetchPackList run again, then passes the
     * result to the listener if it is still reachable.
     */
    public static void notifyLoadFinished(final boolean result) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestInFlight = false;
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onLoadFinished(result);
                }
            }
        });
    }

    /**
     * onLoadFinished and onPacksFetched are called from tasks posted with runOnUiThread.
     * onOwnershipChanged runs on the thread that called markOwned.
     */
    public interface Listener {
        void onLoadFinished(boolean result);
        void onPacksFetched(List<EmotPackInfo> packs);
        void onOwnershipChanged(int packId);
    }
}
