/*
 * Per-book bookkeeping for highlights and notes: note ids in insertion order and sorted, labels by
 * id, and two nested count maps keyed chapter, then paragraph id, then count. counts holds the
 * settled per-paragraph totals written by setParagraphCounts, while otherCounts holds temporary
 * plus-or-minus adjustments from updateCount. Setting a chapter's settled counts clears the
 * matching temporary entries, so a paragraph is not counted twice. merge folds another instance's
 * ids, counts, sorted ids and labels into this one.
 */
package zalverel.idea2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 书籍高亮笔记数量结构<br>
 *
 */
public class HighLightData {

    public String bookId;
    public ArrayList<Integer> ids;
    public TreeSet<Integer> sortedIds;
    public ArrayList<TopicIdea> highLights;
    public ConcurrentHashMap<Integer, String> labels;
    /**
     * 高亮笔记数量 键 章节 值 段头段落ID, 及数量
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts;
    /**
     * 高亮笔记数量 键 章节id 值 对应当前临时的章节段落及数量
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> otherCounts;
    public Object lock = new Object();

    public HighLightData() {
        ids = new ArrayList<>();
        sortedIds = new TreeSet<>();
        counts = new ConcurrentHashMap<>();
        otherCounts = new ConcurrentHashMap<>();
        highLights = new ArrayList<>();
        labels = new ConcurrentHashMap<>();

    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getCounts() {
        return counts;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getOtherCounts() {
        return otherCounts;
    }

    public ConcurrentHashMap<Integer, String> getLabels() {
        return labels;
    }

    public ArrayList<TopicIdea> getHighLights() {
        return highLights;
    }

    /**
     * 更新临时数量
     */
    public void updateCount(int chapterIndex, double paragraphId, boolean addCount) {
        // This local shadows the field of the same name and refers to the chapter's temporary map,
        // created on first use.
        ConcurrentHashMap<Double, Integer> counts = otherCounts.get(chapterIndex);
        if (counts == null) {
            counts = new ConcurrentHashMap<>();
            otherCounts.put(chapterIndex, counts);
        }
        Integer tmp = counts.get(paragraphId);
        if (tmp == null) {
            tmp = 0;
        }
        // Worked case: no entry and addCount false stores -1; an entry of 1 with addCount false
        // gives 0, and the key is removed, so only non-zero adjustments are kept and they can be
        // negative.
        int newCount = tmp + (addCount ? 1 : -1);
        if (newCount != 0) {
            counts.put(paragraphId, newCount);
        } else {
            counts.remove(paragraphId);
        }
    }

    public void merge(HighLightData highLightData) {
        if (highLightData == null) {
            return;
        }
        // Incoming ids are appended without the duplicate check addId makes, and each one is
        // removed as a key of counts before the incoming counts are copied in.
        if (highLightData.ids != null) {
            ids.addAll(highLightData.ids);
            for (int i = 0; i < highLightData.ids.size(); i++) {
                counts.remove(highLightData.ids.get(i));
            }
        }
        // When this map is null, the other instance's map is adopted by reference rather than
        // copied.
        if (counts == null) {
            counts = highLightData.counts;
        } else {
            // putAll replaces each chapter's whole inner map; counts for the same chapter are not
            // added together.
            if (highLightData.counts != null)
                counts.putAll(highLightData.counts);
        }
        if (highLightData.sortedIds != null) {
            // The TreeSet keeps ids ascending and drops duplicates.
            sortedIds.addAll(highLightData.sortedIds);
        }
        if (labels == null) {
            labels = highLightData.getLabels();
        } else {
            if (highLightData.getLabels() != null) {
                labels.putAll(highLightData.getLabels());

            }
        }
    }

    public void addId(int id) {
        // contains is a linear scan of the list, so adding n ids costs O(n²) in total.
        if (!ids.contains(id)) {
            ids.add(id);
        }
    }

    public void removeCounts(Integer... index) {
        for (int i = 0; i < index.length; i++) {
            counts.remove(index[i]);
        }
    }

    public void addSorted(int id) {
        sortedIds.add(id);
    }

    public boolean hasCounts(int bookNoteId) {
        return counts.containsKey(bookNoteId);
    }

    /**
     * Worked case: map {2.0: [a, b], 3.0: []} sets the chapter's entry 2.0 to 2, removes 3.0, and
     * drops both keys from the chapter's temporary map.
     */
    public void setParagraphCounts(int chapterId, HashMap<Double, ArrayList<TopicIdea>> map, int offset) {
        ConcurrentHashMap<Double, Integer> cache = counts.get(chapterId);
        ConcurrentHashMap<Double, Integer> tmpCache = otherCounts.get(chapterId);
        if (cache == null) {
            cache = new ConcurrentHashMap<>();
            counts.put(chapterId, cache);
        }
        for (Double key : map.keySet()) {
            ArrayList<TopicIdea> value = map.get(key);
            int count = 0;
            if (value != null) {
                count = value.size();
            }
            if (count == 0) {
                cache.remove(key);
            } else {
                cache.put(key, count);
            }
            if (tmpCache != null) {
                tmpCache.remove(key);
            }
        }

    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public void putCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> tmpCounts) {
        if (tmpCounts != null) {
            // Chapters present in tmpCounts have their inner maps replaced wholesale.
            counts.putAll(tmpCounts);
        }
    }

    public void putLabels(HashMap<Integer, String> tmpLabels) {
        if (tmpLabels != null) {
            labels.putAll(tmpLabels);
        }
    }

    public boolean containsId(int id) {
        return ids.contains(id);
    }

    public void setHighLights(ArrayList<TopicIdea> list) {
        // The given list is stored by reference.
        highLights = list;
    }

}
