package com.torbedor.iReader.chapadv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chapter ads of a book: per chapter the schedule keys ("adId-version", comma joined) and the
 * ids of the ads stored on disk.
 */
public class ChapterAdvData {

    private final HashMap<String, String> chapterScheduleMap = new HashMap<>();
    private final List<String> adIds = new ArrayList<>();

    public Map<String, String> getChapterScheduleMap() {
        return chapterScheduleMap;
    }

    public void addAdId(String adId) {
        if (!adIds.contains(adId)) {
            adIds.add(adId);
        }
    }
}
