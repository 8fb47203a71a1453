package app.bookshelf.links;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookExposeEvent;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架书籍曝光埋点上报模块
 * <p>
 * 上报时跳过本地导入的书（mBookSrc == 4）。
 */
public class BookExposeReporter {

    public static final String TAG = "BookExpose";

    public static final int MAX_BATCH_SIZE = 5;

    /**
     * 一天的毫秒数。
     */
    public static final int ONE_DAY_MILLIS = 86400000;

    /**
     * 一小时的毫秒数。
     */
    public static final int ONE_HOUR_MILLIS = 3600000;

    /**
     * 将曝光事件序列化后保存到本地缓存文件。
     */
    private void saveToCache(Map<String, BookExposeEvent> map) {
        if (map == null) return;
        Collection<BookExposeEvent> values = map.values();
        // An empty map still serializes to "[]", so a file is written even with no events.
        String jsonArray = JSON.toJSONString(new ArrayList<>(values));
        if (!TextUtils.isEmpty(jsonArray)) {
            String cachePath = PATH.getCacheDirInternal();
            File cacheFile = new File(cachePath, "aaa.a");
            // The previous snapshot is removed before the new one is written.
            if (FILE.isExist(cacheFile.getPath())) {
                FILE.delete(cacheFile.getPath());
            }
            try {
                FILE.writeFile(jsonArray.getBytes("UTF-8"), cacheFile.getPath());
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 异步上报曝光事件，上报的是传入 Map 的副本。
     */
    private void reportAsync(final Map<String, BookExposeEvent> map) {
        if (map == null) return;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The copy is taken when the task runs on the worker, not when reportAsync is
                // called.
                HashMap hashMap = new HashMap(map);
                try {
                    sendExposeEvent(hashMap);
                } catch (Throwable th) {
                    LOG.e(th);
                }
            }
        });
    }

    /**
     * 构建曝光埋点事件并发送。
     * <p>
     * 收集逻辑：遍历事件，跳过本地书（mBookSrc == 4），
     * 提取 mBookId 加入 res_id 列表，组装为 JSON 数组上报。
     * <p>
     * 上报格式：
     * JSON: {"res_id": [bookId1, bookId2, ...]}
     * page_name: "书架"
     * cli_res_type: "bk_expose"
     * station_uid: "S161787287569930"
     */
    private void sendExposeEvent(Map<String, BookExposeEvent> map) {
        if (map == null || map.isEmpty()) return;
        JSONArray resIds = new JSONArray();
        for (Map.Entry<String, BookExposeEvent> entry : map.entrySet()) {
            BookExposeEvent value = entry.getValue();
            // Null values and local imports (mBookSrc 4) are skipped. A map holding only local
            // books still sends an empty res_id array.
            if (value != null && value.mBookSrc != 4) {
                resIds.add(Integer.valueOf(value.mBookId));
            }
        }
        HashMap hashMap = new HashMap();
        hashMap.put("res_id", resIds);
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架";
        eventMapData.cli_res_type = "bk_expose";
        eventMapData.ext = hashMap;
        eventMapData.station_uid = "S161787287569930";
        Util.showEvent(eventMapData, true);
    }

    /**
     * 判断距上次上报是否已超过 24 小时。
     * <p>
     * 通过 SP 记录上次上报时间戳，超过 24 小时则更新时间戳并允许上报。
     *
     * @return true 表示应该上报，false 表示不需要上报
     */
    private boolean shouldReportToday() {
        long j = SPHelperTemp.getInstance().getLong("ShelfBookEventTimeStamp", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // The check is strictly greater than 24 h. With no stored stamp (0), the first call
        // passes. The stamp is updated here, so true comes back at most once per window.
        if (currentTimeMillis - j > 86400000) {
            SPHelperTemp.getInstance().setLong("ShelfBookEventTimeStamp", currentTimeMillis);
            return true;
        }
        return false;
    }

    /**
     * 从本地缓存文件读取曝光事件。
     * 通过 FastJSON 反序列化为 BookExposeEvent 列表。
     *
     * @return 缓存的事件列表，文件不存在或内容为空时返回 null
     */
    private List<BookExposeEvent> loadFromCache() {
        String cachePath = PATH.getCacheDirInternal();
        File cacheFile = new File(cachePath, "aaa.a");
        if (!FILE.isExist(cacheFile.getPath())) return null;
        String fileAsString = FILE.read(cacheFile);
        if (TextUtils.isEmpty(fileAsString)) return null;
        // Malformed content makes FastJSON throw rather than return null.
        return JSON.parseArray(fileAsString, BookExposeEvent.class);
    }

    /**
     * 将缓存中的曝光事件以 {书名#bookId} 为 key 放入 destMap，
     * 并从 map 中移除同 key 的事件。
     */
    private void mergeCachedEvents(Map<String, BookExposeEvent> map, List<BookExposeEvent> cachedList, Map<String, BookExposeEvent> destMap) {
        if (cachedList == null || cachedList.isEmpty()) return;
        for (BookExposeEvent event : cachedList) {
            // The key has the form name#id, e.g. "Book#123". Duplicate cache entries keep the last
            // one.
            String flag = event.mBookName + "#" + event.mBookId;
            destMap.put(flag, event);
            // Each event ends up in destMap or map, never both.
            map.remove(flag);
        }
    }

    /**
     * 曝光上报入口方法。快速点击时忽略，否则异步上报。
     *
     * @param entryMapData 曝光事件集合
     */
    public void report(Map<String, BookExposeEvent> entryMapData) {
        // Calls in quick succession are dropped, not queued.
        if (Util.inQuickClick()) return;
        reportAsync(entryMapData);
    }
}
