/*
 * Parses a highlight catalog response for one book into a HighLightData. parseData creates a fresh
 * catalog, then fills it from two sections of the same JSON: chapter_counts gives per-chapter
 * counts keyed by position ratio, and data gives the highlight entries themselves. Both helpers
 * write chapter ids into the shared catalog field as they go, so they only work after parseData
 * has created it. Each call to parseData replaces the previous catalog.
 */
package zalverel.idea;

import com.torbedor.iReader.read.Book.BookItem;

import zalverel.idea2.HighLightData;
import zalverel.idea2.TopicIdea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterCatalogChannel extends JsonChannel<HighLightData> {
    /**
     * Source of the mBookID that is stamped into every parsed TopicIdea as its ideaType.
     */
    public BookItem bookItem;
    /**
     * Copied into the percentFlag of every parsed TopicIdea.
     */
    public boolean isPaid;

    public HighLightData catalog;

    public ChapterCatalogChannel(BookItem bksItm, boolean isPaid) {
        super();
        bookItem = bksItm;
        this.isPaid = isPaid;
    }

    /**
     * Builds a map of chapter id to (ratio to count). For example, {"12": {"0.5": 3, "x": 1}}
     * yields {12: {0.5: 3}}, because the non-numeric ratio is skipped. A missing chapter_counts
     * object throws JSONException.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseChapterCounts(JSONObject object) throws JSONException {
        // chapter_counts: {章节id: {比例: 划线数量}}

        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterCounts = new ConcurrentHashMap<>();
        JSONObject jsonObject = object.getJSONObject("chapter_counts");

        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String cApId = keys.next();
            String str = jsonObject.optString(cApId);

            int apId;
            try {
                // If the key fails to parse, or addId throws, the chapter is skipped entirely and
                // gets neither a catalog id nor a count map.
                apId = Integer.parseInt(cApId);
                //把章节 key 都加入到 catalog 目录中
                catalog.addId(apId);
            } catch (Exception e) {
                continue;
            }

            // A value not shaped like a JSON object, such as 0, still records the chapter, with an
            // empty map.
            if (!(str.startsWith("{") && str.endsWith("}"))) {
                //沒有 划线
                ConcurrentHashMap<Double, Integer> perChapterObj = new ConcurrentHashMap<>(1);
                chapterCounts.put(apId, perChapterObj);
                continue;
            }

            ConcurrentHashMap<Double, Integer> perChapterObj = new ConcurrentHashMap<>();
            JSONObject per = new JSONObject(str);

            for (Iterator<String> perkeys = per.keys(); perkeys.hasNext(); ) {
                cApId = perkeys.next();

                double totalPercent;
                int totalCount;
                try {
                    // Ratios must parse as doubles and counts as ints; an entry that fails either
                    // is dropped.
                    totalPercent = Double.parseDouble(cApId);
                    totalCount = per.getInt(cApId);
                } catch (Exception e) {
                    continue;
                }

                perChapterObj.put(totalPercent, totalCount);
            }

            chapterCounts.put(apId, perChapterObj);
        }

        return chapterCounts;
    }

    /**
     * Turns each highlight entry into a TopicIdea tagged with the book id, the chapter id (in
     * replyCount) and the ratio (in groupId).
     */
    private ArrayList<TopicIdea> parseChapters(JSONObject dataObject) throws JSONException {
        // data: {章节id: {比例: [划线 json, ...]}}

        ArrayList<TopicIdea> ideas = new ArrayList<>();

        JSONObject dataObj = dataObject.optJSONObject("data");
        for (Iterator<String> keys = dataObj.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            String str = dataObj.optString(key);

            int chapter;
            try {
                chapter = Integer.parseInt(key);
            } catch (Exception e) {
                continue;
            }

            // Every numeric chapter key is added here, even when its value holds no highlights.
            catalog.addSorted(chapter);

            if (!(str.startsWith("{") && str.endsWith("}"))) {
                continue;
            }

            JSONObject per = new JSONObject(str);
            for (Iterator<String> perKeys = per.keys(); perKeys.hasNext(); ) {
                final String key2 = perKeys.next();
                double level;
                try {
                    level = Double.parseDouble(key2);
                } catch (Exception e) {
                    continue;
                }

                JSONArray array = per.optJSONArray(key2);
                for (int i = 0; i < array.length(); i++) {
                    String str3 = array.optString(i);
                    TopicIdea item = TopicIdea.fromJson(str3);
                    item.ideaType = bookItem.mBookID;
                    item.replyCount = chapter;
                    item.groupId = level;
                    item.percentFlag = isPaid;
                    ideas.add(item);
                }
            }
        }
        return ideas;
    }

    @Override
    public HighLightData parseData(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        catalog = new HighLightData();
        // 章节各比例划线计数
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterCounts = parseChapterCounts(jsonObject);
        catalog.putCounts(chapterCounts);

        //章节划线内容
        ArrayList<TopicIdea> allChapterItems = parseChapters(jsonObject);
        catalog.setHighLights(allChapterItems);

        return catalog;
    }
}
